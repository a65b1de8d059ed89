package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.linecard.stub.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the usage statistics rest on: app status, session timeout, the send queue. */
@RunWith(RobolectricTestRunner.class)
public class NstatRulesTest {

    @Test
    public void theVersionTableTellsFirstStartUpdateAndNormalStart() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(NstatDB.AppStatus.INITIALIZED, NstatDB.getAppStatus(app, session(1000)));
        assertEquals(NstatDB.AppStatus.NORMAL, NstatDB.getAppStatus(app, session(1000)));
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionName = null; // unknown: nothing is stored
        assertEquals(NstatDB.AppStatus.NORMAL, NstatDB.getAppStatus(app, session(1000)));
        installed.versionName = "1.1";
        assertEquals(NstatDB.AppStatus.UPDATED, NstatDB.getAppStatus(app, session(1000)));
        assertEquals(NstatDB.AppStatus.NORMAL, NstatDB.getAppStatus(app, session(1000)));
        installed.versionName = "1.2";
        assertTrue(NstatDB.checkAppUpdated(app, session(1000)));
    }

    @Test
    public void aSessionLastsWhileUsedWithinItsTimeout() throws Exception {
        TimeoutSession session = session(2000);
        Thread.sleep(1000);
        assertTrue(session.checkAndUpdate());
        Thread.sleep(1000); // 2 s since it was made, 1 s since it was last used
        assertTrue(session.checkAndUpdate());
        Thread.sleep(2500);
        assertFalse(session.checkAndUpdate());
        assertFalse(session.checkAndUpdate()); // expired for good
    }

    /**
     * A failed post stays queued while the items behind it are still tried in the same pass; the
     * next pass tries it again, and its third failure drops it. (The collector also sends on its
     * own timer; one pass more changes nothing here.)
     */
    @Test
    public void failedPostsAreRetriedAndDroppedAtTheThirdFailure() throws Exception {
        StandInServer server = StandInServer.start();
        EventCollector.sendEvents(); // what earlier starts left
        server.stop(); // the collector can't be reached
        for (String id : new String[] {"a", "b", "c"}) {
            NstatFactory.click("tst", "queue", id);
        }
        EventCollector.sendEvents();
        EventCollector.sendEvents();
        NstatFactory.click("tst", "queue", "d");
        EventCollector.sendEvents(); // the third failure of a, b and c, the first of d
        server = StandInServer.start();
        try {
            EventCollector.sendEvents();
            List<String> sent = new ArrayList<>();
            for (String post : server.posts()) {
                if (post.contains("&a=tst&c=queue&")) {
                    sent.add(post.substring(post.lastIndexOf("&i=") + 3));
                }
            }
            assertEquals(Arrays.asList("d"), sent);
        } finally {
            server.stop();
        }
    }

    /** A session of the app (its installed version) that expires after the given idle time. */
    private static TimeoutSession session(long timeout) {
        return new TimeoutSession(RuntimeEnvironment.getApplication()) {
            @Override
            protected long timeout() {
                return timeout;
            }

            @Override
            protected String appId(Context context) {
                return "androidapp.linecard";
            }

            @Override
            protected int nstatVersion(Context context) {
                return 1;
            }
        };
    }
}
