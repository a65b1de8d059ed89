package jp.quatenex.linecard.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ThreadPoolExecutor;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.stub.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: at start, a notice of the notice server shows once in the notice screen. */
@RunWith(RobolectricTestRunner.class)
public class ShowNoticesTest {

    @Test
    public void aNoticeShowsAtTheFirstStartOnly() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            TemplateListActivity first = AppHost.launch(AppHost.launcherIntent());
            assertTrue(AppHost.runUntil(() -> shadowOf(first).peekNextStartedActivity() != null && AppHost.listUpdateOver()));
            Intent shown = shadowOf(first).getNextStartedActivity();
            AppHost.setTopActivity(shown.getComponent());
            CardPopupNoticeShowingActivity notice = Robolectric.buildActivity(CardPopupNoticeShowingActivity.class, shown)
                    .setup().get();
            ViewGroup texts = (ViewGroup) ((ViewGroup) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0))
                    .getChildAt(0);
            assertEquals("New birthday cards", ((TextView) texts.getChildAt(0)).getText().toString());
            assertTrue(((TextView) texts.getChildAt(1)).getText().toString().startsWith("A new Birthday category"));
            texts.getChildAt(2).performClick(); // close
            assertTrue(notice.isFinishing());

            TemplateListActivity next = AppHost.launch(AppHost.launcherIntent());
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            assertTrue(AppHost.runUntil(() -> server.requests().stream().filter(r -> r.startsWith("GET /notice/list")).count() == 2
                    && pool.getActiveCount() == 0));
            shadowOf(Looper.getMainLooper()).idle(); // the fetched list is looked at on the main thread
            assertNull(shadowOf(next).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }
}
