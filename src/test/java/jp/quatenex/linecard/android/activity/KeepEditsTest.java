/*
 * Checks that the editor keeps edits when it is recreated. Template 1002 is opened, text 4 is
 * typed and recoloured, and the photo source chooser is opened for the second picture. The
 * activity is then recreated before the picked photo's result arrives. The result, delivered to
 * the new instance, fills only picture 3. Both texts keep their content and colour, and back asks
 * with a dialog whose positive button finishes the editor.
 */
package jp.quatenex.linecard.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.view.PictureView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edits survive the editor being recreated, and leaving with unsaved edits asks first. */
@RunWith(RobolectricTestRunner.class)
public class KeepEditsTest {

    @Test
    public void recreatedEditorKeepsTextsAndTakesThePhotoPickedMeanwhileThenBackAsks() throws Exception {
        ActivityController<CardMakingActivity> editor = OpenCardTest.openFromList(1); // 1002: two pictures, two texts
        CardMakingActivity card = editor.get();
        EditText text = card.findViewById(4);
        AppHost.tap(card, text);
        text.onCreateInputConnection(new EditorInfo()).commitText("See you soon", 1);
        AppHost.tap(card, card.findViewById(R.id.colourButtonLayout));
        AppHost.tap(card, ((ViewGroup) card.findViewById(R.id.colourItemGallery)).getChildAt(4));
        AppHost.tap(card, card.findViewById(R.id.doneButton));
        // The request code kept here is the one the recreated activity later receives the photo
        // result with.
        ShadowActivity.IntentForResult pick = PutPhotosTest.choosePhotoSource(card, OpenCardTest.cameraButton(card, 1), 0);

        // The editor is recreated behind the gallery, and the photo comes back to the new one.
        editor.recreate();
        CardMakingActivity recreated = editor.get();
        Uri photo = Uri.fromFile(PutPhotosTest.jpeg("photo.jpg", 400, 300, ExifInterface.ORIENTATION_NORMAL));
        // The result goes to the recreated instance, since the old one no longer exists when the
        // picker returns.
        shadowOf(recreated).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
        PictureView second = recreated.findViewById(3);
        // The photo loads in the background, so the test waits until the picture is set and the
        // view has left its sample state.
        assertTrue(AppHost.runUntil(() -> second.getPicture() != null && !second.isSampleState()));
        // A 400-pixel width shows the 400x300 photo itself was taken.
        assertEquals(400, second.getPicture().getWidth());
        // The first picture, never picked, still shows its sample.
        assertTrue(((PictureView) recreated.findViewById(2)).isSampleState());
        TextView kept = recreated.findViewById(4);
        assertEquals("See you soon", kept.getText().toString());
        assertEquals(0xFFF5E455, kept.getCurrentTextColor());
        // The untouched text 5 keeps "from me".
        assertEquals("from me", ((TextView) recreated.findViewById(5)).getText().toString());

        recreated.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(recreated.getString(R.string.make_card_didnt_save_works),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // With unsaved edits, back only shows the dialog, and the editor stays open until it is
        // answered.
        assertFalse(recreated.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is posted, so the main looper is idled before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(recreated.isFinishing());
    }
}
