/*
 * Drives the app under Robolectric from the template list into the card editor. openFromList waits
 * for a ready list, taps a grid cell and starts the editor from the intent that tap produced, then
 * waits for the card or a dialog. PutPhotosTest reuses both openFromList and cameraButton. One
 * test checks a bundled card's views; the other checks a package file that cannot be read.
 */
package jp.quatenex.linecard.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.util.FontLoader;
import jp.quatenex.linecard.android.view.PictureView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A template tapped in the list opens in the editor as its package describes. */
@RunWith(RobolectricTestRunner.class)
public class OpenCardTest {

    /**
     * Starts the app, taps the bundled template at the grid position once the first-run setup has
     * stored the package versions, and follows the tap into the editor until the card (or a
     * dialog) shows.
     */
    static ActivityController<CardMakingActivity> openFromList(int position) throws Exception {
        TemplateListActivity list = AppHost.launch(AppHost.launcherIntent());
        GridView grid = list.findViewById(R.id.templatePreviewGridView);
        // Tapping needs three things at once: a laid-out child at position, the run-once flag set
        // in the "etagCache" preferences, and the end of the list update.
        assertTrue(AppHost.runUntil(() -> grid.getChildCount() > position && list.getSharedPreferences("etagCache",
                Context.MODE_PRIVATE).getBoolean(TemplateListActivity.KEY_STRING_RUN_ONCE, false) && AppHost.listUpdateOver()));
        AppHost.tap(list, grid.getChildAt(position));
        // The tap only records the intent. The test starts the editor from it, after telling
        // AppHost which activity is now on top.
        Intent next = shadowOf(list).getNextStartedActivity();
        AppHost.setTopActivity(next.getComponent());
        ActivityController<CardMakingActivity> editor = Robolectric.buildActivity(CardMakingActivity.class, next).setup();
        ViewGroup wrapper = editor.get().findViewById(R.id.card_wrapper);
        // The wait ends when the card wrapper has a child or the latest dialog is not a progress
        // dialog, such as an error alert. A null latest dialog also ends it, since null is no
        // ProgressDialog.
        assertTrue(AppHost.runUntil(() -> wrapper.getChildCount() > 0
                || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        return editor;
    }

    /** The camera button the editor puts over its changeable picture of the given index. */
    static Button cameraButton(CardMakingActivity card, int index) {
        ViewGroup root = card.findViewById(1);
        for (int i = 0; i < root.getChildCount(); i++) {
            // index drops only on Buttons, because && skips the right side otherwise. So with
            // Buttons at children 3 and 5, index 1 returns child 5.
            if (root.getChildAt(i) instanceof Button && index-- == 0) {
                return (Button) root.getChildAt(i);
            }
        }
        throw new AssertionError("no camera button " + index);
    }

    @Test
    public void bundledCardShowsBackgroundPicturesAndTextsInTheirFont() throws Exception {
        CardMakingActivity card = openFromList(2).get(); // 2001: a stamp, a photo not to be sent, a text

        View root = card.findViewById(1);
        assertNotNull(((BitmapDrawable) root.getBackground()).getBitmap());
        // The expected width is a dp value scaled by the density and rounded, with one pixel of
        // slack.
        assertEquals(Math.round(253.33f * card.getResources().getDisplayMetrics().density), root.getWidth(), 1);
        PictureView stamp = card.findViewById(2);
        PictureView photo = card.findViewById(3);
        assertNotNull(stamp.getPicture());
        assertFalse(stamp.getEnableDim());
        assertTrue(photo.isSampleState());
        assertTrue(photo.getEnableDim());
        assertEquals(View.VISIBLE, cameraButton(card, 0).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.filter_btn).getVisibility());
        assertFalse(card.findViewById(R.id.filter_btn).isEnabled());

        TextView text = card.findViewById(4);
        assertEquals("Happy holidays", text.getText().toString());
        assertEquals(Color.parseColor("#0B3C6B"), text.getCurrentTextColor());
        // assertSame needs the very Typeface instance the loader returns, not an equal one.
        assertSame(FontLoader.loadFont(card, FontLoader.FontType.NANUM_GOTHIC), text.getTypeface());
        // Without this check, a loader and a text both left on the default face would pass the
        // identity check.
        assertNotSame(Typeface.DEFAULT, text.getTypeface());
        assertEquals(1f, text.getShadowRadius(), 0);
    }

    /**
     * A file that is not a zip is put where template 1001's cached package lives, before position
     * 0, that template, is opened.
     */
    @Test
    public void corruptedPackageShowsTheDialogThatDeletesIt() throws Exception {
        File zip = new File(CardApplication.getInstance().getExternalCacheDir(),
                ResourceConstants.RESOURCE_PATH_CARD.getPath() + "1001.zip");
        zip.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write("not a zip".getBytes());
        }
        CardMakingActivity card = openFromList(0).get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(card.getString(R.string.err_msg_corrupted_template_preview),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(zip.exists());
        // -1 is only the fallback for a missing key, so reading 0 shows the stored version was
        // written as 0.
        assertEquals(0, card.getSharedPreferences("cpkgCache", Context.MODE_PRIVATE).getInt("greetings.1001", -1));
        assertTrue(card.isFinishing());
    }
}
