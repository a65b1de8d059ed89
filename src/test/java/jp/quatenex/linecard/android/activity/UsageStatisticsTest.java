/*
 * Follows one card from launch to sending: the template list, a tap on its first template, the
 * card maker's next button, and the posting screen's send button. Each hop takes the intent the
 * previous activity started and builds the next activity by hand with follow(). The collector's
 * queue is then flushed, and the posts are filtered by the session's header. The four events must
 * arrive in order, and the server must then receive the start-up ping.
 */
package jp.quatenex.linecard.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.android.commons.nstat.EventCollector;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.android.commons.nstat.Session;
import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.stub.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start, a chosen template and a sent card reach the collector; the start pings. */
@RunWith(RobolectricTestRunner.class)
public class UsageStatisticsTest {

    @Test
    public void startChoiceAndSendingArePostedWithTheSession() throws Exception {
        // Started inside the test and stopped in the finally block, so the server stops even when
        // an assertion fails.
        StandInServer server = StandInServer.start();
        try {
            TemplateListActivity list = AppHost.launch(AppHost.launcherIntent());
            GridView grid = list.findViewById(R.id.templatePreviewGridView);
            // The launch also starts the notice activity. Waiting for it, then taking it off the
            // queue on the next line, keeps follow() from mistaking it for the card maker.
            assertTrue(AppHost.runUntil(() -> shadowOf(list).peekNextStartedActivity() != null // the notice
                    && grid.getChildCount() > 0 && AppHost.listUpdateOver()));
            shadowOf(list).getNextStartedActivity();
            AppHost.tap(list, grid.getChildAt(0)); // 1001
            CardMakingActivity card = follow(list, CardMakingActivity.class);
            ViewGroup wrapper = card.findViewById(R.id.card_wrapper);
            assertTrue(AppHost.runUntil(() -> wrapper.getChildCount() > 0));
            card.findViewById(R.id.next_button).performClick();
            assertTrue(AppHost.runUntil(() -> shadowOf(card).peekNextStartedActivity() != null));
            PostingActivity posting = follow(card, PostingActivity.class);
            posting.findViewById(R.id.sendToLine).performClick();

            EventCollector.sendEvents(); // now, instead of at the collector's next wake-up
            Session session = NstatFactory.getSession();
            // The header carries the session's device and user fields. Any post without exactly
            // this header fails startsWith and is skipped.
            String head = "dn=" + session.deviceName + "&on=Android&ov=" + session.osVer + "&up=" + session.userId
                    + "&s=" + session.sessionId + "&av=1.0&v=1\npt=androidapp.linecard&";
            List<String> events = new ArrayList<>();
            for (String post : server.posts()) {
                if (post.startsWith(head)) {
                    // Timestamps differ from run to run, so each "&ts=" with its digits is removed
                    // before comparing.
                    events.add(post.substring(head.length()).replaceAll("&ts=\\d+", ""));
                }
            }
            assertEquals(Arrays.asList("a=bas&c=initialize", "a=bas&c=launch", "a=cas&c=cardselect&i=1001",
                    "a=cae&c=linecardsend&i=1001"), events);
            // The ping is polled for, because it need not have arrived when the events are read.
            assertTrue(AppHost.runUntil(() -> server.pings().contains(
                    "ping-release.example/m?u=client%3A%2F%2Fandroidapp.linecard&EOU")));
        } finally {
            server.stop();
        }
    }

    /** Starts the activity the given one started, as the platform would, and puts it on top. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started activity is
        // followed once only.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The component is made the top activity before setup() runs the new activity's lifecycle.
        AppHost.setTopActivity(next.getComponent());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
