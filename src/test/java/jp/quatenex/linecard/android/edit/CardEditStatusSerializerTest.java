/*
 * Round-trips the editor's state through CardEditStatusSerializer: picture views and edit texts
 * become byte arrays, then are read back into new views matched by list position. The first test
 * puts an empty view first in each list. That shows an empty entry leaves its target as it was,
 * while the next entry still lands in the right view. The second test checks two things: a picture
 * restored into a laid-out view is scaled to cover it, and an adjustment set before any picture
 * does not remain.
 */
package jp.quatenex.linecard.android.edit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.quatenex.linecard.android.view.BackButtonHandlableEditText;
import jp.quatenex.linecard.android.view.PictureView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Saving the editor's pictures and texts into bytes and reading them back into a fresh card. */
@RunWith(RobolectricTestRunner.class)
public class CardEditStatusSerializerTest {

    @Test
    public void picturesAndTextsComeBackInOrderAndEmptyOnesLeaveTheirTarget() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PictureView photo = new PictureView(activity);
        photo.setPicture(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), false);
        photo.setAdjustment(new PictureAdjustment(5, 6, 2, 45));
        BackButtonHandlableEditText text = new BackButtonHandlableEditText(activity);
        text.setText("Hello");
        text.setTextColor(0xFF123456);
        text.setTextSize(21);
        BackButtonHandlableEditText emptied = new BackButtonHandlableEditText(activity);

        // The empty view comes first, so the photo must be restored into the view at index 1.
        byte[] pictures = CardEditStatusSerializer.serialisePictureViews(Arrays.asList(new PictureView(activity), photo));
        byte[] texts = CardEditStatusSerializer.serialiseEditTexts(Arrays.asList(emptied, text));

        PictureView blank = new PictureView(activity);
        PictureView restoredPhoto = new PictureView(activity);
        CardEditStatusSerializer.deSerialisePictureViews(pictures, Arrays.asList(blank, restoredPhoto));
        // The blank target keeps no picture and stays in sample state, like a new PictureView.
        assertNull(blank.getPicture());
        assertTrue(blank.isSampleState());
        assertEquals(40, restoredPhoto.getPicture().getWidth());
        assertFalse(restoredPhoto.isSampleState());
        // Rotation and scale survive the round trip; the shift is not checked.
        assertEquals(45, restoredPhoto.getAdjustment().rotationInDegree, 0);
        assertEquals(2, restoredPhoto.getAdjustment().scale, 0);

        BackButtonHandlableEditText keepsOwn = new BackButtonHandlableEditText(activity);
        keepsOwn.setText("Default");
        BackButtonHandlableEditText restoredText = new BackButtonHandlableEditText(activity);
        CardEditStatusSerializer.deserialiseEditTexts(texts, Arrays.asList(keepsOwn, restoredText));
        // The emptied text saved nothing to restore, so its target keeps "Default".
        assertEquals("Default", keepsOwn.getText().toString());
        assertEquals("Hello", restoredText.getText().toString());
        assertEquals(0xFF123456, restoredText.getCurrentTextColor());
        // Compared with the source's getTextSize(), because setTextSize(21) is in sp and the value
        // in pixels depends on screen density.
        assertEquals(text.getTextSize(), restoredText.getTextSize(), 0.01);
    }

    @Test
    public void aPictureLoadedIntoALaidOutViewIsSizedForItAndAnEarlyAdjustmentLeavesTheIdentity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PictureView photo = new PictureView(activity);
        photo.setPicture(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), false);
        byte[] pictures = CardEditStatusSerializer.serialisePictureViews(Arrays.asList(photo));

        PictureView shown = new PictureView(activity);
        // Set while the view has no picture; the scale of 2 and the multiplication by 2 below must
        // leave no trace.
        shown.setAdjustment(new PictureAdjustment(5, 6, 2, 45)); // before it has a picture
        shown.multipleAdjustment(2, 2, 2);
        // ADJUST_NOTHING is the identity: no shift, scale 1, no turn.
        assertEquals(new PictureAdjustment(0, 0, 1, 0).toString(), PictureAdjustment.ADJUST_NOTHING.toString());
        shown.layout(0, 0, 100, 100);
        CardEditStatusSerializer.deSerialisePictureViews(pictures, Arrays.asList(shown));
        RectF target = new RectF();
        shown.getDrawingTargetRect(target);
        // Covering 100x100 takes a scale of max(100/40, 100/30) = 3.33. That gives a width of 40 ×
        // 3.33 = 133.3 and a height of 30 × 3.33 = 100, with no factor of 2 left over.
        assertEquals(133.3, target.width(), 0.1); // 40x30 covering 100x100
        assertEquals(100, target.height(), 0);
    }
}
