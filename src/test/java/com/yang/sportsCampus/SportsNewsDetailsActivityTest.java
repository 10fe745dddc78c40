/*
 * Checks that sports_newsDetailsActivity fills its title, date and content views from the
 * SportsNews row whose objectId the intent's "sports_newsId" extra names. shown() builds the
 * activity with the given intent and, after idle(), joins the three texts with "/". The rows are
 * given through data() before any activity is built.
 */
package com.yang.sportsCampus;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.yang.runbang.R;
import com.yang.sportsCampus.activity.sports_newsDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SportsNewsDetailsActivityTest extends ScreenTestBase {

    private String shown(Intent intent) {
        sports_newsDetailsActivity activity = Robolectric.buildActivity(sports_newsDetailsActivity.class, intent).setup().get();
        idle();
        return text(activity, R.id.sportsnews_datails_title) + "/" + text(activity, R.id.sportsnews_datails_date)
                + "/" + text(activity, R.id.sportsnews_datails_content);
    }

    @Test
    public void showsTheGivenNewsAndNothingWithoutAnId() throws Exception {
        data("{'SportsNews':[{'objectId':'n1','title':'校园马拉松','content':'五月开跑','createdAt':'2016-05-04 12:00:00'}]}");
        // The date view shows the row's createdAt string unchanged.
        assertEquals("校园马拉松/2016-05-04 12:00:00/五月开跑", shown(new Intent().putExtra("sports_newsId", "n1")));
        assertEquals("//", shown(new Intent()));
    }
}
