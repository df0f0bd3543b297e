/*
 * Dialog key listener that returns true for every key, so no key press, including back, can
 * dismiss the dialog it guards.
 */
package com.solsatra.android.GAND.GloftDH3M;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyBlocker implements DialogInterface.OnKeyListener {
    BackKeyBlocker(SolsatraDRM activity) {
    }

    public final boolean onKey(DialogInterface d, int k, KeyEvent e) {
        return true;
    }
}
