package app.model;

/**
 * The operation an FtpTransfer task runs on the remote side.
 */
public enum FileOperation {
    CHANGE_DIR, CHANGE_DIR_UP, UPDATE_CONTENTS, REFRESH, DELETE, COPY, RENAME, CREATE_FOLDER,
    SEND_TO_REMOTE, RECEIVE_LOCAL_FILE, OPEN_IN_LOCAL, DOWNLOAD_REMOTE, CANCEL_DOWNLOAD
}
