package app.model;

/**
 * The local explorer operation that FileOperationTask runs.
 */
public enum ExplorerMode {
    REFRESH, SELECT_ALL, SELECT_NONE, COPY, CUT, DELETE, RENAME, SEND_REMOTE
}
