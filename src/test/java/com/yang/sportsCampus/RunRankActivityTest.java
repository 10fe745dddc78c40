/*
 * Tests the run ranking screen. The screen receives a run distance as an extra, saves or updates
 * the signed-in user's RunTotal, and lists totals ranked by distance. run builds the screen with a
 * distance and idles so the save and queries finish. header reads the user's name, distance and
 * rank line. totals queries the stored RunTotal rows directly, so the tests can see what was
 * written.
 */
package com.yang.sportsCampus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.yang.runbang.R;
import com.yang.sportsCampus.activity.RunRankActivity;
import com.yang.sportsCampus.model.bean.RunTotal;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RunRankActivityTest extends ScreenTestBase {
    /**
     * Two users; u1 is the user that ScreenTestBase.data signs in.
     */
    private static final String USERS = "'_User':[{'objectId':'u1','nickName':'Ann'},{'objectId':'u2','nickName':'Bo'}]";

    private RunRankActivity run(double distance) {
        RunRankActivity activity = Robolectric.buildActivity(RunRankActivity.class,
                new Intent().putExtra("distance", distance)).setup().get();
        idle();
        return activity;
    }

    private static String header(Activity a) {
        return text(a, R.id.text_item_user_name) + " " + text(a, R.id.text_user_distance) + " " + text(a, R.id.text_user_rank);
    }

    /** The stored RunTotals as "user distance". */
    private static List<String> totals() {
        final List<String> totals = new ArrayList<String>();
        // Queries every RunTotal row through the same cloud store the screen uses. The idle below
        // lets the listener fill the list before it is returned.
        new BmobQuery<RunTotal>().findObjects(null, new FindListener<RunTotal>() {
            @Override
            public void onSuccess(List<RunTotal> list) {
                for (RunTotal t : list) {
                    totals.add(t.getUser().getObjectId() + " " + t.getRunDistance());
                }
            }

            @Override
            public void onError(int i, String s) {
            }
        });
        idle();
        return totals;
    }

    @Test
    public void savesTheFirstTotalAndRanksIt() throws Exception {
        // Only u2 has a total, so the screen creates u1's with 12.5 km, and it is stored after
        // u2's row.
        data("{" + USERS + ",'RunTotal':[{'objectId':'r2','user':{'objectId':'u2'},'runDistance':8.2}]}");
        RunRankActivity activity = run(12.5);
        // Distances show two decimals, so 12.5 becomes 12.50km.
        assertEquals("Ann 12.50km 第1名", header(activity));
        assertEquals(Arrays.asList("1 | Ann | 12.50km", "2 | Bo | 8.20km"),
                rows((RecyclerView) activity.findViewById(R.id.recycler_run_rank)));
        assertEquals(Arrays.asList("u2 8.2", "u1 12.5"), totals());
    }

    @Test
    public void updatesTheUsersTotalAndShowsTheTop50() throws Exception {
        StringBuilder others = new StringBuilder("{'objectId':'r1','user':{'objectId':'u1'},'runDistance':3.0}");
        for (int i = 0; i < 50; i++) {
            // Fifty u2 totals of 10 to 59 km plus u1's 3 km row make 51 rows.
            others.append(",{'user':{'objectId':'u2'},'runDistance':").append(10 + i).append("}");
        }
        data("{" + USERS + ",'RunTotal':[" + others + "]}");
        // u1's stored 3.0 becomes 60.5, so the run distance replaces the total instead of being
        // added to it.
        RunRankActivity activity = run(60.5);
        assertEquals("Ann 60.50km 第1名", header(activity));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_run_rank);
        // Only the top 50 of 51 rows are listed, so u2's 10 km row drops out. Second place is u2's
        // highest total, 59 km.
        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals("2 | Bo | 59.00km", rows(list).get(1));
        // u1's row keeps its place, first in the stored data, with the new distance.
        assertEquals("u1 60.5", totals().get(0));
        assertEquals(51, totals().size());
    }

    @Test
    public void aFailedUpdateIsShownAndStopsTheWait() throws Exception {
        // the user's stored total has no objectId, so the update finds no row to write
        data("{" + USERS + ",'RunTotal':[{'user':{'objectId':'u1'},'runDistance':3.0}]}");
        RunRankActivity activity = run(60.5);
        // The store's error message is shown after 保存失败：, and the wait spinner is hidden.
        assertEquals("保存失败：no RunTotal with objectId null", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_wait).getVisibility());
    }
}
