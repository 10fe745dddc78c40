/*
 * Screen that saves a new SportsNews post from a title field and a content field, then closes. The
 * title is required, the content may be empty. The home feed reloads its first page on every
 * resume, so the new post appears there after this screen finishes.
 */
package com.yang.sportsCampus.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.bmob.v3.listener.SaveListener;

import com.yang.runbang.R;
import com.yang.sportsCampus.model.bean.SportsNews;

/**
 * Publishes a post with a title and a content to the sports news feed, then closes.
 */
public class PublishDynamicActivity extends BaseActivity implements View.OnClickListener {
    private EditText titleEdit;
    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_publish_dynamic);
        initToolBar(R.id.toolbar_publish_dynamic, "发表动态");
        titleEdit = (EditText) findViewById(R.id.edit_dynamic_title);
        contentEdit = (EditText) findViewById(R.id.edit_dynamic_content);
        findViewById(R.id.button_publish_dynamic).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Trimmed so a title of only spaces is rejected below.
        String title = titleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(context, "请输入标题", Toast.LENGTH_SHORT).show();
            return;
        }
        SportsNews sportsNews = new SportsNews();
        sportsNews.setTitle(title);
        // Content is stored as typed, untrimmed, and may be an empty string.
        sportsNews.setContent(contentEdit.getText().toString());
        // Saving is asynchronous; the screen closes only once the server confirms.
        sportsNews.save(getApplicationContext(), new SaveListener() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFailure(int i, String s) {
                // On failure the screen stays open with both fields intact and the toast carries
                // the server's message.
                Toast.makeText(context, "发表失败：" + s, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
