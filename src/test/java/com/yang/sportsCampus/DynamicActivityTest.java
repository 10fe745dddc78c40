/*
 * Tests the sports news feed and the post publishing screen. setUp stores twelve SportsNews rows
 * whose createdAt grows with the index, then opens DynamicActivity. The feed shows ten items per
 * page plus a footer and loads more as it scrolls. openPublish taps the publish icon and builds
 * PublishDynamicActivity from the intent that was started, so publishing tests drive both screens
 * side by side.
 */
package com.yang.sportsCampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.yang.runbang.R;
import com.yang.sportsCampus.activity.DynamicActivity;
import com.yang.sportsCampus.activity.PublishDynamicActivity;
import com.yang.sportsCampus.activity.sports_newsDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DynamicActivityTest extends ScreenTestBase {
    private ActivityController<DynamicActivity> controller;
    private RecyclerView feed;

    @Before
    public void setUp() throws Exception {
        StringBuilder news = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            // Rows n1 to n12 are titled 新闻1 to 新闻12, with createdAt one day later per index, so
            // n12 is newest. The comma is skipped before the first row.
            news.append(i == 1 ? "" : ",").append("{'objectId':'n").append(i).append("','title':'新闻").append(i)
                    .append("','createdAt':'2016-05-").append(10 + i).append(" 08:00:00'}");
        }
        data("{'SportsNews':[" + news + "]}");
        controller = Robolectric.buildActivity(DynamicActivity.class).setup();
        idle();
        feed = (RecyclerView) controller.get().findViewById(R.id.recycler_sports_news);
    }

    private PublishDynamicActivity openPublish() {
        controller.get().findViewById(R.id.toolbar_publish_img).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PublishDynamicActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PublishDynamicActivity.class, intent).setup().get();
    }

    @Test
    public void pagesTheFeedNewestFirstAndOpensANews() {
        assertEquals("新闻12", rows(feed).get(0));
        // 11 = 10 items + 1 footer, so a page holds 10 news items.
        assertEquals(11, feed.getAdapter().getItemCount()); // a full page and the footer
        // Scrolling to the footer at position 10 loads the next page. The two remaining items
        // replace the footer, giving 12 with no footer.
        feed.scrollToPosition(10);
        idle();
        assertEquals(12, feed.getAdapter().getItemCount());
        feed.scrollToPosition(11);
        idle();
        // After scrolling to the end, the last visible row is the oldest item.
        assertEquals("新闻1", rows(feed).get(feed.getChildCount() - 1));

        feed.getChildAt(feed.getChildCount() - 1).performClick();
        Intent details = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(sports_newsDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("n1", details.getStringExtra("sports_newsId"));

        controller.get().findViewById(R.id.toolbar_back_img).performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aPublishedPostShowsAtTheTopOfTheFeed() {
        PublishDynamicActivity publish = openPublish();
        // The feed is paused while the publish screen is in front, and resuming it below is
        // expected to refresh the list.
        controller.pause();
        ((EditText) publish.findViewById(R.id.edit_dynamic_title)).setText("操场夜跑");
        ((EditText) publish.findViewById(R.id.edit_dynamic_content)).setText("今晚八点");
        publish.findViewById(R.id.button_publish_dynamic).performClick();
        idle();
        assertTrue(publish.isFinishing());
        controller.resume();
        idle();
        assertEquals("操场夜跑", rows(feed).get(0));
    }

    @Test
    public void publishWithoutATitleSavesNothing() {
        PublishDynamicActivity publish = openPublish();
        // With an empty title, the click only shows a toast and the screen stays open.
        publish.findViewById(R.id.button_publish_dynamic).performClick();
        idle();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
    }
}
