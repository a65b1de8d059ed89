/*
 * Replaces a card's sample picture with photos and checks the result, and tests ImageUtils.resize
 * on its own. jpeg writes a red-and-blue photo with a chosen EXIF orientation to the DCIM folder.
 * choosePhotoSource taps a view and picks gallery (0) or camera (1) in the dialog, and touch sends
 * one- or two-finger events. pixels snapshots a view so filter and adjustment changes can be
 * compared. The first test feeds a gallery photo, gestures on it, then feeds a camera photo; the
 * second resizes a file and leaves an unreadable one alone.
 */
package jp.quatenex.linecard.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.edit.PictureAdjustment;
import jp.quatenex.linecard.android.util.ImageUtils;
import jp.quatenex.linecard.android.view.PictureView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo from the gallery or the camera replaces a sample picture and is filtered and moved;
 * resizing a photo file.
 */
@RunWith(RobolectricTestRunner.class)
public class PutPhotosTest {

    /** A real JPEG (left half red, right half blue) with the given EXIF orientation. */
    static File jpeg(String name, int width, int height, int orientation) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Canvas canvas = new Canvas(photo);
        // Clipping to the right half makes drawColor paint only there, so the left half stays red.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is written into the saved file afterwards, because compress sets no
        // orientation.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Taps the view, then the dialog's choice; returns the request the editor started. */
    static ShadowActivity.IntentForResult choosePhotoSource(CardMakingActivity card, View tapped, int choice) {
        AppHost.tap(card, tapped);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks that the dialog's first item is the gallery choice before clicking the given
        // choice.
        assertEquals(card.getString(R.string.dialog_message_choose_from_gallery), dialog.getListView().getItemAtPosition(0));
        shadowOf(dialog).clickOnItem(choice);
        return shadowOf(card).getNextStartedActivityForResult();
    }

    static int[] pixels(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the view into a bitmap of its own size gives row-major pixels, at index y *
        // width + x, for whole-image comparison.
        view.draw(new Canvas(shot));
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        return pixels;
    }

