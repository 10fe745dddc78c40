/*
 * Hosts TabHomeFragment below a custom toolbar titled "动态". onCreate hands the activity to
 * ActivityManager, wires the back and publish icons to this class's onClick, and places the
 * fragment in dynamic_framelayout. Back finishes the activity, and publish opens
 * PublishDynamicActivity.
 */
package com.yang.sportsCampus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.yang.runbang.R;
import com.yang.sportsCampus.fragment.TabHomeFragment;
import com.yang.sportsCampus.model.biz.ActivityManager;

public class DynamicActivity extends BaseActivity implements View.OnClickListener{
    private ImageView backImg;      //返回按钮
    private TextView title;     //标题
    private ImageView publishImg;       //发表按钮
    private TabHomeFragment homeFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_dynamic);
        ActivityManager.getInstance().pushOneActivity(this);

        //初始化控件
        initToolBar();
        // Uses replace rather than add, so whatever fragment the container already holds is
        // swapped for a fresh TabHomeFragment each time onCreate runs.
        setFrameLayout();

    }

    //初始化toolbar
    private void initToolBar(){
        backImg= (ImageView) findViewById(R.id.toolbar_back_img);
        title= (TextView) findViewById(R.id.toobar_title_text);
        publishImg= (ImageView)findViewById(R.id.toolbar_publish_img);
        title.setText("动态");
        backImg.setOnClickListener(this);
        publishImg.setOnClickListener(this);

    }

    //将首页的fragment嵌入到动态界面的frame layout
    private void setFrameLayout(){
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction transaction=fm.beginTransaction();
        homeFragment=new TabHomeFragment();
        transaction.replace(R.id.dynamic_framelayout,homeFragment);
        transaction.commit();
    }

    @Override
    public void onClick(View view) {
        // Both toolbar icons share this listener and are told apart by view id; other ids do
        // nothing.
        switch (view.getId()){
            case R.id.toolbar_back_img:
                finish();
                break;

            case R.id.toolbar_publish_img:
                Intent publishIntent=new Intent(this, PublishDynamicActivity.class);
                startActivity(publishIntent);
                break;

            default:
                break;
        }
    }
}
