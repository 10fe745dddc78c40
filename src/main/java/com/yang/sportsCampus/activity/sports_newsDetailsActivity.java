/*
 * Shows one sports news item. onCreate reads the object id passed in the launching Intent and
 * fetches that SportsNews record from Bmob asynchronously. The success callback then fills the
 * title, date, content and image views. initComponent must run before querySportsNews so the views
 * and image options already exist when the callback arrives.
 */
package com.yang.sportsCampus.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yang.runbang.R;
import com.yang.sportsCampus.model.bean.SportsNews;
import com.yang.sportsCampus.model.biz.ActivityManager;

public class sports_newsDetailsActivity extends BaseActivity {

	public String sportsNewsId = null;

	public SportsNews sportsNews = null;

	private TextView tv_title, tv_date, tv_content;

	private ImageView imageView;

	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content;
		// requesting one afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sports_news_details);
		ActivityManager.getInstance().pushOneActivity(this);
		initToolBar();
		initComponent();
		// The key must match the one SportsNewsAdapter puts in the Intent. With no such extra the
		// id stays null, no query runs, and the views keep their layout defaults.
		sportsNewsId = getIntent().getStringExtra("sports_newsId");
		if (sportsNewsId != null) {
			querySportsNews();
		}
	}

	private void initToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sportsnews_details);
		toolbar.setTitle("详细新闻");
		toolbar.setNavigationIcon(R.drawable.back);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void initComponent() {
		tv_title = (TextView) findViewById(R.id.sportsnews_datails_title);
		tv_date = (TextView) findViewById(R.id.sportsnews_datails_date);
		tv_content = (TextView) findViewById(R.id.sportsnews_datails_content);
		imageView = (ImageView) findViewById(R.id.sportsnews_datails_img);

		// One placeholder covers loading, failure and a null or empty URL. RGB_565 stores two
		// bytes per pixel instead of four, which halves bitmap memory.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_no_picture)
				.showImageOnFail(R.drawable.default_no_picture).showImageForEmptyUri(R.drawable.default_no_picture)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void querySportsNews() {
		BmobQuery<SportsNews> query = new BmobQuery<SportsNews>();
		// getObject looks up a single record by its object id and reports back through
		// GetListener; a failure leaves the screen unchanged.
		query.getObject(this, sportsNewsId, new GetListener<SportsNews>() {

			@Override
			public void onSuccess(SportsNews sportsNews) {
				displayDetails(sportsNews);
			}

			@Override
			public void onFailure(int code, String message) {
			}
		});
	}

	private void displayDetails(SportsNews sportsNews) {
		tv_title.setText(sportsNews.getTitle());
		tv_date.setText(sportsNews.getCreatedAt());
		tv_content.setText(sportsNews.getContent());
		ImageLoader.getInstance().displayImage(sportsNews.getimageUrl(), imageView, options);
	}
}
