/*
 * Shows a Baidu map centred on the user's first location fix, with one marker per OrganizeActivity
 * fetched from Bmob, above a RecyclerView that lists those activities. onResume clears the map,
 * restarts the LocationClient, resets isFirstLoc and runs displayActivity. MyLocationListener then
 * centres the map and drops the user's marker on the first usable fix. Both that listener and the
 * query callback post message -1 to handler, which binds the adapter once a location is known.
 * Each marker's extra Bundle holds an "index" into mList, set to -1 for the user's own marker.
 * onItemClick uses that index to centre the map on the tapped activity, colour its marker red and
 * turn the others blue.
 */
package com.yang.sportsCampus.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.yang.runbang.R;
import com.yang.sportsCampus.adapter.OrganizedActivityRecyclerAdapter;
import com.yang.sportsCampus.listener.OnRecyclerViewClickListener;
import com.yang.sportsCampus.model.bean.OrganizeActivity;
import com.yang.sportsCampus.model.bean.User;

import java.util.List;

public class DisplayOrganizedActivity extends BaseActivity implements OnRecyclerViewClickListener {
    private MapView mMapView = null;
    private BaiduMap baiduMap = null;
    public LocationClient mLocationClient = null;
    /**
     * Created when the field is initialised, but only registered with the LocationClient in
     * initComponent.
     */
    private BDLocationListener locationListener = new MyLocationListener();
    private RecyclerView recyclerView;
    private OrganizedActivityRecyclerAdapter adapter;
    private LatLng mCurrentLoc = null;
    /**
     * Static, so these are shared by every instance of this screen; activityBitmap is reassigned
     * each time a marker icon is built or read.
     */
    private static BitmapDescriptor activityBitmap, mCurrentBitmap;
    private OverlayOptions activityOptions, mCurrentOptions;
    /**
     * Stays null until the Bmob query succeeds; marker "index" values and RecyclerView positions
     * both refer to positions in this list.
     */
    private List<OrganizeActivity> mList = null;
    private Marker activityMarker, mCurrentMarker;
    private User currentUser;
    private BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {       //监听覆盖物点击事件
            // The value is -1 for the user's own marker and a position in mList for activity
            // markers, so the range check skips the user marker.
            int index = marker.getExtraInfo().getInt("index");
            if(index>=0 && index<mList.size()) {

            }
            // Returning true reports every marker tap as consumed.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The Baidu map SDK has to be initialised before the layout containing the MapView is
        // inflated.
        SDKInitializer.initialize(context);
        setContentView(R.layout.activity_display_organized);
        currentUser = BmobUser.getCurrentUser(getApplicationContext(), User.class);
        initToolbar();
        initComponent();
        initLocation();
        // Set last because baiduMap is only obtained inside initComponent.
        baiduMap.setOnMarkerClickListener(markerClickListener);
    }

