package jp.quatenex.linecard.android.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.adapter.TemplateListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Previews missing or of an older version are downloaded, cached and shown; the grid tells
 * which previews it has and which items it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewImagesTest {

    @ClassRule
    public static final AppHost.Served SERVED = new AppHost.Served();

    @Test
    public void newAndUpdatedPreviewsAreDownloadedCachedAndShown() throws Exception {
        SERVED.server.setRate(300); // a slow network, so the placeholder shows while a preview loads
        TemplateListActivity activity = AppHost.launch(AppHost.launcherIntent());
        GridView grid = activity.findViewById(R.id.templatePreviewGridView);
        assertTrue(AppHost.runUntil(() -> grid.getCount() == 8 && AppHost.listUpdateOver() && grid.getChildCount() > 3));
        ImageView newPreview = grid.getChildAt(2).findViewById(R.id.templatePreview); // 1003, not bundled
        ImageView updatedPreview = grid.getChildAt(3).findViewById(R.id.templatePreview); // 2001, version 2
        assertEquals(0xFFBDBDBD, centre(newPreview.getDrawable())); // the placeholder meanwhile
        assertEquals(0xFFBFD9F2, centre(updatedPreview.getDrawable())); // the bundled version 1 meanwhile
        SERVED.server.setRate(0);

        assertTrue(AppHost.runUntil(() -> centre(newPreview.getDrawable()) == 0xFFFFD1DC
                && centre(updatedPreview.getDrawable()) == 0xFF7FB3E6));
        File cache = CardApplication.getInstance().getExternalCacheDir();
        assertTrue(new File(cache, "en/img/1003.png").isFile());
        assertTrue(new File(cache, "en/img/2001.png").isFile());
        assertTrue(AppHost.runUntil(() -> new File(cache, "en/img/4002.png").isFile())); // the last one

        TemplateListAdapter adapter = (TemplateListAdapter) grid.getAdapter();
        assertTrue(adapter.isPreviewAvailable(2)); // 1003's preview, though not its package
        AppHost.tap(activity, grid.getChildAt(2)); // fetching 1003's package redraws the rows
        assertTrue(AppHost.runUntil(() -> !adapter.getItem(2).isDownloadInProgress()));
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertTrue(adapter.isDisplaying(adapter.getItem(grid.getFirstVisiblePosition() + i)));
        }
    }

    /** The colour in the middle of a bitmap drawable, 0 for any other drawable. */
    private static int centre(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
