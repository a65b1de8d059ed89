/*
 * Three tests of the template list update, each set up through files, preferences or a server
 * before the list screen starts. The first seeds cached lists and arrival times with no update
 * due. It checks that only an arrival younger than two weeks stays marked new and that the older
 * arrival's key is deleted. The second serves one category with no templates and expects the
 * bad-network toast over an empty grid. The third caches categories with keys only and slows the
 * server, then checks that the wait dialog shown on start and again on resume closes once the
 * update brings five categories. A server a test starts itself is stopped after that test.
 */
package jp.quatenex.linecard.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.resources.TemplateListParser;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.stub.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the list update: how long new marks last, an update that leaves the grid empty, and the
 * wait dialog of a list with one category.
 */
@RunWith(RobolectricTestRunner.class)
public class ListUpdateRulesTest {

    /**
     * One day in milliseconds; the L suffix makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set only by tests that start their own server; stays null otherwise, which stopServer
     * checks.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void newMarksLastTwoWeeksAndStaleArrivalsAreForgotten() throws Exception {
        Intent launcher = AppHost.launcherIntent();
        // The server's lists were fetched before; 1003 arrived 15 days ago, 4001 13 days ago.
        File json = new File(CardApplication.getInstance().getExternalCacheDir(), "en/json/2");
        json.mkdirs();
        for (String list : new String[] {"card-categories.nhn", "card-templates.nhn"}) {
            Files.copy(new File(StandInServer.CONTENT, "linecard-static/1/resources/en/json/2/" + list).toPath(),
                    new File(json, list).toPath());
        }
        long now = System.currentTimeMillis();
        SharedPreferences arrivals = prefs("cpkgCache");
        String stale = arrivalKey("greetings", "1003");
        String fresh = arrivalKey("birthday", "4001");
        // 15 days is beyond the two-week window and 13 days is inside it, so exactly one of the
        // two keys should survive.
        arrivals.edit().putLong(stale, now - 15 * DAY).putLong(fresh, now - 13 * DAY).commit();
        // A download recorded just now means no update is due, so the screen works from the cached
        // lists.
        prefs("etagCache").edit().putLong("lastDownload", now).commit(); // no update due

        TemplateListActivity activity = AppHost.launch(launcher);
        GridView grid = activity.findViewById(R.id.templatePreviewGridView);
        assertTrue(AppHost.runUntil(() -> grid.getCount() == 8));
        List<String> newIds = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            TemplatePreviewModel item = (TemplatePreviewModel) grid.getItemAtPosition(i);
            if (item.isNewlyArrived()) {
                newIds.add(item.getId());
            }
        }
        // Only 4001, at 13 days, is still new; 1003, at 15 days, is not.
        assertEquals(Arrays.asList("4001"), newIds);
        // The stale arrival time is also removed from the preferences, while the fresh one stays.
        assertFalse(arrivals.contains(stale));
        assertTrue(arrivals.contains(fresh));
    }

    @Test
    public void anUpdateThatLeavesTheGridEmptyShowsTheBadNetworkToast() throws Exception {
        File json = new File(temp.getRoot(), "linecard-static/1/resources/en/json/2");
        json.mkdirs();
        Files.write(new File(json, "card-categories.nhn").toPath(),
                "{\"keys\": [\"greetings\"], \"displayNames\": [\"Greetings\"]}".getBytes(StandardCharsets.UTF_8));
        // The only category maps to an empty array, so the update leaves the grid with no items.
        Files.write(new File(json, "card-templates.nhn").toPath(), "{\"greetings\": []}".getBytes(StandardCharsets.UTF_8));
        // This server serves the files written under the temporary folder.
        server = StandInServer.start(temp.getRoot());

        TemplateListActivity activity = AppHost.launch(AppHost.launcherIntent());
        GridView grid = activity.findViewById(R.id.templatePreviewGridView);
        // Waits for both the toast and the end of the update, so the grid count read next is
        // final.
        assertTrue(AppHost.runUntil(() -> ShadowToast.shownToastCount() > 0 && AppHost.listUpdateOver()));
        assertEquals(0, grid.getCount());
        assertEquals(activity.getString(R.string.err_msg_error_downloading_bad_net_state),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cachedCategoriesWithoutNamesLeaveOneCategoryWhoseWaitDialogEndsWithTheUpdate() throws Exception {
        Intent launcher = AppHost.launcherIntent();
        File json = new File(CardApplication.getInstance().getExternalCacheDir(), "en/json/2");
        json.mkdirs();
        // The cached categories have keys but no displayNames, and only the all-cards row is
        // listed (count 1).
        Files.write(new File(json, "card-categories.nhn").toPath(), "{\"keys\": [\"greetings\"]}".getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start();
        server.setRate(1); // the list download runs on while the user leaves the screen and comes back
        // Lets any update already under way end before the screen is built.
        AppHost.runUntil(AppHost::listUpdateOver);
        AppHost.setTopActivity(launcher.getComponent());
        ActivityController<TemplateListActivity> screen = Robolectric.buildActivity(TemplateListActivity.class, launcher).setup();
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ListView categories = screen.get().findViewById(R.id.categoryListView);
        assertEquals(1, categories.getCount()); // all cards

        // Pausing and resuming while the slowed update still runs shows the wait dialog a second
        // time, so two dialogs are shown in all.
        screen.pause().resume();
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getShownDialogs().size() == 2));
        server.setRate(0);
        // After the throttle is lifted, the update ends with five categories and none of the shown
        // dialogs, neither the first nor the second, stays showing.
        assertTrue(AppHost.runUntil(() -> AppHost.listUpdateOver() && categories.getCount() == 5
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
    }

    private static SharedPreferences prefs(String name) {
        return CardApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Builds the arrival key with the parser's own method from a model holding just a category and
     * an id, so the test writes the same keys the app reads.
     */
    private static String arrivalKey(String category, String id) {
        TemplatePreviewModel item = new TemplatePreviewModel();
        item.setCategory(category);
        item.setId(id);
        return TemplateListParser.newlyArrivedTimestampCacheKey(item);
    }
}