    private void initToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_display_organization);
        toolbar.setTitle("附近的活动");
        toolbar.setNavigationIcon(R.drawable.back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Only the add_activity item opens AddOrganizationActivity; any item click is reported as
        // handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_activity:
                        Intent intent = new Intent(DisplayOrganizedActivity.this,AddOrganizationActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    private void initComponent(){
        mMapView = (MapView) findViewById(R.id.organized_activity_mapview);
        baiduMap = mMapView.getMap();
        // Created here but only started in initLocation and again in every onResume.
        mLocationClient = new LocationClient(context);
        mLocationClient.registerLocationListener(locationListener);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_activity);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is not attached yet; handler attaches it once a location is available.
        adapter = new OrganizedActivityRecyclerAdapter(getApplicationContext(), this);
    }

    private class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Only GPS and network fixes are used; the three error codes below show a toast, and
            // any other code is ignored.
            if(bdLocation.getLocType()== BDLocation.TypeGpsLocation|| bdLocation.getLocType()==BDLocation.TypeNetWorkLocation){
                // With a 5000 ms scan span, fixes keep arriving; only the first one after each
                // onResume moves the camera and places the user's marker.
                if(isFirstLoc){
                    LatLng ll = new LatLng(bdLocation.getLatitude(),bdLocation.getLongitude());
                    MapStatus mapStatus = new MapStatus.Builder().target(ll).zoom(18).build();
                    MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(mapStatus);
                    baiduMap.setMapStatus(msu);
                    mCurrentBitmap = BitmapDescriptorFactory.fromResource(R.drawable.point);
                    Bundle bundle = new Bundle();
                    // Index -1 lies outside every mList range check, so list clicks and marker
                    // clicks never treat this marker as an activity.
                    bundle.putInt("index",-1);
                    mCurrentOptions = new MarkerOptions().position(ll).icon(mCurrentBitmap).zIndex(9).draggable(true).extraInfo(bundle);
                    mCurrentMarker =(Marker) baiduMap.addOverlay(mCurrentOptions);
                    mCurrentLoc = ll;
                    isFirstLoc = false;
                    Message msg = new Message();
                    msg.what = -1;
                    // Signals handler that mCurrentLoc is set, so the adapter can compute
                    // positions relative to the user.
                    handler.sendMessage(msg);
                }
            }else if(bdLocation.getLocType() == BDLocation.TypeServerError){
                Toast.makeText(context,"服务器错误，请稍后重试",Toast.LENGTH_SHORT).show();
            }else if(bdLocation.getLocType() == BDLocation.TypeNetWorkException){
                Toast.makeText(context,"网络错误，请连接网络",Toast.LENGTH_SHORT).show();
            }else if(bdLocation.getLocType() == BDLocation.TypeCriteriaException){
                Toast.makeText(context,"定位错误，请设置手机模式",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Built on the main thread, so the adapter binding in handleMessage runs on the UI thread. If
     * the location arrives before the query, the first bind passes a null mList, and the query's
     * later -1 message binds again with the list.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case -1:
                    if(!isFirstLoc) {
                        adapter.setUserLoc(mCurrentLoc);
                        adapter.setData_activity(mList);
                        recyclerView.setAdapter(adapter);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initLocation(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // bd09ll gives coordinates in Baidu's own system, so they can go straight into a LatLng on
        // this map.
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(false);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    /**
     * Reset to true in onResume, cleared on the first fix, and read by handler to decide whether a
     * location exists yet.
     */
    boolean isFirstLoc = true;

    private void displayActivity(){
        // No conditions are added, so the query returns OrganizeActivity objects without any
        // filter.
        BmobQuery<OrganizeActivity> query = new BmobQuery<OrganizeActivity>();
        query.findObjects(this, new FindListener<OrganizeActivity>() {
            @Override
            public void onSuccess(List<OrganizeActivity> list) {
                mList = list;
                for(OrganizeActivity oa : list){
                    activityBitmap = BitmapDescriptorFactory.fromView(markerIcon(false,oa.getActivityType()));
                    Bundle bundle = new Bundle();
                    // The stored position links the marker back to its entry in mList for
                    // onItemClick.
                    bundle.putInt("index", list.indexOf(oa));
                    activityOptions = new MarkerOptions().position(oa.getActivityPosition()).icon(activityBitmap).zIndex(9).draggable(true).extraInfo(bundle);
                    activityMarker = (Marker) baiduMap.addOverlay(activityOptions);
                    Message msg = new Message();
                    msg.what = -1;
                    // A -1 message is posted for each activity, and each one rebinds the adapter
                    // with mList if a location is already known.
                    handler.sendMessage(msg);
                }
            }
            @Override
            public void onError(int i, String s) {
                Toast.makeText(context,"查询活动失败："+s,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Inflates the marker layout, writes the activity type into it and picks a red background when
     * chosen or blue otherwise; callers render the view into a bitmap with fromView.
     */
    private View markerIcon(boolean isChosen, String text){
        View view = View.inflate(getApplicationContext(), R.layout.my_activity_marker,null);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.marker_linearlayout);
        TextView text_type = (TextView) view.findViewById(R.id.marker_type);
        text_type.setText(text);
        Drawable d;
        if(!isChosen){
            d = getResources().getDrawable(R.drawable.marker_blue);
        }else{
            d = getResources().getDrawable(R.drawable.marker_red);
        }
        linearLayout.setBackgroundDrawable(d);
        return view;
    }

    @Override
    public void onItemClick(int position) {         //Recycler ItemView 点击事件，设置对应的覆盖物改变图标
        // The position is assumed to match mList order, since the adapter is given mList itself.
        LatLng ll = mList.get(position).getActivityPosition();
        MapStatus mapStatus = new MapStatus.Builder().target(ll).zoom(18).build();
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(mapStatus);
        baiduMap.setMapStatus(msu);
        // Every marker on the map, not only those in the new view, so the last tapped one turns
        // blue again.
        List<Marker> markerList = baiduMap.getMarkersInBounds(new LatLngBounds(new LatLng(90, 180), new LatLng(-90, -180)));
        for(Marker marker:markerList) {
            int index = marker.getExtraInfo().getInt("index");
            // The current icon is kept by default, so the user's marker (index -1) keeps its point
            // icon.
            activityBitmap = marker.getIcon();
            if(index>=0 && index<mList.size()) {
                if(index == position){
                    // For example, tapping position 2 makes the marker with index 2 red and the
                    // markers with indices 0, 1 and 3 blue.
                    activityBitmap =BitmapDescriptorFactory.fromView(markerIcon(true,mList.get(position).getActivityType()));
                }else {
                    activityBitmap = BitmapDescriptorFactory.fromView(markerIcon(false,mList.get(index).getActivityType()));
                }
            }
            marker.setIcon(activityBitmap);
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Returning false leaves long clicks unconsumed.
        return false;
    }

    @Override
    public void onChildClick(int position, int id) {
        // Only the goto_details child acts; it passes the activity's objectId to
        // ActivityDetailsActivity under "extra_data".
        if(id == R.id.goto_details){
            Intent intent = new Intent(this, ActivityDetailsActivity.class);
            intent.putExtra("extra_data",mList.get(position).getObjectId());
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_display_organization, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The MapView needs its lifecycle calls forwarded from the activity.
        mMapView.onDestroy();
        mLocationClient.stop();
    }

    @Override
    protected void onResume() {
        // Clearing first stops markers from piling up each time the screen resumes. It also
        // removes the user's marker, which the reset of isFirstLoc below causes to be drawn again.
        baiduMap.clear();
        super.onResume();
        mMapView.onResume();
        mLocationClient.start();
        // Makes the next fix re-centre the map and re-add the user's marker.
        isFirstLoc = true;
        displayActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates while the screen is not visible; onResume starts them again.
        mLocationClient.stop();
        mMapView.onPause();
    }
}
