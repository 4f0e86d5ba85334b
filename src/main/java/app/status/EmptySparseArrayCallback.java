/*
 * Shares one stateless instance that ignores command results, for commands whose output nothing
 * reads.
 */
package app.status;

import android.util.SparseArray;

import app.ssh.CommandTask;

public final class EmptySparseArrayCallback implements CommandTask.ResultCallback {
  public static final EmptySparseArrayCallback INSTANCE = new EmptySparseArrayCallback();

  @Override
  public final void onResults(SparseArray sparseArray) {
  }
}
