/*
 * Starts the list while AppHost.Served runs the notice server, and checks that the first activity
 * started is the notice screen carrying the served title and text.
 */
package jp.quatenex.linecard.android.activity;

import android.content.Intent;
import android.os.Bundle;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecard.android.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** At start, the app's notice screen is started with the notice of the notice server. */
@RunWith(RobolectricTestRunner.class)
public class ShowNoticesTest {

    /**
     * As a class rule, the served endpoints stay up across all of the class's tests.
     */
    @ClassRule
    public static final AppHost.Served SERVED = new AppHost.Served();

    @Test
    public void theStartShowsTheServedNotice() throws Exception {
        TemplateListActivity activity = AppHost.launch(AppHost.launcherIntent());
        assertTrue(AppHost.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null && AppHost.listUpdateOver()));
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardPopupNoticeShowingActivity.class.getName(), shown.getComponent().getClassName());
        Bundle extras = shown.getExtras();
        List<Object> texts = new ArrayList<>();
        // All extra values are gathered whatever their keys, so the test checks the served title
        // and body without depending on extra names.
        for (String key : extras.keySet()) {
            texts.add(extras.get(key));
        }
        assertTrue(texts.contains("New birthday cards"));
        assertTrue(texts.contains("A new Birthday category with fresh cards is here. Open the category menu to find it."));
    }
}
