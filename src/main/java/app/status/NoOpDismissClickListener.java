/*
 * Shares one stateless instance whose click handler only dismisses its dialog; the process-kill
 * confirmation uses it for its negative button.
 */
package app.status;

import android.content.DialogInterface;

public final class NoOpDismissClickListener implements DialogInterface.OnClickListener {
  public static final NoOpDismissClickListener INSTANCE = new NoOpDismissClickListener();

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    dialogInterface.dismiss();
  }
}
