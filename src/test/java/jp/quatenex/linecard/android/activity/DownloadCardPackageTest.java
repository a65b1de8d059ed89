/*
 * Tests downloading a card package from the template grid in three rounds that share one grid and
 * one server field. First, a slowed download shows a progress bar and is cancelled. Next, a tap
 * after the server has stopped ends in the error toast. Last, a newly started server lets the
 * package be cached, after which another tap opens the editor with that template. The throttle is
 * reset and the server replaced between rounds, so the order of the rounds matters.
 */
package jp.quatenex.linecard.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.stub.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tap downloads a missing card package with a progress bar; the next tap opens the editor. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCardPackageTest {

    @ClassRule
    public static final AppHost.Served SERVED = new AppHost.Served();

    @Test
    public void tapDownloadsWithProgressCancelsFailsAndThenOpensTheEditor() throws Exception {
        TemplateListActivity activity = AppHost.launch(AppHost.launcherIntent());
        GridView grid = activity.findViewById(R.id.templatePreviewGridView);
        // More than six children must be laid out, because position 6 is later tapped through
        // getChildAt.
        assertTrue(AppHost.runUntil(() -> grid.getCount() == 8 && AppHost.listUpdateOver() && grid.getChildCount() > 6));

        // 1003 (not bundled) on a slow network: the progress bar shows; cancel takes it away.
        SERVED.server.setRate(200);
        // Position 2 holds 1003, whose package is not bundled, so the tap starts a download.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        View layer = grid.getChildAt(2).findViewById(R.id.previewDownloadProgressLayer);
        ProgressBar bar = layer.findViewById(R.id.downloadProgressBar);
        assertTrue(AppHost.runUntil(() -> layer.isShown() && bar.getProgress() > 0));
        layer.findViewById(R.id.downloadCancelImageView).performClick();
        assertTrue(AppHost.runUntil(() -> !layer.isShown()));
        // Cancel must also clear the model's in-progress flag, not only hide the layer.
        assertFalse(((TemplatePreviewModel) grid.getItemAtPosition(2)).isDownloadInProgress());
        SERVED.server.setRate(0);
        // Once the throttle is lifted, the server's request log is expected to show the cancelled
        // package's GET completing with status 200.
        assertTrue(AppHost.runUntil(() -> SERVED.server.requests().contains("GET /linecard-static/1/resources/en/card/1003.zip?v=1 200")));

        // 4001 with the server gone: the failure's toast.
        SERVED.server.stop();
        // The model is taken before the tap so that the same object can be polled for the end of
        // the download.
        TemplatePreviewModel item = (TemplatePreviewModel) grid.getItemAtPosition(6);
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        assertTrue(AppHost.runUntil(() -> !item.isDownloadInProgress()));
        assertEquals(activity.getString(R.string.err_msg_error_downloading), ShadowToast.getTextOfLatestToast());

        // Again with the server back: the package is cached, and the next tap opens the editor.
        SERVED.server = StandInServer.start();
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        // Packages are cached in the external cache dir under language and card path, so 4001
        // lands at en/card/4001.zip.
        File cached = new File(CardApplication.getInstance().getExternalCacheDir(), "en/card/4001.zip");
        assertTrue(AppHost.runUntil(() -> cached.isFile() && !item.isDownloadInProgress()));
        ShadowActivity shadow = shadowOf(activity);
        // Drains every activity started so far, so the editor intent below is the only one read.
        while (shadow.getNextStartedActivity() != null) {
            // drops what the start opened (the notice)
        }
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(CardMakingActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("4001", editor.<TemplatePreviewModel>getParcelableExtra("templatePreviewModel").getId());
        // The second tap starts exactly one activity.
        assertNull(shadow.getNextStartedActivity());
    }
}
