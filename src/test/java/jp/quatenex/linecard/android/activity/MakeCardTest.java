package jp.quatenex.linecard.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.util.TemplateUtils;
import jp.quatenex.linecard.android.view.VirtualLinearLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The next button renders the card as edited at full size and opens the posting screen
 * with it and the watermark. The device's screen holds the full-size card (411dp x 731dp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class MakeCardTest {

    /** The activity the screen starts (or null when it finishes instead) once its background work is over. */
    static Intent next(Activity screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null
                || screen.isFinishing()));
        return next[0];
    }

    /** Opens the card in the editor, puts a red and blue photo in, writes a text and taps next. */
    static Intent edit(CardMakingActivity card) throws Exception {
        ShadowActivity.IntentForResult pick = PutPhotosTest.choosePhotoSource(card, OpenCardTest.cameraButton(card, 0), 0);
        File photo = PutPhotosTest.jpeg("photo.jpg", 800, 800, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        EditText text = card.findViewById(3);
        AppHost.tap(card, text);
        text.onCreateInputConnection(new EditorInfo()).commitText("Best wishes", 1);
        AppHost.tap(card, card.findViewById(R.id.doneButton));
        shadowOf(card).clearNextStartedActivities();
        AppHost.tap(card, card.findViewById(R.id.next_button));
        return next(card);
    }

    /** From the app's start (with the device's media store), card 1001 made as {@link #edit} does; its posting screen. */
    static PostingActivity makeCard() throws Exception {
        AppHost.mediaStore();
        Intent posting = edit(OpenCardTest.openFromList(0).get());
        AppHost.setTopActivity(posting.getComponent());
        return Robolectric.buildActivity(PostingActivity.class, posting).setup().get();
    }

    /** Checks the card 1001 as {@link #edit} made it, drawn at full size (356dp x 534.67dp). */
    static void assertEditedCard(Bitmap card) {
        assertEquals(356, card.getWidth());
        assertEquals(534, card.getHeight());
        assertEquals(Color.RED, card.getPixel(100, 180)); // the photo's halves (200dp square at 26.67dp, 30dp)
        assertEquals(Color.BLUE, card.getPixel(260, 180));
        int textPixels = 0; // the text (60dp high at 250dp), drawn only when the user wrote it
        for (int y = 352; y < 436; y++) {
            for (int x = 28; x < 328; x++) {
                textPixels += card.getPixel(x, y) == card.getPixel(5, 5) ? 0 : 1;
            }
        }
        assertTrue(textPixels > 500);
    }

    @Test
    public void nextRendersTheEditedCardAtFullSizeAndPostingShowsItWithTheWatermark() throws Exception {
        PostingActivity posting = makeCard();

        Bitmap card = BitmapFactory.decodeFile(new File(posting.getFilesDir(),
                posting.getIntent().getStringExtra(PostingActivity.INTERNAL_TEMP_IMAGE_FILE_NAME)).getPath());
        assertEditedCard(card);
        assertEquals("1001", posting.getIntent().getStringExtra(PostingActivity.CARD_ID));
        ImageView shown = posting.findViewById(R.id.finalImage);
        assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(card));
        ViewGroup layout = posting.findViewById(R.id.finalImageLayout);
        TextView watermark = (TextView) layout.getChildAt(1);
        assertEquals(Color.WHITE, watermark.getCurrentTextColor());
        assertEquals(TemplateUtils.convertDpToPx(posting, "200dp"), watermark.getLeft());
        assertEquals(TemplateUtils.convertDpToPx(posting, "360dp"), watermark.getTop());
        assertTrue(watermark.getRight() < layout.getWidth() && watermark.getBottom() < layout.getHeight());
        assertNotEquals(0, watermark.getText().length());
    }

    @Test
    public void aCardImageThatCannotBeWrittenIsReportedAndNotPosted() throws Exception {
        CardMakingActivity card = OpenCardTest.openFromList(0).get();
        new File(card.getFilesDir(), "temp_posting_image.png").mkdirs(); // no file can be written there
        AppHost.tap(card, card.findViewById(R.id.next_button));
        assertTrue(AppHost.runUntil(() -> card.getString(R.string.noSpace).equals(ShareCardTest.alert())));
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    @Test
    public void theDrawnLayoutMeasuresItsChildrenAtTheForcedSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualLinearLayout layout = (VirtualLinearLayout) LayoutInflater.from(activity)
                .inflate(R.layout.layout_virtual_linear_layout, null);
        View child = new View(activity);
        layout.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.forceLayout(0, 0, 300, 200);
        assertEquals(300, child.getWidth());
        assertEquals(200, child.getHeight());
    }
}
