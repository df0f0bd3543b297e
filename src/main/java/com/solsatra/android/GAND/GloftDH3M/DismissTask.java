/*
 * Runs on the UI thread to dismiss the activity's progress dialog if one exists and clear the
 * field, so a later ProgressDialogTask builds a fresh one; exceptions are swallowed.
 */
package com.solsatra.android.GAND.GloftDH3M;

final class DismissTask implements Runnable {
    private SolsatraDRM activity;

    DismissTask(SolsatraDRM activity) {
        this.activity = activity;
    }

    public final void run() {
        try {
            if (this.activity.progressDialog != null) {
                this.activity.progressDialog.dismiss();
                this.activity.progressDialog = null;
            }
        } catch (Exception ex) {
        }
    }
}
