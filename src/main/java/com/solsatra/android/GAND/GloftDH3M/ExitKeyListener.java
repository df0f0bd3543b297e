/*
 * Dialog key handler that ends the process on Back and reports every key, Back or not, as
 * consumed, so the dialog does no default key handling.
 */
package com.solsatra.android.GAND.GloftDH3M;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitKeyListener
  implements DialogInterface.OnKeyListener
{
  ExitKeyListener(Start activity) {}

  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
      System.exit(0);
    return true;
  }
}
