/*
 * Shows a running leaderboard. It first saves the distance passed in as the "distance" extra to
 * the current user's RunTotal row, then loads the top 50 rows and shows the user's rank, avatar,
 * name and distance above the list. onCreate starts queryAllUser, which fills mList on its own
 * callback, and queryHasUser, which updates the user's existing row or creates one. Both of those
 * paths post UPDATE_SUCCESS, which makes handler run queryUserDistance. Its result posts
 * QUERY_USER_DISTANCE_SUCCESS, where the rank is computed and the adapter receives mList and
 * runTotalList. Every failure callback except queryAllUser's hides the progress bar and shows the
 * server message in a toast.
 */
package com.yang.sportsCampus.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.yang.runbang.R;
import com.yang.sportsCampus.adapter.RunRankAdapter;
import com.yang.sportsCampus.model.bean.RunTotal;
import com.yang.sportsCampus.model.bean.User;
import com.yang.sportsCampus.model.biz.ActivityManager;
import com.yang.sportsCampus.utils.GeneralUtil;

import java.util.List;

public class RunRankActivity extends BaseActivity {
    private ImageView userAvatar;
    private TextView userName;
    private TextView userRank;
    private TextView userDistance;
    private RecyclerView recyclerView;
    private RunRankAdapter adapter;
    private User user;
    /**
     * Falls back to 0 when the launching intent carries no "distance" extra.
     */
    private double userRunDistance = 0;
    private List<User> mList;
    private List<RunTotal> runTotalList;
    private ProgressBar bar;
    /**
     * Message codes posted to handler from the Bmob callbacks.
     */
    private static final int QUERY_USER_DISTANCE_SUCCESS = 1;
    private static final int UPDATE_SUCCESS = 0;
    /**
     * Stays 0 if the user is not among the loaded rows, so the header then reads "第0名".
     */
    private int rank = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_run_rank);
        ActivityManager.getInstance().pushOneActivity(this);
        user = BmobUser.getCurrentUser(getApplicationContext(), User.class);
        userRunDistance = getIntent().getDoubleExtra("distance",0);
        initToolBar();
        initComponent();
        queryAllUser();
        queryHasUser();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_run_rank);
        toolbar.setTitle("排行榜");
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
        userAvatar = (ImageView) findViewById(R.id.image_item_user_rank_avatar);
        userName = (TextView) findViewById(R.id.text_item_user_name);
        userRank = (TextView) findViewById(R.id.text_user_rank);
        userDistance = (TextView) findViewById(R.id.text_user_distance);
        bar = (ProgressBar)findViewById(R.id.progressBar_wait);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_run_rank);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RunRankAdapter();
    }

    /**
     * Fills the header for the current user, with a circular avatar that falls back to
     * default_avatar while loading, on failure or for an empty URL, the distance formatted by
     * GeneralUtil followed by "km", and the computed rank.
     */
    private void setView() {
        DisplayImageOptions options_circle = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avatar)          // 设置图片下载期间显示的图片
                .showImageOnFail(R.drawable.default_avatar)             // 设置图片加载/解码过程中错误时候显示的图片
                .showImageForEmptyUri(R.drawable.default_avatar)        // 设置图片Uri为空或是错误的时候显示的图片
                .cacheInMemory(true)                                    // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                                      // 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)                    // 设置图片的解码类型
                .displayer(new CircleBitmapDisplayer())
                .build();                                               // 构建完成
        ImageLoader.getInstance().displayImage(user.getHeadImgUrl(), userAvatar, options_circle);
        userName.setText(user.getNickName());
        userDistance.setText(GeneralUtil.doubleToString(userRunDistance) + "km");
        userRank.setText("第" + rank + "名");
    }

    /**
     * Created on the main thread, so these steps and the view updates they make run on the UI
     * thread even though they are triggered from network callbacks.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_SUCCESS:
                    queryUserDistance();
                    break;
                case QUERY_USER_DISTANCE_SUCCESS:
                    // runTotalList is already sorted by descending distance, so index i is rank
                    // i+1. For example, a user matched at index 2 shows rank 3. The loop does not
                    // stop at a match, so the last matching row decides.
                    for (int i = 0; i < runTotalList.size(); i++) {
                        if (user.equals(runTotalList.get(i).getUser())) {
                            rank = i + 1;
                        }
                    }
                    bar.setVisibility(View.GONE);
                    setView();
                    adapter.setUserList(mList);
                    adapter.setData(runTotalList);
                    recyclerView.setAdapter(adapter);
                    break;
                default:
                    break;
            }
        }
    };

    private void queryHasUser() {
        BmobQuery<RunTotal> query = new BmobQuery<>();
        // Limits the result to RunTotal rows whose "user" field is the current user.
        query.addWhereEqualTo("user", user);
        query.findObjects(getApplicationContext(), new FindListener<RunTotal>() {
            @Override
            public void onSuccess(List<RunTotal> list) {
                // An existing row is updated with the new distance; with no row yet, a new one is
                // created.
                if(list.size() != 0) {
                    updateRunData(list);
                }else {
                    saveRunData();
                }
            }

            @Override
            public void onError(int i, String s) {
                bar.setVisibility(View.GONE);
                Toast.makeText(context, "查询失败：" + s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveRunData() {
        RunTotal myRuntotal = new RunTotal();
        myRuntotal.setUser(user);
        myRuntotal.setRunDistance(userRunDistance);
        myRuntotal.save(getApplicationContext(), new SaveListener() {
            @Override
            public void onSuccess() {
                Message message = new Message();
                message.what = UPDATE_SUCCESS;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int i, String s) {
                bar.setVisibility(View.GONE);
                Toast.makeText(context, "保存失败：" + s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateRunData(List<RunTotal> list) {
        // Only runDistance is set on this fresh object, and it is applied to the first matching
        // row by its objectId. The stored distance is replaced with this run's value, not added to
        // it.
        RunTotal runTotal = new RunTotal();
        runTotal.setRunDistance(userRunDistance);
        runTotal.update(getApplicationContext(), list.get(0).getObjectId(), new UpdateListener() {
            @Override
            public void onSuccess() {
                Message message = new Message();
                message.what = UPDATE_SUCCESS;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int i, String s) {
                bar.setVisibility(View.GONE);
                Toast.makeText(context, "保存失败：" + s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void queryUserDistance() {
        BmobQuery<RunTotal> query = new BmobQuery<>();
        // Only the first 50 rows come back, and the "-" prefix sorts them by runDistance, largest
        // first.
        query.setLimit(50);
        query.order("-runDistance");
        query.findObjects(getApplicationContext(), new FindListener<RunTotal>() {
            @Override
            public void onSuccess(List<RunTotal> list) {
                runTotalList = list;
                Message message = new Message();
                message.what = QUERY_USER_DISTANCE_SUCCESS;
                handler.sendMessage(message);
            }

            @Override
            public void onError(int i, String s) {
                bar.setVisibility(View.GONE);
                Toast.makeText(context, "查询失败：" + s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads User objects with no filter; the adapter receives whatever mList holds when the
     * leaderboard step runs.
     */
    private void queryAllUser() {
        BmobQuery<User> query = new BmobQuery<>();
        query.findObjects(getApplicationContext(), new FindListener<User>() {
            @Override
            public void onSuccess(List<User> list) {
                mList = list;
            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }
}
