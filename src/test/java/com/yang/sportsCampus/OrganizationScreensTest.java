/*
 * Tests the activity details screen and the add flow. details opens ActivityDetailsActivity for an
 * objectId passed as extra_data. The add test goes from the map screen's toolbar menu to
 * AddOrganizationActivity and back. The map screen is paused while the add screen runs and resumed
 * afterwards, and the resume is expected to reload its list with the new row.
 */
package com.yang.sportsCampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.yang.runbang.R;
import com.yang.sportsCampus.activity.ActivityDetailsActivity;
import com.yang.sportsCampus.activity.AddOrganizationActivity;
import com.yang.sportsCampus.activity.DisplayOrganizedActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class OrganizationScreensTest extends ScreenTestBase {

    @Before
    public void setUp() throws Exception {
        data("{'OrganizeActivity':[{'objectId':'a1','activityType':'夜跑','activityPosition':{'latitude':30.001,'longitude':114.0}}]}");
    }

    private ActivityDetailsActivity details(String id) {
        Intent intent = new Intent().putExtra("extra_data", id);
        ActivityDetailsActivity activity = Robolectric.buildActivity(ActivityDetailsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void detailsShowTheGivenActivity() {
        ActivityDetailsActivity shown = details("a1");
        assertEquals("夜跑", text(shown, R.id.text_details_type));
        // Coordinates are shown latitude first, exactly as stored, so 114.0 keeps its decimal.
        assertEquals("纬度：30.001  经度：114.0", text(shown, R.id.text_details_position));

        // An unknown objectId is expected to produce a toast starting with 活动不存在.
        details("gone");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("活动不存在"));
    }

    @Test
    public void anAddedActivityShowsOnTheMapWhenItResumes() {
        locate(30.0, 114.0);
        ActivityController<DisplayOrganizedActivity> map = Robolectric.buildActivity(DisplayOrganizedActivity.class).setup();
        idle();
        ((Toolbar) map.get().findViewById(R.id.toolbar_display_organization)).getMenu().performIdentifierAction(R.id.add_activity, 0);
        Intent addIntent = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(AddOrganizationActivity.class.getName(), addIntent.getComponent().getClassName());
        map.pause();

        // Built from the captured intent, so the add screen gets whatever extras the map screen
        // sent.
        AddOrganizationActivity add = Robolectric.buildActivity(AddOrganizationActivity.class, addIntent).setup().get();
        idle();
        ((EditText) add.findViewById(R.id.edit_activity_type)).setText("足球");
        add.findViewById(R.id.button_add_activity).performClick();
        idle();
        assertTrue(add.isFinishing());

        map.resume();
        idle();
        // The new activity sits at the user's location, so it shows 0 m and is listed after the
        // existing one at 111 m.
        assertEquals(Arrays.asList("夜跑 | 距离：111米", "足球 | 距离：0米"),
                rows((RecyclerView) map.get().findViewById(R.id.recycler_activity)));
    }

    @Test
    public void addNeedsATypeAndALocation() {
        // locate is not called here, so the add screen starts without a location and reports that
        // in a toast.
        AddOrganizationActivity add = Robolectric.buildActivity(AddOrganizationActivity.class).setup().get();
        idle();
        assertEquals("定位失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.button_add_activity).performClick();
        // The empty type is reported before any location check.
        assertEquals("请输入活动类型", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.edit_activity_type)).setText("足球");
        add.findViewById(R.id.button_add_activity).performClick();
        idle();
        // With a type but no location, the save is refused and the screen stays open.
        assertEquals("尚未定位到当前位置", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }
}
