/*
 * Runs on the UI thread to show the license information screen: it sets the given layout, adds its
 * OK button to the activity's button list, fills the message with the app name in place of
 * {GAME_NAME}, and gives every collected button the exit listener.
 */
package com.solsatra.android.GAND.GloftDH3M;

import android.widget.Button;
import android.widget.TextView;

import java.util.Iterator;

final class LayoutTask implements Runnable {
    private SolsatraDRM activity;
    private int layoutId;

    LayoutTask(SolsatraDRM activity, int layoutId) {
        this.activity = activity;
        this.layoutId = layoutId;
    }

    public final void run() {
        try {
            this.activity.setContentView(this.layoutId);
            // getButtons must already return a list; SolsatraDRM.run creates it before posting
            // this task, and any exception here is silently swallowed.
            this.activity.getButtons().add((Button) this.activity.findViewById(SolsatraDRM.getViewId("bt_ly_license_info_ok")));
            ((TextView) this.activity.findViewById(SolsatraDRM.getViewId("txMessageLicense"))).setText(this.activity.formatString(this.activity.messageId, "{GAME_NAME}", this.activity.getString(SolsatraDRM.getStringId("MIDlet_Name"))));
            Iterator it = this.activity.getButtons().iterator();
            while (it.hasNext()) {
                ((Button) it.next()).setOnClickListener(this.activity.okClickListener);
            }
        } catch (Exception ex) {
        }
    }
}
