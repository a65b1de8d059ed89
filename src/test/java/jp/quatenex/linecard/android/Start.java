package jp.quatenex.linecard.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import jp.quatenex.linecard.android.resources.CategoryModel;

/**
 * The app's start: boots it in its host (Robolectric) from the manifest's launcher intent, lets it
 * run until the template grid is filled, prints what the screen shows and saves a screenshot.
 * Run it with: mvn test -Dtest=Start (it is not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch(AppHost.launcherIntent());
        GridView grid = activity.findViewById(R.id.templatePreviewGridView);
        AppHost.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        TextView title = activity.findViewById(R.id.templateListScreentTitle);
        System.out.println("Title: " + (title.isShown() ? title.getText() : activity.getString(R.string.all_cards)));
        ListView categories = activity.findViewById(R.id.categoryListView);
        for (int i = 0; i < categories.getCount(); i++) {
            CategoryModel category = (CategoryModel) categories.getItemAtPosition(i);
            System.out.println("Category: " + category.getDescription() + " (" + category.getCategory() + ")");
        }
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println("Template: " + grid.getItemAtPosition(i));
        }

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
