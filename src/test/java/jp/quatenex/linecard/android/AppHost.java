package jp.quatenex.linecard.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import jp.quatenex.linecard.android.resources.TemplatePopulateTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run (what a device and its launcher do): mounted external storage, the SIM
 * operator, the running-task list, the launcher intent, and letting the main looper and background
 * tasks run.
 */
public final class AppHost {

    /**
     * The SIM operator (MCC 440, MNC 10) the device reports. The app reads it once per process, at
     * its first template list parse, so every run sets the same one.
     */
    public static final String SIM_OPERATOR = "44010";

    private AppHost() {
    }

    /** The launcher intent the manifest declares, with external storage mounted and a SIM. */
    public static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(SIM_OPERATOR);
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the activity the intent names (created, started, resumed) and puts it on top. */
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        setTopActivity(intent.getComponent());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What ActivityManager's running tasks report as the top of this app's task. */
    public static void setTopActivity(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Runs the main looper until the condition holds or ten seconds pass; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Whether no template list update runs (one started by the list screen has ended). */
    public static boolean listUpdateOver() {
        return TemplatePopulateTask.getInstance().getStatus() != AsyncTask.Status.RUNNING;
    }
}
