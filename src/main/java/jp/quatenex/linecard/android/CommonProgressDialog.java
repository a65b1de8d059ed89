/*
 * Wraps a single indeterminate spinner ProgressDialog for one activity: show first dismisses any
 * dialog still open and then opens a fresh one, and hideAny dismisses the dialog and clears the
 * reference, so hideAny before show or twice in a row does nothing.
 */
package jp.quatenex.linecard.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class CommonProgressDialog {
    
    private Activity activity;
    private ProgressDialog dialog = null;

    public CommonProgressDialog(Activity activity) {
        this.activity = activity;
    }
    
    public void show() {
        hideAny();
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("wait");
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clearing the field on cancel keeps a later hideAny from dismissing the same
                // dialog again.
                CommonProgressDialog.this.hideAny();
            }
        });
        
        dialog.show();
    }

    public void hideAny() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
