/*
 * Tests the card flow when another app requests a card. invoke resolves the request through the
 * package manager, launches the list screen and waits for the first run flag and the end of the
 * list update. tapFirst taps the first template and passes the editor request through a Parcel.
 * The first test edits the card in the editor built from that request, then checks the file URI it
 * returns and that the list passes the same result on as it finishes. The second test checks that
 * an image GET_CONTENT request reaches the editor marked implicit and that one back finishes the
 * list.
 */
package jp.quatenex.linecard.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.DriverStatusModel;
import jp.quatenex.linecard.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another app asks for a card; the finished card goes back to it as a file URI. */
@RunWith(RobolectricTestRunner.class)
public class MakeCardForAnotherAppTest {

    /** Another app's request, resolved through the manifest as the device does, shows the list. */
    static TemplateListActivity invoke(Intent request) throws Exception {
        // Called only to set up the device; the intent it returns is ignored.
        AppHost.launcherIntent(); // the device: external storage mounted, a SIM
        // resolveActivity matches the request's action, type and category against the manifest;
        // the matched package and class names make the request explicit for launch.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0).activityInfo;
        TemplateListActivity list = AppHost.launch(request.setClassName(target.packageName, target.name));
        GridView grid = list.findViewById(R.id.templatePreviewGridView);
        // The list is ready once children are laid out, the run-once flag is saved in the
        // etagCache preferences and the list update is over.
        assertTrue(AppHost.runUntil(() -> grid.getChildCount() > 0 && list.getSharedPreferences("etagCache",
                Context.MODE_PRIVATE).getBoolean(TemplateListActivity.KEY_STRING_RUN_ONCE, false) && AppHost.listUpdateOver()));
        return list;
    }

    /** Taps the first template; the editor request as it reaches the editor's process (parcelled). */
    static ShadowActivity.IntentForResult tapFirst(TemplateListActivity list) {
        AppHost.tap(list, ((ViewGroup) list.findViewById(R.id.templatePreviewGridView)).getChildAt(0));
        // The editor is started for a result, so the request code comes with the intent.
        ShadowActivity.IntentForResult editor = shadowOf(list).getNextStartedActivityForResult();
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a Parcel and reading it back from position 0 checks that its
        // extras survive a process boundary.
        editor.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The copy keeps the original request code and passes no options bundle.
        return new ShadowActivity.IntentForResult(Intent.CREATOR.createFromParcel(parcel), editor.requestCode, null);
    }

    @Test
    public void invokedByActionTheMadeCardGoesBackToTheCallerAsAFile() throws Exception {
        AppHost.mediaStore();
        TemplateListActivity list = invoke(new Intent(DriverStatusModel.INTENT_ACTION_NAME));
        ShadowActivity.IntentForResult request = tapFirst(list);
        // The editor is built directly from the parcelled intent, after its component is marked as
        // the top activity.
        AppHost.setTopActivity(request.intent.getComponent());
        CardMakingActivity card = Robolectric.buildActivity(CardMakingActivity.class, request.intent).setup().get();
        ViewGroup wrapper = card.findViewById(R.id.card_wrapper);
        assertTrue(AppHost.runUntil(() -> wrapper.getChildCount() > 0));

        // edit returns null here: for an invoked request, next finishes the editor instead of
        // opening the posting screen.
        assertNull(MakeCardTest.edit(card));
        assertTrue(card.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        Intent made = shadowOf(card).getResultIntent();
        // The result is a file URI whose path decodes to the edited card.
        assertEquals("file", made.getData().getScheme());
        MakeCardTest.assertEditedCard(BitmapFactory.decodeFile(made.getData().getPath()));

        // The editor's result is handed to the list as if the editor had returned it.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, made);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The list finishes with RESULT_OK and passes on the same URI.
        assertEquals(made.getData(), shadowOf(list).getResultIntent().getData());
    }

    @Test
    public void typedRequestIsAnImplicitInvocationCarriedToTheEditorAndOneBackLeaves() throws Exception {
        TemplateListActivity list = invoke(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE));
        ShadowActivity.IntentForResult request = tapFirst(list);
        // An invoked request uses INVOCATION_REQUEST as its request code and carries the driver
        // status to the editor as a parcelable extra.
        assertEquals(DriverStatusModel.INVOCATION_REQUEST, request.requestCode);
        DriverStatusModel status = request.intent.getParcelableExtra(DriverStatusModel.DRIVER_STATUS);
        // A typed GET_CONTENT request counts as implicit and not explicit.
        assertTrue(status.isImplicitInvocation());
        assertFalse(status.isExplicitInvocation());

        list.onBackPressed();
        // A single back finishes the list.
        assertTrue(list.isFinishing());
    }
}
