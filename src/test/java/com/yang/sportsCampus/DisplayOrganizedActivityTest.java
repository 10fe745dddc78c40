/*
 * Robolectric tests of the screen that places organized activities on a map and in a list around
 * the user's location. setUp supplies two activities at longitude 114.0, 0.001 and 0.005 degrees
 * north of 30.0; start builds and idles the screen and picks out its map and list. markers reads
 * every marker back as position and icon name, so each map state can be compared as a list of
 * strings.
 */
package com.yang.sportsCampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.yang.runbang.R;
import com.yang.sportsCampus.activity.ActivityDetailsActivity;
import com.yang.sportsCampus.activity.DisplayOrganizedActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DisplayOrganizedActivityTest extends ScreenTestBase {
    private ActivityController<DisplayOrganizedActivity> controller;
    private DisplayOrganizedActivity activity;
    private BaiduMap map;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        data("{'OrganizeActivity':[{'objectId':'a1','activityType':'夜跑','activityPosition':{'latitude':30.001,'longitude':114.0}},"
                + "{'objectId':'a2','activityType':'篮球','activityPosition':{'latitude':30.005,'longitude':114.0}}]}");
    }

    private void start() {
        controller = Robolectric.buildActivity(DisplayOrganizedActivity.class).setup();
        idle();
        activity = controller.get();
        map = ((MapView) activity.findViewById(R.id.organized_activity_mapview)).getMap();
        list = (RecyclerView) activity.findViewById(R.id.recycler_activity);
    }

    /** Each marker as "lat,lng icon", the icon a drawable name or the type text on its background's name. */
    private List<String> markers() {
        List<String> markers = new ArrayList<String>();
        // These bounds span all latitudes and longitudes, so every marker on the map is returned.
        for (Marker m : map.getMarkersInBounds(new LatLngBounds(new LatLng(90, 180), new LatLng(-90, -180)))) {
            BitmapDescriptor icon = m.getIcon();
            // A resource icon is named by its resource entry, a view icon by its text followed by
            // its background's resource name, such as the type text joined to marker_blue.
            String source = icon.getView() == null ? activity.getResources().getResourceEntryName(icon.getResourceId())
                    : texts(icon.getView()) + activity.getResources().getResourceEntryName(
                    shadowOf(icon.getView().getBackground()).getCreatedFromResId());
            markers.add(m.getPosition().latitude + "," + m.getPosition().longitude + " " + source);
        }
        return markers;
    }

    @Test
    public void showsActivitiesAroundTheUserAndHighlightsTheTappedOne() {
        locate(30.0, 114.0);
        start();
        assertEquals(30.0, map.getMapStatus().target.latitude, 0);
        assertEquals(Arrays.asList("30.0,114.0 point", "30.001,114.0 夜跑marker_blue", "30.005,114.0 篮球marker_blue"), markers());
        // Each row shows the type and its distance from 30.0,114.0: 0.001 degrees of latitude is
        // about 111 m and 0.005 about 556 m.
        assertEquals(Arrays.asList("夜跑 | 距离：111米", "篮球 | 距离：556米"), rows(list));

        // Tapping the second row after the first recenters the map on it and leaves only its
        // marker red, with the first back to blue.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        assertEquals(30.005, map.getMapStatus().target.latitude, 0);
        assertEquals(Arrays.asList("30.0,114.0 point", "30.001,114.0 夜跑marker_blue", "30.005,114.0 篮球marker_red"), markers());

        list.getChildAt(0).findViewById(R.id.goto_details).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details button passes the activity's objectId as extra_data.
        assertEquals("a1", details.getStringExtra("extra_data"));
    }

    @Test
    public void withoutALocationShowsTheErrorAndNoList() {
        start();
        assertEquals("定位错误，请设置手机模式", ShadowToast.getTextOfLatestToast());
        assertNull(list.getAdapter());
        // Without a location only the two activity markers are drawn, with no user point.
        assertEquals(2, markers().size());
    }
}
