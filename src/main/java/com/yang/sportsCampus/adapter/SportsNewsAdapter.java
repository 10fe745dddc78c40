/*
 * Feeds a RecyclerView with SportsNews cards, each showing a title and an image loaded by
 * Universal Image Loader, optionally followed by a footer row for loading more. getItemCount and
 * getItemViewType both read isLoadMore, so the footer is one extra position after the data.
 * Tapping a card starts sports_newsDetailsActivity through the owning fragment and passes the news
 * object id.
 */
package com.yang.sportsCampus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yang.runbang.R;
import com.yang.sportsCampus.activity.sports_newsDetailsActivity;
import com.yang.sportsCampus.model.bean.SportsNews;

import java.util.List;

public class SportsNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;

	private Fragment sportsNewsFragment;

	private static final int Item_Type_Normal = 1;

	private static final int Item_Type_Footer = 0;

	private DisplayImageOptions options;

	/**
	 * When true, one footer row is appended after the news rows.
	 */
	private boolean isLoadMore = false;

	private List<SportsNews> data;
	
	/**
	 * Highest position animated so far; starting at -1 lets position 0 animate.
	 */
	public int lastposition = -1;

	public SportsNewsAdapter(Context context, Fragment sportsNewsFragment) {
		this.context = context;
		this.sportsNewsFragment = sportsNewsFragment;
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_no_picture)
				.showImageOnFail(R.drawable.default_no_picture).showImageForEmptyUri(R.drawable.default_no_picture)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Stores the list without notifying, so the change shows only after the next notify, such as
	 * the one setIsLoadMore triggers.
	 */
	public void setData(List<SportsNews> data) {
		this.data = data;
	}

	public void setIsLoadMore(boolean isLoadMore) {
		this.isLoadMore = isLoadMore;
		notifyDataSetChanged();
	}
	
	private void setAnimation(View view,int position){
		// Because lastposition only grows, each position slides in once, when it is first reached
		// while scrolling down. Rows rebound while scrolling back up are not animated again.
		if (position > lastposition) {
			Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.item_bottom_in);
			view.startAnimation(animation);
			lastposition = position;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		// getItemViewType returns only these two types, so the switch always yields a holder.
		switch (viewType) {
		case Item_Type_Normal:
			View normalView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_recycler_sports_news_layout, parent, false);
			holder = new SportsNewsViewHolder(normalView);
			break;
		case Item_Type_Footer:
			View footView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_foot_view_layout,
					parent, false);
			holder = new RecyclerFootViewHolder(footView);
			break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof SportsNewsViewHolder) {
			SportsNewsViewHolder viewHolder = (SportsNewsViewHolder) holder;
			final SportsNews sportsNews = data.get(position);
			ImageLoader.getInstance().displayImage(sportsNews.getimageUrl(), viewHolder.imageView, options);
			viewHolder.title.setText(sportsNews.getTitle());
			viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, sports_newsDetailsActivity.class);
					// This is the same key that sports_newsDetailsActivity reads before running
					// its query.
					intent.putExtra("sports_newsId", sportsNews.getObjectId());
					sportsNewsFragment.startActivity(intent);
				}
			});
		} else if (holder instanceof RecyclerFootViewHolder) {
			RecyclerFootViewHolder footViewHolder = (RecyclerFootViewHolder) holder;
			footViewHolder.loadMore.setText("加载更多");
		}
	}

	@Override
	public int getItemViewType(int position) {
		// With 10 news items and isLoadMore true, the count is 11. Only position 10 satisfies
		// position + 1 == 11, so it becomes the footer.
		return (isLoadMore && (position + 1) == getItemCount()) ? Item_Type_Footer : Item_Type_Normal;
	}

	@Override
	public int getItemCount() {
		if (isLoadMore) {
			// A null or empty list gives no rows at all, so the footer never shows on its own.
			return (data == null || data.size() == 0) ? 0 : data.size() + 1;
		} else {
			return (data == null || data.size() == 0) ? 0 : data.size();
		}
	}
}
