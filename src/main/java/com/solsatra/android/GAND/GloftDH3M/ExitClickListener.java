/*
 * Click listener that ends the process through SolsatraDRM.exitApp on any click; the stored parent
 * is never consulted.
 */
package com.solsatra.android.GAND.GloftDH3M;

import android.view.View;

final class ExitClickListener implements View.OnClickListener {
    private SolsatraDRM parent;

    ExitClickListener(SolsatraDRM parent) {
        this.parent = parent;
    }

    public final void onClick(View view) {
        SolsatraDRM.exitApp();
    }
}
