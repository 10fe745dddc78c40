/*
 * Screen that loads one OrganizeActivity by the objectId passed in the "extra_data" extra and
 * fills two text views from it. The views are bound in onCreate before the query is sent, so the
 * asynchronous callback always finds them set.
 */
package com.yang.sportsCampus.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;

import com.baidu.mapapi.model.LatLng;
import com.yang.runbang.R;
import com.yang.sportsCampus.model.bean.OrganizeActivity;

/**
 * Shows the type and position of the organized activity whose objectId came in the "extra_data"
 * extra.
 */
public class ActivityDetailsActivity extends BaseActivity {
    private TextView tv_type, tv_position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_activity_details);
        // Runs after setContentView because the toolbar is looked up in the inflated layout.
        initToolBar(R.id.toolbar_activity_details, "活动详情");
        tv_type = (TextView) findViewById(R.id.text_details_type);
        tv_position = (TextView) findViewById(R.id.text_details_position);
        queryActivity(getIntent().getStringExtra("extra_data"));
    }

    private void queryActivity(String activityId) {
        BmobQuery<OrganizeActivity> query = new BmobQuery<OrganizeActivity>();
        // The result arrives later through the listener; on success the fields are filled, on
        // failure only a toast shows and the fields stay as the layout left them.
        query.getObject(this, activityId, new GetListener<OrganizeActivity>() {
            @Override
            public void onSuccess(OrganizeActivity organizeActivity) {
                LatLng ll = organizeActivity.getActivityPosition();
                tv_type.setText(organizeActivity.getActivityType());
                // Shows latitude then longitude, each after its label, separated by two spaces.
                tv_position.setText("纬度：" + ll.latitude + "  经度：" + ll.longitude);
            }

            @Override
            public void onFailure(int code, String message) {
                // The error code is dropped; only the server's message is appended to the toast.
                Toast.makeText(context, "活动不存在：" + message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
