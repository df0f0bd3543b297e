package com.solsatra.android.GAND.GloftDH3M;

import android.content.DialogInterface;

final class ExitClickListener2
  implements DialogInterface.OnClickListener
{
  ExitClickListener2(Start paramStart) {}

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    System.exit(0);
  }
}
