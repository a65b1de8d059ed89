package jp.quatenex.linecard.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.quatenex.linecard.android.resources.TemplatePopulateTask;
import jp.quatenex.linecard.stub.StandInServer;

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
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException, InterruptedException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        setTopActivity(intent.getComponent());
        runUntil(AppHost::listUpdateOver); // an earlier run's list update would refuse this one's
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What ActivityManager's running tasks report as the top of this app's task. */
    public static void setTopActivity(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The stand-in server of a test class (a class rule): started before its tests, stopped after them. */
    public static final class Served extends ExternalResource {
        public StandInServer server;

        @Override
        protected void before() throws IOException {
            server = StandInServer.start();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds or thirty seconds pass; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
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

    /**
     * A finger tap on the middle of the view, delivered to the activity's window as a touch screen
     * does, on the frame the device has drawn (views that place their children while drawing have
     * done so); then the activity reports the focus the tap left (Robolectric keeps that apart).
     */
    public static void tap(Activity activity, View view) {
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // a list clicks after showing the pressed row
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
    }

    /** Gives the device its media store (see {@link MediaStoreProvider}). */
    public static void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's media store, as far as handing a file to the camera goes: the platform has a
     * file:// output URI scanned, and a scanned file gets a content URI that opens that file.
     */
    public static final class MediaStoreProvider extends ContentProvider {
        private final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) {
                files.add(new File(arg));
                out.putParcelable(Intent.EXTRA_STREAM,
                        ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size() - 1));
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
