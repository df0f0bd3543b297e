/*
 * Dialog button handler that ends the whole process with status 0; the activity passed in is not
 * kept.
 */
package com.solsatra.android.GAND.GloftDH3M;

import android.content.DialogInterface;

final class ExitButtonListener
  implements DialogInterface.OnClickListener
{
  ExitButtonListener(Start activity) {}

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    System.exit(0);
  }
}
