/*
 * Drives the template list against the server held by the class rule. It waits for the grid and
 * the category list to load, opens the sliding category menu and closes it with back, then opens
 * it again and picks the fifth category. It then checks the grid, the screen title, the new badges
 * and the cached new count. The tap helper sends real down and up events through the root view,
 * while the category row is chosen with performItemClick.
 */
package jp.quatenex.linecard.android.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.android.view.SlidingFrameLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The slid-open category menu narrows the grid to one category. */
@RunWith(RobolectricTestRunner.class)
public class BrowseByCategoryTest {

    /**
     * One served setup is shared by every test in the class.
     */
    @ClassRule
    public static final AppHost.Served SERVED = new AppHost.Served();

    @Test
    public void chosenCategoryShowsOnlyItsTemplatesAndName() throws Exception {
        TemplateListActivity activity = AppHost.launch(AppHost.launcherIntent());
        GridView grid = activity.findViewById(R.id.templatePreviewGridView);
        ListView categories = activity.findViewById(R.id.categoryListView);
        // Waits until eight templates fill the grid, the list update has ended and five category
        // rows exist; counts and positions read later depend on all three.
        assertTrue(AppHost.runUntil(() -> grid.getCount() == 8 && AppHost.listUpdateOver()
                && categories.getChildCount() == 5));
        // The sliding menu is the first child of the activity's content frame.
        SlidingFrameLayout menu = (SlidingFrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        tap(activity.findViewById(R.id.categoryListButton));
        assertFalse(menu.isClosed());
        // With the menu open, back closes the menu rather than leaving the screen.
        activity.onBackPressed();
        assertTrue(menu.isClosed());

        tap(activity.findViewById(R.id.categoryListButton));
        View birthday = categories.getChildAt(4);
        // Position 4 is the fifth row, Birthday, whose templates are 4001 and 4002 in that order.
        categories.performItemClick(birthday, 4, 4);
        assertTrue(menu.isClosed());
        assertTrue(AppHost.runUntil(() -> grid.getCount() == 2));
        assertEquals("4001", ((TemplatePreviewModel) grid.getItemAtPosition(0)).getId());
        assertEquals("4002", ((TemplatePreviewModel) grid.getItemAtPosition(1)).getId());
        TextView title = activity.findViewById(R.id.templateListScreentTitle);
        assertTrue(title.isShown());
        assertEquals("Birthday", title.getText().toString());
        // Choosing the category hides its new badge and stores a new count of 0 under
        // birthday_newCount in the cpkgCache preferences, while the all-cards badge still shows 1.
        assertEquals(View.GONE, birthday.findViewById(R.id.categoryItemNewBadge).getVisibility());
        assertEquals(0, activity.getSharedPreferences("cpkgCache", Context.MODE_PRIVATE).getInt("birthday_newCount", -1));
        assertEquals("1", ((TextView) activity.findViewById(R.id.templateListAllItemNewBadge)).getText().toString());
    }

    /** A finger's tap on the view, as the window would deliver it. */
    private static void tap(View view) throws InterruptedException {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp, so the pair reads as a tap and not a long press;
            // the coordinates are the centre of the view's visible rectangle in window space,
            // which is the frame the root view dispatches in.
            MotionEvent event = MotionEvent.obtain(now, now, action, rect.exactCenterX(), rect.exactCenterY(), 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        AppHost.runUntil(() -> true);
    }
}
