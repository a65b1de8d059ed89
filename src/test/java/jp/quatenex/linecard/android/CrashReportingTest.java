/*
 * Checks that once the app has started, an exception thrown on another thread is logged under the
 * c-core tag and still reaches the handler that was the default before the app set up its own.
 */
package jp.quatenex.linecard.android;

import android.util.Log;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start sets up the crash reporter, which reports an uncaught exception and hands it on. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    private static final List<Throwable> handedOn = new CopyOnWriteArrayList<>();
    private static Thread.UncaughtExceptionHandler before;

    /** The platform's handler, there before the app starts (each test's app starts after this). */
    @BeforeClass
    public static void platformHandler() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Records what is handed on instead of letting the platform's handler act, so the test can
        // check it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    }

    @AfterClass
    public static void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void anUncaughtExceptionIsReportedAndHandedOn() throws Exception {
        IllegalStateException crash = new IllegalStateException("crash");
        Thread thread = new Thread(() -> {
            throw crash;
        }, "worker");
        thread.start();
        // join returns only after the thread has ended, and with it the uncaught-exception
        // handling on that thread.
        thread.join();

        assertEquals(Collections.singletonList(crash), handedOn);
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("c-core")) {
            // The report must be an error entry that carries the same throwable and names both the
            // thread and the release phase.
            reported |= item.type == Log.ERROR && item.throwable == crash
                    && item.msg.contains("\"worker\"") && item.msg.contains("phase = RELEASE");
        }
        assertTrue(reported);
    }
}
