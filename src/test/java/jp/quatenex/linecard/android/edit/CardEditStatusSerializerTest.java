package jp.quatenex.linecard.android.edit;

import android.app.Activity;
import android.graphics.Bitmap;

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

        byte[] pictures = CardEditStatusSerializer.serialisePictureViews(Arrays.asList(new PictureView(activity), photo));
        byte[] texts = CardEditStatusSerializer.serialiseEditTexts(Arrays.asList(emptied, text));

        PictureView blank = new PictureView(activity);
        PictureView restoredPhoto = new PictureView(activity);
        CardEditStatusSerializer.deSerialisePictureViews(pictures, Arrays.asList(blank, restoredPhoto));
        assertNull(blank.getPicture());
        assertTrue(blank.isSampleState());
        assertEquals(40, restoredPhoto.getPicture().getWidth());
        assertFalse(restoredPhoto.isSampleState());
        assertEquals(45, restoredPhoto.getAdjustment().rotationInDegree, 0);
        assertEquals(2, restoredPhoto.getAdjustment().scale, 0);

        BackButtonHandlableEditText keepsOwn = new BackButtonHandlableEditText(activity);
        keepsOwn.setText("Default");
        BackButtonHandlableEditText restoredText = new BackButtonHandlableEditText(activity);
        CardEditStatusSerializer.deserialiseEditTexts(texts, Arrays.asList(keepsOwn, restoredText));
        assertEquals("Default", keepsOwn.getText().toString());
        assertEquals("Hello", restoredText.getText().toString());
        assertEquals(0xFF123456, restoredText.getCurrentTextColor());
        assertEquals(text.getTextSize(), restoredText.getTextSize(), 0.01);
    }
}
