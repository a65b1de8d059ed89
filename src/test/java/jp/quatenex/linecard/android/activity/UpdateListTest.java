/*
 * Launches the template list activity against the server started by the class rule and waits until
 * the first list update has settled. It then checks which of the eight listed templates carry the
 * newly-arrived flag, and that the flag drives the grid cells' indicators, the title badge and the
 * category badges. Next it presses the refresh button. Both list files must then come back 304,
 * and the cached template list must stay byte for byte as the first fetch wrote it.
 */
package jp.quatenex.linecard.android.activity;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first start and the refresh button update the template list from the server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateListTest {

    /**
     * A class rule, so the server is up before the activity launches, and served() can read the
     * server's request log.
     */
    @ClassRule
    public static final AppHost.Served SERVED = new AppHost.Served();

    @Test
    public void firstStartAndRefreshFetchTheListsAndMarkNewTemplates() throws Exception {
        TemplateListActivity activity = AppHost.launch(AppHost.launcherIntent());
        GridView grid = activity.findViewById(R.id.templatePreviewGridView);
        ListView categories = activity.findViewById(R.id.categoryListView);
        // Waits for four things: all eight items, the end of the list update, at least three grid
        // cells for getChildAt(2), and five category rows for the badge positions read below.
        assertTrue(AppHost.runUntil(() -> grid.getCount() == 8 && AppHost.listUpdateOver()
                && grid.getChildCount() > 2 && categories.getChildCount() == 5));

        // 1003 and the new category's 4001 and 4002 (on this SIM; 4003 is not) are new; 2001's new
        // version is not.
        List<String> ids = new ArrayList<>();
        List<String> newIds = new ArrayList<>();
        // Walks the adapter's items by position rather than the visible children, so items
        // scrolled off screen are counted as well.
        for (int i = 0; i < grid.getCount(); i++) {
            TemplatePreviewModel item = (TemplatePreviewModel) grid.getItemAtPosition(i);
            ids.add(item.getId());
            if (item.isNewlyArrived()) {
                newIds.add(item.getId());
            }
        }
        assertEquals(Arrays.asList("1001", "1002", "1003", "2001", "2002", "3001", "4001", "4002"), ids);
        assertEquals(Arrays.asList("1003", "4001", "4002"), newIds);
        // Cell 1 holds 1002, which is not new, and cell 2 holds 1003, which is new, so the
        // indicator's visibility follows the flag.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.newlyArrivedIndicator).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.newlyArrivedIndicator).getVisibility());
        TextView titleBadge = activity.findViewById(R.id.templateListAllItemNewBadge);
        // The title badge shows how many templates are new: the three collected in newIds.
        assertEquals("3", titleBadge.getText().toString());
        assertEquals(View.VISIBLE, titleBadge.getVisibility());
        assertEquals("1", badge(categories, 1)); // greetings
        // A category with no new template hides its badge, which badge() reports as "".
        assertEquals("", badge(categories, 2)); // seasons
        assertEquals("2", badge(categories, 4)); // birthday
        // Only requests for the font exclusion file that were answered 200 are counted here.
        assertTrue(AppHost.runUntil(() -> served("fontexclusion.nhn", 200) >= 1));

        // The cache path repeats the server path after "resources/", so the bytes from the first
        // fetch can be compared after the refresh.
        File cachedList = new File(CardApplication.getInstance().getExternalCacheDir(), "en/json/2/card-templates.nhn");
        byte[] fetched = Files.readAllBytes(cachedList.toPath());
        activity.findViewById(R.id.forceRefreshButton).performClick();
        // isShown() waits until the grid is visible again after the refresh.
        assertTrue(AppHost.runUntil(() -> AppHost.listUpdateOver() && grid.isShown()));
        // Exactly one 304 for each list file means the refresh asked for both files and the server
        // reported them unchanged.
        assertEquals(1, served("card-categories.nhn", 304));
        assertEquals(1, served("card-templates.nhn", 304));
        assertArrayEquals(fetched, Files.readAllBytes(cachedList.toPath())); // kept on 304
        // An unchanged count and badge after the 304 replies show that the list kept its items and
        // their new marks.
        assertEquals(8, grid.getCount());
        assertEquals("3", titleBadge.getText().toString());
    }

    /** The text of a category row's new badge, "" while it is hidden. */
    private static String badge(ListView categories, int position) {
        TextView badge = categories.getChildAt(position).findViewById(R.id.categoryItemNewBadge);
        // A hidden badge gives "" whatever text it still holds, so stale text on an invisible
        // badge is never reported.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** How many requests for the content file were answered with the status. */
    private static long served(String file, int status) {
        // matches() needs the whole log entry to fit, for example "GET
        // /linecard-static/1/resources/en/json/2/card-templates.nhn?v=1 304". The \S* lets a query
        // string follow the file name, and the status must be the last word.
        return SERVED.server.requests().stream()
                .filter(r -> r.matches("GET /linecard-static/1/resources/en/json/2/" + file + "\\S* " + status))
                .count();
    }
}
