/*
 * Base activity that keeps a list of the dialogs opened through its helpers and dismisses them all
 * when the activity is destroyed, so subclasses need not track them. Subclasses supply an id
 * through getMainContainerLayoutId, whose view onDestroy passes to ViewUtils.unbindReferences.
 * onCreate must run before any helper is used, because it creates the list.
 */
package jp.quatenex.linecard.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.async.AsyncTask403;
import jp.quatenex.linecard.android.util.ViewUtils;

abstract class AbstractBaseActivity extends Activity {

    /**
     * Dialogs to dismiss in onDestroy. They are added by showProgressDialog, the three-argument
     * showAlertDialog and addActiveDialog, and nothing removes them, so dialogs the user already
     * closed stay listed.
     */
    private List<Dialog> dialogs;

    /*
     *** Life cycle methods ***********************************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogs = new ArrayList<Dialog>();
    }

    @Override
    protected void onDestroy() {
        ViewUtils.unbindReferences(findViewById(getMainContainerLayoutId()));
        // Each tracked dialog is dismissed before super.onDestroy, so none stays attached after
        // the activity goes away.
        for (Dialog dialog : dialogs) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /*
     *** Util methods *****************************************************************************
     */

    protected AlertDialog showAlertDialog(int messageId) {

        AlertDialog dialog = showAlertDialog(android.R.drawable.ic_dialog_alert,
                getString(R.string.dialog_title_notice), getString(messageId));
        return dialog;

    }

    protected ProgressDialog showProgressDialog(final int messageId, final boolean cancellable) {

        ProgressDialog progress = new ProgressDialog(this) {

            // Back cancels the dialog; when cancellable is false it also finishes the whole
            // activity.
            @Override
            public void onBackPressed() {
                if (cancellable) {
                    cancel();
                } else {
                    cancel();
                    AbstractBaseActivity.this.finish();
                }
            }

        };
        progress.setMessage(getString(messageId));
        progress.show();
        dialogs.add(progress);
        return progress;

    }

    protected AlertDialog showAlertDialog(int iconId, String title, String message) {

        AlertDialog dialog = new AlertDialog.Builder(this).setIcon(iconId)
            .setTitle(title).setMessage(message)
            .setPositiveButton(R.string.dialog_button_ok, null)
            .create();
        dialogs.add(dialog);
        dialog.show();
        return dialog;

    }

    /**
     * Lets dialogs built elsewhere be dismissed by onDestroy too.
     */
    protected void addActiveDialog(Dialog dialog) {
        dialogs.add(dialog);
    }

    protected void stopAsyncTaskQuietly(AsyncTask<?, ?, ?> task) {

        // Tolerates null; cancel(true) also interrupts work already running in the background.
        if (task != null) {
            task.cancel(true);
        }

    }

    protected void stopAsyncTaskQuietly(AsyncTask403<?, ?, ?> task) {

        if (task != null) {
            task.cancel(true);
        }

    }

    protected void hideDialog(Dialog dialog) {

        if (dialog != null) {
            dialog.dismiss();
        }

    }

    protected abstract int getMainContainerLayoutId();

}
