/*
 * Application subclass that keeps itself in a static field for getInstance and runs process-wide
 * setup in onCreate: it starts a font info request, loads the app config, sets up error reporting
 * and stats with the configured phase, then logs device and memory details through Logger.d. It
 * also provides an external cache directory at Android/data/<package> under the storage root,
 * creating the directory and a .nomedia marker when they are absent, plus a temp subdirectory
 * inside it. Both directory methods read the static instance, so onCreate must have run before
 * they are called.
 */
package jp.quatenex.linecard.android;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.AppConfigLoader;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.android.commons.util.ErrorReporter;
import jp.quatenex.linecard.android.async.AsyncTask403;
import jp.quatenex.linecard.android.async.FontInfoRequester;
import jp.quatenex.linecard.android.util.Logger;

public class CardApplication extends Application {
    /**
     * Assigned in onCreate; until then getInstance returns null.
     */
    private static CardApplication instance;

    private static final String PROJECT_ID = "navercard-android";
    private static final String PROJECT_DESCRIPTION = "Ever tried to reverse-engineer this binary? "
            + "There are merely nothing in this app to search which you want to discover!";
    public static final String SHARED_PREF_GENERAL_CACHE = "etagCache";
    public static final String SHARED_PREF_PREVIEW_CACHE = "pvCache";
    public static final String SHARED_PREF_CARD_PACKAGE_CACHE = "cpkgCache";
    public static final String SHARED_PREF_SHOWN_LINE_MULTI_MESSAGE_WARNING = "lineMultiMessageWraning";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FontInfoRequester fontInfoRequester = new FontInfoRequester();
        // Started before the config is loaded, so the request runs alongside the rest of this
        // setup.
        fontInfoRequester.executeOnExecutor(AsyncTask403.THREAD_POOL_EXECUTOR);

        // ErrorReporter.setup is given AppConfig.getPhase(), so the config has to be loaded first.
        AppConfigLoader.initAppConfig();
        AppConfig.setNstatSendable(true);
        ErrorReporter.setup(this, PROJECT_ID, AppConfig.getPhase());
        NstatFactory.init(this, NstatConstant.PAGE_TYPE, NstatConstant.NSTAT_VER);

        Logger.d("Programme is running under " + AppConfig.getPhase() + " phase");

        Runtime runtimeInfo = Runtime.getRuntime();
        Logger.d("Device brand: " + Build.BRAND);
        Logger.d("Device name: " + Build.DEVICE);
        Logger.d("Device identifier: " + Build.ID);
        Logger.d("Device manufacturer: " + Build.MANUFACTURER);
        Logger.d("Device model: " + Build.MODEL);
        Logger.d("Device product: " + Build.PRODUCT);
        Logger.d("Device version release: " + Build.VERSION.RELEASE);
        Logger.d("Device version incremental: " + Build.VERSION.INCREMENTAL);
        Logger.d("Device SDK Version: " + Build.VERSION.SDK_INT);
        Logger.d("Programme total memory: "
                + runtimeInfo.totalMemory()
                + " / VM Max memory: "
                + runtimeInfo.maxMemory());
    }

    public static CardApplication getInstance() {
        return instance;
    }

    @Override
    public File getExternalCacheDir() {
        // Built from the storage root and package name, e.g. root /storage/emulated/0 and this
        // package give /storage/emulated/0/Android/data/jp.quatenex.linecard.android.
        String cacheDirStr = String.format("%s/Android/data/%s",
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                instance.getPackageName());
        File cacheDir = new File(cacheDirStr);
        if (!cacheDir.exists()) {
            // made meanwhile by another thread (the font rule request starts with the app) counts too
            boolean flag = cacheDir.mkdirs() || cacheDir.isDirectory();
            if (flag == false) {
                Logger.w("Unable to create external cache directory");
                // Callers get null when the directory can't be made.
                return null;
            }
        }
        // An empty .nomedia file makes the Android media scanner skip files kept here.
        File nomedia = new File(cacheDirStr, ".nomedia");
        if (!nomedia.exists()) {
            try {
                // createNewFile also returns false when the file appeared after the exists check;
                // that case, like an IO error, is only printed and the directory is still
                // returned.
                boolean flag = new File(cacheDirStr, ".nomedia").createNewFile();
                if(flag == false) {
                    throw new IOException("Unable to create .nomedia file");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return cacheDir;
    }

    public File getExternalTempDir() {
        // A null cache dir becomes a null parent here, which java.io.File treats as no parent,
        // giving the relative path temp.
        File externalTempDir = new File(getExternalCacheDir(), "temp");
        if(!externalTempDir.exists()) {
            externalTempDir.mkdirs();
        }
        File nomedia = new File(externalTempDir, ".nomedia");
        if(!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return externalTempDir;
    }
}
