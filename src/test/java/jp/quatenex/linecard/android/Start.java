package jp.quatenex.linecard.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import jp.quatenex.linecard.android.resources.CategoryModel;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.android.util.ResourceUtils;
import jp.quatenex.linecard.stub.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: starts the stand-in server of the app's servers, boots the app in its host
 * (Robolectric) from the manifest's launcher intent, lets it run until the template list update
 * and the preview downloads are over, prints what the screen shows and saves a screenshot.
 * Run it with: mvn test -Dtest=Start (it is not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * A class rule, so the server is up before the launch and is stopped after the test.
     */
    @ClassRule
    public static final AppHost.Served SERVED = new AppHost.Served();

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch(AppHost.launcherIntent());
        GridView grid = activity.findViewById(R.id.templatePreviewGridView);
        AppHost.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && AppHost.listUpdateOver());
        // The preview downloads are done once the cached image version of every template matches
        // its version.
        AppHost.runUntil(() -> {
            for (int i = 0; i < grid.getCount(); i++) {
                TemplatePreviewModel item = (TemplatePreviewModel) grid.getItemAtPosition(i);
                if (ResourceUtils.getCachedPreviewImageVersion(item) != item.getVersion()) {
                    return false;
                }
            }
            return true;
        });

        TextView title = activity.findViewById(R.id.templateListScreentTitle);
        // When the title view is hidden, the all-cards string stands in for it.
        System.out.println("Title: " + (title.isShown() ? title.getText() : activity.getString(R.string.all_cards))
                + badge(activity.findViewById(R.id.templateListAllItemNewBadge)));
        ListView categories = activity.findViewById(R.id.categoryListView);
        for (int i = 0; i < categories.getCount(); i++) {
            CategoryModel category = (CategoryModel) categories.getItemAtPosition(i);
            // Only attached rows are children, so the index is shifted by the first visible
            // position; a category out of view gives null and is printed without a badge.
            View row = categories.getChildAt(i - categories.getFirstVisiblePosition());
            System.out.println("Category: " + category.getDescription() + " (" + category.getCategory() + ")"
                    + (row == null ? "" : badge(row.findViewById(R.id.categoryItemNewBadge))));
        }
        for (int i = 0; i < grid.getCount(); i++) {
            TemplatePreviewModel item = (TemplatePreviewModel) grid.getItemAtPosition(i);
            System.out.println("Template: " + item.getId() + " (" + item.getCategory() + ", version "
                    + item.getVersion() + ")" + (item.isNewlyArrived() ? " new" : ""));
        }

        // peek leaves the intent in place; null means the start opened no other screen.
        Intent notice = shadowOf(activity).peekNextStartedActivity();
        System.out.println("Notice: " + (notice == null ? "none" : notice.getComponent().getShortClassName() + " "
                + notice.getExtras()));
        AppHost.runUntil(() -> SERVED.server.posts().size() >= 2); // the collector's worker posts every 10 s
        // Line breaks in a post body are replaced with " | " so each post prints on one line.
        for (String post : SERVED.server.posts()) {
            System.out.println("Statistics post: " + post.replace("\n", " | "));
        }
        for (String ping : SERVED.server.pings()) {
            System.out.println("Ping: " + ping);
        }

        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out at a fixed 480 by 800 before drawing, so the
        // screenshot size does not depend on the host's window.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect here.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Server log: " + StandInServer.LOG.getAbsolutePath());
    }

    /** " [new: n]" for a shown new badge, else "". */
    private static String badge(TextView badge) {
        return badge.isShown() ? " [new: " + badge.getText() + "]" : "";
    }
}
