/*
 * Screen that saves a new OrganizeActivity from a typed activity type and the device's current
 * location, then closes. A LocationClient started in onCreate delivers fixes to a listener that
 * stores the latest accepted one in mCurrentLoc. The button handler checks the typed text and that
 * stored fix, then saves asynchronously. onDestroy stops the client that onCreate started.
 */
package com.yang.sportsCampus.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.bmob.v3.listener.SaveListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.yang.runbang.R;
import com.yang.sportsCampus.model.bean.OrganizeActivity;

/**
 * Organizes a new activity of the typed kind at the user's current location, then closes. The
 * location comes from a LocationClient fix; until one arrives the activity cannot be saved.
 */
public class AddOrganizationActivity extends BaseActivity implements View.OnClickListener {
    private EditText typeEdit;
    /**
     * Created in initLocation during onCreate, so it is set by the time onDestroy stops it.
     */
    private LocationClient mLocationClient = null;
    /**
     * Null until the first GPS or network fix; each later accepted fix replaces it, so a save uses
     * the newest one.
     */
    private LatLng mCurrentLoc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_organization);
        initToolBar(R.id.toolbar_add_organization, "发起活动");
        typeEdit = (EditText) findViewById(R.id.edit_activity_type);
        findViewById(R.id.button_add_activity).setOnClickListener(this);
        initLocation();
    }

    private void initLocation() {
        mLocationClient = new LocationClient(context);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Only GPS and network fixes are accepted; any other location type shows a toast
                // and keeps the previous fix, which may still be null.
                if (bdLocation.getLocType() == BDLocation.TypeGpsLocation || bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
                    mCurrentLoc = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                } else {
                    Toast.makeText(context, "定位失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // bd09ll asks for Baidu's latitude/longitude, the coordinate system the stored LatLng is
        // then kept in.
        option.setCoorType("bd09ll");
        option.setOpenGps(true);
        mLocationClient.setLocOption(option);
        // Fixes arrive through the listener registered above after this call.
        mLocationClient.start();
    }

    @Override
    public void onClick(View view) {
        // Trimmed so a type made only of spaces counts as empty.
        String type = typeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(type)) {
            Toast.makeText(context, "请输入活动类型", Toast.LENGTH_SHORT).show();
            return;
        }
        // A button press before any accepted fix does nothing but show a toast.
        if (mCurrentLoc == null) {
            Toast.makeText(context, "尚未定位到当前位置", Toast.LENGTH_SHORT).show();
            return;
        }
        OrganizeActivity organizeActivity = new OrganizeActivity();
        organizeActivity.setActivityType(type);
        organizeActivity.setActivityPosition(mCurrentLoc);
        // The screen closes only on success; on failure it stays open with the typed text so the
        // user can retry.
        organizeActivity.save(getApplicationContext(), new SaveListener() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFailure(int i, String s) {
                Toast.makeText(context, "发起失败：" + s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location updates so the listener no longer runs after the screen is gone.
        mLocationClient.stop();
    }
}
