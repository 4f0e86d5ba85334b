/*
 * Supplies one shared command result callback whose onResults does nothing with the array it
 * receives.
 */
package app.status;

import android.util.SparseArray;

import app.ssh.CommandTask;

public final class NoOpResultListener implements CommandTask.ResultCallback {
    public static final NoOpResultListener INSTANCE = new NoOpResultListener();

    @Override
    public final void onResults(SparseArray sparseArray) {
    }
}
