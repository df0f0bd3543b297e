/*
 * Runs on the UI thread to create the activity's progress dialog once, not cancelable and
 * swallowing all keys, then sets spinner style and the license-checking message and shows it. The
 * dialog is kept on the activity so DismissTask can close it later.
 */
package com.solsatra.android.GAND.GloftDH3M;

import android.app.ProgressDialog;

final class ProgressDialogTask implements Runnable {
    private SolsatraDRM activity;

    ProgressDialogTask(SolsatraDRM activity) {
        this.activity = activity;
    }

    public final void run() {
        try {
            if (this.activity.progressDialog == null) {
                SolsatraDRM owner = this.activity;
                owner.progressDialog = new ProgressDialog(owner);
                this.activity.progressDialog.setCancelable(false);
                this.activity.progressDialog.setOnKeyListener(new BackKeyBlocker(this.activity));
            }
            // Style 0 is the spinner style; the message becomes null when no CHECKING_LICENSE
            // string resource exists, since getIdentifier then returns 0.
            this.activity.progressDialog.setProgressStyle(0);
            ProgressDialog dialog = this.activity.progressDialog;
            SolsatraDRM instance = SolsatraDRM.instance;
            int identifier = instance.getResources().getIdentifier("CHECKING_LICENSE", "string", instance.getPackageName());
            dialog.setMessage(identifier == 0 ? null : instance.getResources().getString(identifier));
            this.activity.progressDialog.show();
        } catch (Exception ex) {
        }
    }
}
