/*
 * Checks the list screen's quit gesture once the grid has items and the list update has ended. A
 * first back press shows the touch-again toast and keeps the activity; a second press finishes it.
 */
package jp.quatenex.linecard.android.activity;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Back twice on the list quits, with a toast after the first press. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {

    @Test
    public void firstBackToastsSecondQuits() throws Exception {
        TemplateListActivity list = AppHost.launch(AppHost.launcherIntent());
        GridView grid = list.findViewById(R.id.templatePreviewGridView);
        assertTrue(AppHost.runUntil(() -> grid.getCount() > 0 && AppHost.listUpdateOver()));

        list.onBackPressed();
        assertEquals(list.getString(R.string.dialog_message_touch_back_again_to_quit), ShadowToast.getTextOfLatestToast());
        // The first press only warns, so isFinishing stays false until the second.
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }
}
