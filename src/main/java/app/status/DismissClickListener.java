/*
 * Shares one stateless instance whose click handler only dismisses the dialog it belongs to, used
 * for negative buttons.
 */
package app.status;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
  public static final DismissClickListener INSTANCE = new DismissClickListener();

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    dialogInterface.dismiss();
  }
}