    /** One touch screen event on the view; x, y pairs relative to it, one pair a finger. */
    static void touch(Activity activity, View view, int action, float... xy) {
        int[] at = new int[2];
        // dispatchTouchEvent on the activity takes window coordinates, so the view's window offset
        // is added to each pair.
        view.getLocationInWindow(at);
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + xy[2 * i];
            coords[i].y = at[1] + xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // Pointer down and up events name the second finger, index 1: ACTION_POINTER_DOWN, 5,
            // becomes 5 | 256 = 261.
            action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; x and y precision are 1 and the other fields 0.
        // Idling the main looper then runs whatever the view posted.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers.length, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoFromGalleryOrCameraReplacesTheSampleAndIsFilteredMovedScaledAndTurned() throws Exception {
        AppHost.mediaStore();
        CardMakingActivity card = OpenCardTest.openFromList(0).get(); // 1001: one picture with filter 4
        PictureView picture = card.findViewById(2);
        View filter = card.findViewById(R.id.filter_btn);

        ShadowActivity.IntentForResult pick = choosePhotoSource(card, OpenCardTest.cameraButton(card, 0), 0);
        File photo = jpeg("photo.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90);
        // The result carries the file URI as the picked photo, and idling lets the editor load it.
        shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picture.isSampleState());
        assertEquals(600, picture.getPicture().getWidth()); // down-sampled by 2, turned upright
        assertEquals(800, picture.getPicture().getHeight());
        assertTrue(filter.isEnabled());
        assertEquals(View.GONE, OpenCardTest.cameraButton(card, 0).getVisibility());

        // Two taps on the filter button must first change the picture and then bring back exactly
        // the first pixels, so the filter toggles.
        int[] filtered = pixels(picture);
        AppHost.tap(card, filter);
        assertFalse(Arrays.equals(filtered, pixels(picture)));
        AppHost.tap(card, filter);
        assertArrayEquals(filtered, pixels(picture));
        picture.setAdjustment(new PictureAdjustment(10, 0, 1, 0)); // shown moved, no longer as filtered before
        assertFalse(Arrays.equals(filtered, pixels(picture)));
        // Back to the neutral adjustment, so the gestures start from no move, scale 1 and no turn.
        picture.setAdjustment(new PictureAdjustment(0, 0, 1, 0));

        float x = picture.getWidth() / 2f;
        float y = picture.getHeight() / 2f;
        // One finger drags by (30, 20), giving dx 30 and dy 20.
        touch(card, picture, MotionEvent.ACTION_DOWN, x, y);
        touch(card, picture, MotionEvent.ACTION_MOVE, x + 30, y + 20);
        touch(card, picture, MotionEvent.ACTION_UP, x + 30, y + 20);
        // Two fingers 40 apart move to 80 apart about the same middle, which doubles the scale
        // without moving the picture.
        touch(card, picture, MotionEvent.ACTION_DOWN, x - 20, y);
        touch(card, picture, MotionEvent.ACTION_POINTER_DOWN, x - 20, y, x + 20, y);
        touch(card, picture, MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y);
        touch(card, picture, MotionEvent.ACTION_POINTER_UP, x - 40, y, x + 40, y);
        touch(card, picture, MotionEvent.ACTION_UP, x - 40, y);
        // Two fingers in a horizontal line move to a vertical line about the same middle. With y
        // growing down, (80, 0) turning to (0, 80) is 90 degrees clockwise.
        touch(card, picture, MotionEvent.ACTION_DOWN, x - 40, y);
        touch(card, picture, MotionEvent.ACTION_POINTER_DOWN, x - 40, y, x + 40, y);
        touch(card, picture, MotionEvent.ACTION_MOVE, x, y - 40, x, y + 40);
        touch(card, picture, MotionEvent.ACTION_POINTER_UP, x, y - 40, x, y + 40);
        touch(card, picture, MotionEvent.ACTION_UP, x, y - 40);
        PictureAdjustment moved = picture.getAdjustment();
        assertEquals("dx", 30, moved.dx, 0.01);
        assertEquals("dy", 20, moved.dy, 0.01);
        assertEquals("scale", 2, moved.scale, 0.01);
        assertEquals("clockwise degrees", 90, moved.rotationInDegree, 0.01);
        // The neutral adjustment and ADJUST_NOTHING must print alike.
        assertEquals(new PictureAdjustment(0, 0, 1, 0).toString(), PictureAdjustment.ADJUST_NOTHING.toString());

        ShadowActivity.IntentForResult capture = choosePhotoSource(card, picture, 1);
        // The camera request names an output URI. The test writes a 400 x 300 JPEG there as a
        // camera would, and returns a null result intent.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream camera = card.getContentResolver().openOutputStream(output)) {
            camera.write(Files.readAllBytes(jpeg("camera.jpg", 400, 300, ExifInterface.ORIENTATION_NORMAL).toPath()));
        }
        shadowOf(card).receiveResult(capture.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A width of 400 shows no down-sampling or turning, and scale 1 shows the new photo drops
        // the earlier doubling.
        assertEquals(400, picture.getPicture().getWidth());
        assertEquals(1, picture.getAdjustment().scale, 0);
    }

    @Test
    public void aResizedPhotoKeepsItsShapeAndAnUndecodableFileIsLeftAsItIs() throws Exception {
        File photo = jpeg("wide.jpg", 1500, 1000, ExifInterface.ORIENTATION_NORMAL);
        // Bounding 1500 x 1000 by 1024 is expected to give 1024 wide and 1000 * 1024 / 1500 =
        // 682.67, kept as 682.
        ImageUtils.resize(photo, Bitmap.CompressFormat.JPEG, 90, 1024);
        Bitmap resized = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(1024, resized.getWidth());
        assertEquals(682, resized.getHeight());

        File text = new File(photo.getParentFile(), "notes.jpg");
        Files.write(text.toPath(), "not a photo".getBytes(StandardCharsets.UTF_8));
        // A file that does not decode as an image must keep its bytes after resize.
        ImageUtils.resize(text, Bitmap.CompressFormat.JPEG, 90, 100, 100);
        assertEquals("not a photo", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));
    }
}
