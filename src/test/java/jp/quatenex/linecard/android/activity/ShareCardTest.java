/*
 * Exercises the posting screen that MakeCardTest.makeCard returns. It covers the Home, Back,
 * chat-app and save-and-share buttons, with the chat app missing, old or current, and with
 * external storage missing or unwritable. press taps a labelled button and waits out any progress
 * dialog, and alert and answer read and dismiss the alert shown. installChatApp adds a package
 * with a version code to the package manager, and chatAppAskedFor runs the missing-app path and
 * returns the package the store link names. The screen qualifiers fix the device at 411 x 731 dp.
 */
package jp.quatenex.linecard.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The posting screen shares the card to the chat app or to other apps, goes home or back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class ShareCardTest {

    /** The file a share sent, checked to lie in external storage. */
    static File sent(Intent share) {
        File file = new File(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        return file;
    }

    /** Taps the button with the label, then lets a save and its media scan end. */
    static void press(Activity activity, String label) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        // found.get(0) takes the first view carrying the label, and throws if none does.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        AppHost.tap(activity, found.get(0));
        // Waits until no progress dialog is showing, so a save and its media scan have ended
        // before the caller checks.
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing())));
    }

    /** The message of the alert now showing, or null. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert was shown or the latest one is dismissed.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets work posted by the click run before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** The device gets the chat app the app names, in the version given. */
    static void installChatApp(Activity activity, String name, int version) {
        PackageInfo chat = new PackageInfo();
        chat.packageName = name;
        // The version code decides between a plain send and the warning the second test expects
        // below version 42.
        chat.versionCode = version;
        shadowOf(activity.getPackageManager()).installPackage(chat);
    }

    /** Shares to the chat app while it is missing and asks for it; returns the package it names. */
    static String chatAppAskedFor(PostingActivity posting) throws InterruptedException {
        press(posting, "Send to chat app");
        assertEquals(posting.getString(R.string.neededLineAppInstall), alert());
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent store = MakeCardTest.next(posting);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link's id query parameter carries the chat app's package name.
        return store.getData().getQueryParameter("id");
    }

    @Test
    public void homeAsksWhileUnsavedChatAppMissingThenInstalledOtherAppsThenHomeAndBack() throws Exception {
        PostingActivity posting = MakeCardTest.makeCard();
        press(posting, "Home");
        assertEquals(posting.getString(R.string.goHomeWhenImageDidNotSaved), alert());
        // The negative answer stays on the screen, so nothing is started.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(posting).getNextStartedActivity());

        String chat = chatAppAskedFor(posting);
        press(posting, "Save and share"); // the card saved for the chat app is shared again
        Intent other = MakeCardTest.next(posting);
        assertEquals(Intent.ACTION_SEND, other.getAction());
        assertEquals("image/png", other.getType());
        // With no component, the send is left to any app that takes image/png.
        assertNull(other.getComponent());
        File saved = sent(other);
        MakeCardTest.assertEditedCard(BitmapFactory.decodeFile(saved.getPath()));

        installChatApp(posting, chat, 42);
        press(posting, "Send to chat app");
        assertNull(alert());
        Intent sent = MakeCardTest.next(posting);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(chat, sent.getComponent().getPackageName());
        // The chat share reuses the file saved before, and the folder holding it still has one
        // file.
        assertEquals(saved, sent(sent));
        assertEquals(1, saved.getParentFile().list().length);

        press(posting, "Home");
        Intent home = MakeCardTest.next(posting);
        assertEquals(TemplateListActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to an existing list activity instead of stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        press(posting, "Back");
        assertTrue(posting.isFinishing());
    }

    /**
     * Version 42 sends without asking. Version 41 shows the multi-send warning once; after it is
     * accepted, later sends go straight through.
     */
    @Test
    public void chatAppBelowVersion42WarnsOnceEver() throws Exception {
        PostingActivity posting = MakeCardTest.makeCard();
        String chat = chatAppAskedFor(posting);
        installChatApp(posting, chat, 42);
        press(posting, "Send to chat app");
        assertNull(alert()); // from 42 on no warning, and none used up

        installChatApp(posting, chat, 41);
        press(posting, "Send to chat app");
        assertEquals(posting.getString(R.string.posting_line_multi_message_alert_message), alert());
        // Clearing the started activities leaves the share started by the positive answer as the
        // next one.
        shadowOf(posting).clearNextStartedActivities();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(chat, MakeCardTest.next(posting).getComponent().getPackageName());

        // The warning does not come back for the same version 41.
        press(posting, "Send to chat app");
        assertNull(alert());
        assertEquals(chat, MakeCardTest.next(posting).getComponent().getPackageName());
    }

    @Test
    public void savesFailWithoutStorageOrWhereNothingCanBeWrittenThenTheCardAsPostedIsSavedAndShared() throws Exception {
        PostingActivity posting = MakeCardTest.makeCard();
        // With storage unmounted, both share buttons toast noSdcard and show the noSpace alert,
        // and the neutral answer closes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        for (String share : new String[] {"Send to chat app", "Save and share"}) {
            // The toasts are reset so each loop pass reads only its own toast.
            ShadowToast.reset();
            press(posting, share);
            ShadowLooper.idleMainLooper();
            assertEquals(posting.getString(R.string.noSdcard), ShadowToast.getTextOfLatestToast());
            assertEquals(posting.getString(R.string.noSpace), alert());
            answer(DialogInterface.BUTTON_NEUTRAL);
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        // With a plain file as the storage directory, no folder can be made in it.
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", null).toPath()); // nothing can be written in it
        press(posting, "Save and share");
        assertEquals(posting.getString(R.string.noSpace), alert());
        answer(DialogInterface.BUTTON_NEUTRAL);
        // The failed save starts no share.
        assertNull(shadowOf(posting).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        press(posting, "Save and share");
        File saved = sent(MakeCardTest.next(posting));
        Bitmap posted = BitmapFactory.decodeFile(saved.getPath()); // the card as posted: with the watermark
        Bitmap card = BitmapFactory.decodeFile(new File(posting.getFilesDir(),
                posting.getIntent().getStringExtra(PostingActivity.INTERNAL_TEMP_IMAGE_FILE_NAME)).getPath());
        // The watermark is child 1 of the final image layout, and its bounds in that layout serve
        // as pixel bounds in the card.
        View mark = ((ViewGroup) posting.findViewById(R.id.finalImageLayout)).getChildAt(1);
        int inMark = 0;
        for (int y = 0; y < card.getHeight(); y++) {
            for (int x = 0; x < card.getWidth(); x++) {
                boolean differs = posted.getPixel(x, y) != card.getPixel(x, y);
                // Every pixel that differs between the posted card and the internal one lies
                // inside the mark, and at least one does.
                assertTrue(!differs || x >= mark.getLeft() && x < mark.getRight() && y >= mark.getTop() && y < mark.getBottom());
                inMark += differs ? 1 : 0;
            }
        }
        assertTrue(inMark > 0);
    }
}
