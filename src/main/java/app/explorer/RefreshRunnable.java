/*
 * Finish listener for FileOperationTask that calls ExplorerFragment.refreshAll on its fragment;
 * action is stored, but every value takes the same default branch.
 */
package app.explorer;

public final class RefreshRunnable implements ExplorerFragment.FileOperationTask.OnFinishListener {
    public final int action;
    public final ExplorerFragment fragment;

    public RefreshRunnable(ExplorerFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onFinished() {
        switch (this.action) {
            default:
                ExplorerFragment.refreshAll(this.fragment);
        }
    }
}
