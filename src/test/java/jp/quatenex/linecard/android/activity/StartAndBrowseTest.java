/*
 * Launches the app and checks the template list. It expects five bundled templates with bitmap
 * previews, four category rows, the all-cards title shown, the run-once flag stored and a badge
 * count broadcast. A second test puts external storage under a plain file and expects the alert
 * that no external cache is available.
 */
package jp.quatenex.linecard.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher shows the grid of all bundled templates with their previews. */
@RunWith(RobolectricTestRunner.class)
public class StartAndBrowseTest {

    @Test
    public void launcherShowsAllBundledTemplatesWithPreviews() throws Exception {
        TemplateListActivity activity = AppHost.launch(AppHost.launcherIntent());
        GridView grid = activity.findViewById(R.id.templatePreviewGridView);
        // Waits for all five items, at least one laid-out cell and the end of the list update
        // before checking.
        assertTrue(AppHost.runUntil(() -> grid.getCount() == 5 && grid.getChildCount() > 0 && AppHost.listUpdateOver()));

        ListView categories = activity.findViewById(R.id.categoryListView);
        assertEquals(4, categories.getCount()); // "all" and the three bundled categories
        assertEquals(View.VISIBLE, activity.findViewById(R.id.templateListScreentAllCardTitle).getVisibility());
        ImageView preview = grid.getChildAt(0).findViewById(R.id.templatePreview);
        assertTrue(preview.getDrawable() instanceof BitmapDrawable);
        // This is the same run-once flag in the "etagCache" preferences that openFromList waits on
        // before tapping.
        assertTrue(activity.getSharedPreferences("etagCache", Context.MODE_PRIVATE)
                .getBoolean(TemplateListActivity.KEY_STRING_RUN_ONCE, false));
        boolean badgeSent = false;
        // Scans every broadcast the application sent for the badge count action; any one match is
        // enough.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            badgeSent |= "android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction());
        }
        assertTrue(badgeSent);
    }

    @Test
    public void warnsWhenExternalStorageCannotHoldTheCache() throws Exception {
        Intent launcher = AppHost.launcherIntent();
        // External storage under a plain file: the cache folder cannot be made.
        File file = File.createTempFile("storage", null);
        ShadowEnvironment.setExternalStorageDirectory(file.toPath().resolve("sdcard"));
        // No wait follows the launch, so the alert must already be shown by then.
        AppHost.launch(launcher);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_msg_info_no_external_cache),
                message.getText().toString());
    }
}
