package com.solsatra.android.GAND.GloftDH3M;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitKeyListener
  implements DialogInterface.OnKeyListener
{
  ExitKeyListener(Start paramStart) {}

  @Override
  public final boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
  {
    // 4 is KEYCODE_BACK
    if (paramInt == 4)
      System.exit(0);
    return true;
  }
}
