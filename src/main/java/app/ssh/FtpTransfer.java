/*
 * Runs one remote file operation per AsyncTask over an already open JSch session. The caller fills
 * the public fields of FtpAsyncTask (op, selectedItems, paths and names) and then executes it.
 * onPreExecute sets defaults and shows the matching progress dialog, and doInBackground opens or
 * connects the SFTP channel, performs op, then lists and sorts the resulting directory into
 * ExplorerEntry objects. onPostExecute hands the working path and listing to OnResultListener,
 * closes dialogs and notifies the ExplorerListener. The cancelled flag and the op field are shared
 * with the cancel listeners, so transfers and the wget download can be stopped while running.
 */
package app.ssh;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelnenia.raspmanager.R;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import logging.ErrorLogger;

import app.explorer.ExplorerEntry;
import app.ui.DeleteConnectionListener;
import app.ui.FileUtils;
import app.ui.ProgressDialog2;
import a2.RemoteCancelListener;
import app.model.FileOperation;
import app.sort.SortUtils;

/**
 * This task is in charge of executing most operations in the FTP server
 */

public class FtpTransfer {
    /**
     * May be null: the dialog, toast and file-open steps check it and are skipped without it, but
     * the recursive send and delete helpers read resource strings from it directly.
     */
    public final Context context;
    /**
     * Built once in the constructor; an AsyncTask instance can be executed only once, so each
     * operation needs a fresh FtpTransfer.
     */
    public FtpAsyncTask task;

    /**
     * sftp may be null, in which case doInBackground opens a new sftp channel on the session
     * before running the operation.
     */
    public FtpTransfer(final Context context, final Session session, final ChannelSftp sftp, final ExplorerListener callback, final OnResultListener
            resultListener) {
        this.context = context;
        task = new FtpAsyncTask(session, sftp, callback, resultListener);
    }

    /**
     * Receives the path from sftp.pwd() and the listing produced in doInBackground, on the UI
     * thread.
     */
    public interface OnResultListener {
        void onResult(String currentPath, Vector<ExplorerEntry> entries);
    }

    /**
     * Each published Integer goes to the ProgressDialog2 bar: a wget percentage for
     * DOWNLOAD_REMOTE, or a zero-based item index for the loop operations. The raw Vector result
     * holds ExplorerEntry objects and stays empty when the session is not connected.
     */
    public class FtpAsyncTask extends AsyncTask<Void, Integer, Vector> {
        public final Session session;
        public final ExplorerListener callback;
        public final OnResultListener resultListener;
        /**
         * Target of CHANGE_DIR and UPDATE_CONTENTS; for CHANGE_DIR a null or empty value means the
         * home directory.
         */
        public String remotePath;
        public ChannelSftp sftp;
        /**
         * Must be non-null before execute, because switching on a null enum throws
         * NullPointerException and onPreExecute does not catch it. downloadFromUrl rereads it on
         * every poll, so changing it to CANCEL_DOWNLOAD ends the download loop.
         */
        public FileOperation op;
        /**
         * currentPath is refreshed from pwd by CHANGE_DIR, set to remotePath by UPDATE_CONTENTS
         * and reset to "/" after an SftpException. newName is only the new base name, which RENAME
         * joins to each item's folder.
         */
        public String currentPath, newName;
        public String newFolderName;
        public boolean showHidden;
        /**
         * Items acted on by the multi-item operations; the dialog titles read its size, so it must
         * be non-null for those operations. OPEN_IN_LOCAL clears it once the file is opened.
         */
        public Vector<ExplorerEntry> selectedItems;
        /**
         * Per-file transfer dialog, created in onPreExecute only when a context exists;
         * TransferProgressMonitor drives its bar.
         */
        public ProgressDialog progressDialog;
        /**
         * Download dialog used by DOWNLOAD_REMOTE and by onProgressUpdate; it exists only when a
         * context was given.
         */
        public ProgressDialog2 dialog;
        /**
         * targetFolder is the local destination for SEND_TO_REMOTE; localFolder is the local
         * folder whose selected names RECEIVE_LOCAL_FILE uploads.
         */
        public File targetFolder, localFolder;
        /**
         * Used to join remote paths as well as local ones; on Android it is '/', which matches the
         * remote separator.
         */
        public final char fileSeparator = File.separatorChar;
        /**
         * localPath is where OPEN_IN_LOCAL writes files and defaults to external storage;
         * downloadLink is the URL fetched by DOWNLOAD_REMOTE.
         */
        public String localPath, downloadLink;

        /**
         * moveMode makes COPY run mv instead of cp -R. cancelled is polled by
         * TransferProgressMonitor.count and cleared in onPreExecute.
         */
        public boolean moveMode, cancelled = false;

        public FtpAsyncTask(final Session session, final ChannelSftp sftp, final
        ExplorerListener callback, final OnResultListener resultListener) {
            super();
            this.session = session;

            this.sftp = sftp;
            this.callback = callback;
            this.resultListener = resultListener;

            // The download dialog is built whenever a context exists, since later steps guard it
            // only by checking context, not the dialog itself.
            if (context != null) {
                dialog = new ProgressDialog2(context);

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // The cancel button is given this task and the outer FtpTransfer through a
                // CancelDownloadListener.
                dialog.cancelButton.setOnClickListener(new CancelDownloadListener(this, FtpTransfer
                        .this));
            }

            // Left null so that, unless the caller sets it, CHANGE_DIR goes to the home directory.
            remotePath = null;
        }

        /**
         * Runs on the UI thread after doInBackground. pwd is read again here, so the listener gets
         * the channel's actual directory, not the currentPath field.
         */
        @Override
        protected void onPostExecute(Vector entries) {
            try {
                if (resultListener != null && sftp != null) {
                    resultListener.onResult(sftp.pwd(), entries);
                }
                switch (op) {
                    case DOWNLOAD_REMOTE:
                    case CANCEL_DOWNLOAD:
                        // CANCEL_DOWNLOAD shares this branch, so the download dialog closes and
                        // the same completion toast shows whether wget finished or was stopped.
                        if (context != null) {
                            dialog.dismiss();
                            Toast.makeText(context, context.getResources().getString
                                            (R.string.explorer_download_complete),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case SEND_TO_REMOTE:
                    case RECEIVE_LOCAL_FILE:
                        // progressDialog is null when no context was given, so the check keeps
                        // headless runs working.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        break;
                    case OPEN_IN_LOCAL:
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        // Only the first selected item is opened, by its base name inside
                        // localPath, matching where sendFiles was told to write it.
                        File file = new File(selectedItems.get(0).name);
                        File localFile = new File(localPath, file.getName());

                        if (context != null)
                            FileUtils.openFile(context, localFile);
                        selectedItems.clear();
                        break;
                    default:
                        break;
                }
                // Notified after the result listener for every op, so the explorer sees the new
                // listing before it is told the task ended.
                if (callback != null) {
                    callback.notifyFinished();
                }
                Log.v("RASPMANAGER", "FtpAsyncTask Op: " + op + " ok!");
            } catch (NullPointerException exc) {
                // Errors are only logged so nothing escapes the UI callback; an exception thrown
                // before this point also skips notifyFinished.
                Log.v("RASPMANAGER", "FtpAsyncTask - onPostExecute() ERROR - NullPointerException: " + exc.getMessage());
            } catch (Throwable exc) {
                Log.v("RASPMANAGER", "FtpAsyncTask ERROR - onPostExecute() - ERROR POST EXECUTE: " + exc.getMessage());
            }
        }

        /**
         * Clears cancelled and fills currentPath and localPath only when the caller left them
         * null, then opens the dialog that matches op.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cancelled = false;

            if (currentPath == null && context != null) {
                currentPath = context.getResources().getString(R.string.explorer_current_path);
            }
            if (localPath == null) {
                localPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            switch (op) {
                case SEND_TO_REMOTE:
                case OPEN_IN_LOCAL:
                    if (context != null) {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        // The title reports how many items are selected, so selectedItems must be
                        // set before execute for these operations.
                        String title = context.getResources().getString(R.string.explorer_send_remote_files_count, selectedItems.size());
                        progressDialog.setTitle(title);
                        progressDialog.setCancelable(false);
                        // Cancel goes through a RemoteCancelListener for remote-to-device
                        // transfers and a DeleteConnectionListener for uploads; both receive this
                        // task.
                        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new RemoteCancelListener(this));
                        progressDialog.show();
                    }
                    break;
                case RECEIVE_LOCAL_FILE:
                    if (context != null) {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        String title = context.getResources().getString(R.string.explorer_send_local_files_count, selectedItems.size());
                        progressDialog.setTitle(title);
                        progressDialog.setCancelable(false);
                        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DeleteConnectionListener(this));
                        progressDialog.show();
                    }
                    break;
                case DOWNLOAD_REMOTE:
                    if (context != null) {
                        // The bar runs from 0 to 100 because wget reports whole percentages.
                        dialog.progressLayout.setVisibility(View.VISIBLE);
                        dialog.progressBar.setProgress(0);
                        dialog.progressBar.setMax(100);
                        dialog.progressText.setText(context.getResources().getString(R.string.explorer_default_progress));
                        dialog.show();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Only the ProgressDialog2 bar is updated, with " %" appended. For the item loops the
         * value is the zero-based index, so the third item shows "2 %".
         */
        @Override
        protected void onProgressUpdate(Integer... args) {
            int index = args[0];

            if (context != null) {
                dialog.progressBar.setProgress(index);
                String percent = index + " %";
                dialog.progressText.setText(percent);
            }
        }

        /**
         * Returns an empty Vector without doing anything when the session is not connected. Every
         * caught exception is only logged, so onPostExecute still runs with whatever was
         * collected.
         */
        @Override
        protected Vector doInBackground(Void... params) {
            Vector results = new Vector();

            try {
                if (session.isConnected()) {
                    if (sftp == null) {
                        try {
                            // Opened lazily when the constructor got null; a JSchException here is
                            // only logged and leaves sftp null, which skips everything that
                            // follows.
                            sftp = (ChannelSftp) session.openChannel("sftp");

                        } catch (JSchException exc) {
                            Log.e("RASPMANAGER", "FtpAsyncTask - doInBackground() ERROR: " + exc.getMessage());
                        }
                    }

                    if (sftp != null && !sftp.isConnected()) {
                        // A failing connect throws JSchException, which the outer catch logs.
                        sftp.connect();
                    }

                    if (sftp != null && sftp.isConnected()) {
                        // true: list the working directory, false: list remotePath
                        boolean listWorkingDir = true;

                        switch (op) {
                            case CHANGE_DIR:
                                // A null or empty remotePath falls back to the path from sftp.getHome().
                                // currentPath is then overwritten from sftp.pwd() in either branch.
                                if (sftp != null && (remotePath == null || remotePath.isEmpty())) {
                                    sftp.cd(sftp.getHome());
                                    currentPath = sftp.getHome();
                                } else if (sftp != null) {
                                    sftp.cd(remotePath);
                                }
                                if (sftp != null) {
                                    currentPath = sftp.pwd();
                                }
                                break;
                            case DELETE:
                                // Each item's path and name go to deleteRemote separately, and its
                                // errors are logged per item, so the loop continues after a failed
                                // delete.
                                for (ExplorerEntry entry : selectedItems) {
                                    String fsEntryName = entry.getName();
                                    String fsEntryPath = entry.getPath();

                                    deleteRemote(fsEntryPath, fsEntryName);
                                }
                                break;
                            case COPY:
                                for (ExplorerEntry entry : selectedItems) {
                                    // Joins folder and name, e.g. "/home/pi" and "a.txt" give
                                    // "/home/pi/a.txt".
                                    String fileToCopy = entry.getPath() + fileSeparator + entry.getName();

                                    if (moveMode) {
                                        // The destination for every item is whatever sftp.pwd()
                                        // returns at that moment.
                                        moveRemote(fileToCopy, sftp.pwd());
                                    } else {
                                        copyRemote(fileToCopy, sftp.pwd());
                                    }
                                }
                                break;
                            case RECEIVE_LOCAL_FILE:
                                // Uploads the local files in localFolder that carry the selected
                                // names into the current remote directory.
                                for (int i = 0; i < selectedItems.size(); i++) {
                                    publishProgress(new Integer[]{i});
                                    File file = new File(localFolder.getAbsolutePath() + fileSeparator + selectedItems.get(i).getName());
                                    // A FileNotFoundException thrown here ends the whole loop and
                                    // skips the listing step. SftpException thrown while uploading
                                    // a file is not caught inside receiveFiles either, so it also
                                    // leaves the loop.
                                    receiveFiles(file, sftp.pwd());
                                }
                                break;
                            case SEND_TO_REMOTE:
                                for (int i = 0; i < selectedItems.size(); i++) {
                                    publishProgress(new Integer[]{i});
                                    // Failures inside sendFiles are logged there, so one failed
                                    // item does not stop the rest.
                                    sendFiles(selectedItems.get(i).getName(), targetFolder.getAbsolutePath());
                                }
                                break;
                            case OPEN_IN_LOCAL:
                                for (int i = 0; i < selectedItems.size(); i++) {
                                    publishProgress(new Integer[]{i});
                                    // Same download path as SEND_TO_REMOTE but into localPath,
                                    // where onPostExecute later opens the first item.
                                    sendFiles(selectedItems.get(i).getName(), localPath);
                                }
                                break;
                            case RENAME:
                                for (ExplorerEntry entry : selectedItems) {
                                    String origName = entry.getPath() + fileSeparator + entry.getName();
                                    // Keeps the folder and swaps the base name, e.g.
                                    // "/home/pi/old.txt" with newName "new.txt" becomes
                                    // "/home/pi/new.txt".
                                    String newName = entry.getPath() + fileSeparator + this.newName;

                                    renameRemote(origName, newName);
                                }
                                break;
                            case CREATE_FOLDER:
                                // A relative name is created inside the current remote directory.
                                sftp.mkdir(newFolderName);
                                break;
                            case CHANGE_DIR_UP:
                                sftp.cd(currentPath);
                                break;
                            case UPDATE_CONTENTS:
                                // Lists remotePath first so an invalid path throws SftpException
                                // here; clearing listWorkingDir then makes the listing step read
                                // remotePath instead of "./".
                                sftp.ls(remotePath);
                                currentPath = remotePath;
                                listWorkingDir = false;
                                break;
                            case DOWNLOAD_REMOTE:
                                // Blocks this background thread until wget ends or op changes to
                                // CANCEL_DOWNLOAD.
                                downloadFromUrl(downloadLink);
                                break;
                            default:
                                break;
                        }

                        // The listing step runs after every op, so each operation returns a fresh
                        // view of the directory.
                        if (sftp != null && !sftp.isClosed()) {
                            Vector<LsEntry> entryList;

                            if (listWorkingDir) {
                                entryList = sftp.ls("./");
                            } else {
                                entryList = sftp.ls(remotePath);
                            }
                            // The sort order comes from whatever SortUtils.getSortKey(4)
                            // returns; see sortEntries.
                            LsEntry[] sortedEntries = sortEntries(entryList, 4);

                            // Keeps "." and ".." always, and hides other dot-prefixed names unless
                            // showHidden is true.
                            for (int i = 0; i < entryList.size(); i++) {
                                LsEntry entry = sortedEntries[i];
                                SftpATTRS attrs = entry.getAttrs();
                                ExplorerEntry explorerEntry;

                                // Each entry records the channel's current directory as its path,
                                // which later operations join with the entry name.
                                String workingPath = sftp.pwd();
                                String name = entry.getFilename();
                                long size = attrs.getSize();
                                boolean isDir = attrs.isDir();
                                boolean isLink = attrs.isLink();

                                if (name.equals(".") || name.equals("..")) {
                                    explorerEntry = new ExplorerEntry(workingPath, name, size, isDir, isLink);
                                } else {
                                    // Equivalent to showHidden || !name.startsWith(".").
                                    if (!(!showHidden && name.startsWith("."))) {
                                        explorerEntry = new ExplorerEntry(workingPath, name, size, isDir, isLink);
                                    } else {
                                        continue;
                                    }
                                }
                                results.add(explorerEntry);
                            }
                            Log.v("RASPMANAGER", "FtpAsyncTask doInBackground() - OP: " + op + " Ok! Current Path: " + sftp.pwd());
                        }
                    }
                }
            } catch (SftpException exc) {
                // Nested try because pwd itself can throw SftpException while the error is being
                // logged.
                try {
                    Log.e("RASPMANAGER", "FtpAsyncTask doInBackground() - ERROR OP: " + op + " MSG: " +
                            "" + exc.getMessage() + " - File:" + sftp.pwd());
                    exc.printStackTrace();
                } catch (SftpException e) {
                    e.printStackTrace();
                }
                // Falls back to the root path so the UI shows a defined location after a failed
                // operation.
                currentPath = "/";
            } catch (FileNotFoundException exc) {
                // Raised by receiveFiles when a selected local file cannot be opened; it ends the
                // loop and the listing step.
                Log.e("RASPMANAGER", "FtpAsyncTask doInBackground() - OP: " + op + " - ERROR FileNotFoundException: " + exc.getMessage());
            } catch (NullPointerException e) {
                Log.e("RASPMANAGER", "FtpAsyncTask doInBackground() - OP: " + op + " - NullPointerException, backtrace:\n");
                e.printStackTrace();
            } catch (JSchException e) {
                // Raised when the channel cannot be opened or connected.
                Log.e("RASPMANAGER", "FtpAsyncTask doInBackground() - OP: " + op + " - JSchException, backtrace:\n");
                e.printStackTrace();
            }
            return results;
        }

        /**
         * One instance per file: JSch calls init once, count for every chunk with the bytes moved,
         * and end when done. It scales byte counts so the int-based progress bar can hold large
         * files.
         */
        private class TransferProgressMonitor implements SftpProgressMonitor {
            private final long fileSize;
            private long scaledSize;
            long scale;
            private long bytesDone;

            public TransferProgressMonitor(long size) {
                fileSize = size;
            }

            // Scales the file size down so the progress maximum fits in an int
            @Override
            public void init(int op, String src, String dest, long max) {
                // Under 1 MiB progress counts bytes; under 1 GiB it divides by 1024; under 1 TiB
                // it divides by 2^20. For example, 5,242,880 bytes gives scale 1024 and a maximum
                // of 5120.
                if (fileSize < Math.pow(2, 20)) {
                    scaledSize = fileSize;
                    scale = 1;
                } else if ((fileSize < Math.pow(2, 30)) || (fileSize < Math.pow(2, 40))) {
                    double dFileSize;
                    double scaleFactor;
                    if ((fileSize < Math.pow(2, 30))) {
                        dFileSize = fileSize;
                        scaleFactor = 10;
                    } else {
                        dFileSize = fileSize;
                        scaleFactor = 20;
                    }
                    scaledSize = (long) (dFileSize / Math.pow(2, scaleFactor));
                    scale = (long) Math.pow(2, scaleFactor);
                }
                // The same progressDialog is reused for every file, so each new file restarts the
                // bar at zero. Without a context there is no dialog.
                if (progressDialog != null) {
                    progressDialog.setProgress(0);
                    progressDialog.setMax((int) scaledSize);
                    progressDialog.show();
                }
                // Reset per file so the count starts from zero even if the monitor were reused.
                bytesDone = 0;
                Log.v("RASPMANAGER", "FTP PROGRESS - STARTING: " + op + " " + src + " -> " + dest + " total: " + scaledSize);
            }

            /**
             * Returning false makes JSch stop this transfer. cancelled stays true, so any later
             * file in the same run stops at its first progress callback.
             */
            @Override
            public boolean count(long count) {
                int scaledDone;
                if (cancelled) {
                    Log.v("RASPMANAGER", "FTP PROGRESS - CANCELLED! ");
                    end();
                    return false;
                }
                bytesDone += count;
                // Converts to the scaled unit, e.g. scale 1024 and 3,145,728 bytes done give 3072.
                scaledDone = (int) (bytesDone / scale);
                if (progressDialog != null) {
                    progressDialog.setProgress(scaledDone);
                    Log.v("RASPMANAGER", "FTP PROGRESS COUNT #" + progressDialog.getProgress() + " - " + scaledDone);
                }
                return true;
            }

            /**
             * Only logs; the dialog stays open until onPostExecute dismisses it.
             */
            @Override
            public void end() {
                Log.v("RASPMANAGER", "FTP PROGRESS FINISHED!");
            }
        }

        /**
         * Copies the listing into an array and sorts it with the comparator chosen by the
         * SortUtils key: 0 name, 1 size, 2 modification time, anything else
         * DirFirstNameComparator. Arrays.sort on objects is stable, so equal entries keep their
         * listing order.
         */
        private ChannelSftp.LsEntry[] sortEntries(Vector list, int sortMode) {
            LsEntry[] entryArray = (LsEntry[]) list.toArray(new LsEntry[0]);
            int sortOption = SortUtils.getSortKey(sortMode);
            Comparator comparator;

            switch (sortOption) {
                case 0:
                    comparator = NameComparator.INSTANCE;
                    break;
                case 1:
                    comparator = SizeComparator.INSTANCE;
                    break;
                case 2:
                    comparator = EntryTypeComparator.INSTANCE;
                    break;
                default:
                    comparator = DirFirstNameComparator.INSTANCE;
                    break;
            }
            Arrays.sort(entryArray, comparator);
            return entryArray;
        }

        /**
         * Downloads one remote file, or recursively a whole remote directory, into sOutputPath.
         * Each call catches its own SftpException, so one failed entry is skipped and the others
         * continue.
         */
        private void sendFiles(String sInputFilePath, final String sOutputPath) {
            String fileName;
            try {
                SftpATTRS attrs = sftp.stat(sInputFilePath);
                File inputFile = new File(sInputFilePath);

                if (attrs.isDir()) {
                    // Appending inputFile keeps its relative path under sOutputPath, e.g. "docs"
                    // with "/sdcard" gives "/sdcard/docs". mkdir creates only that last level.
                    File outputFile = new File(sOutputPath + fileSeparator + inputFile);
                    if (!outputFile.exists()) {
                        if (!outputFile.mkdir()) {
                            Log.e("RASPMANAGER", "sendFiles() - Error creating directory: " + outputFile
                                    .getAbsolutePath());
                        }
                    }
                    // Every child recurses with the joined remote path but the same sOutputPath,
                    // so "docs/a.txt" lands in "/sdcard/docs/a.txt".
                    Vector<LsEntry> entryList = sftp.ls(sInputFilePath);

                    for (int i = 0; i < entryList.size(); i++) {
                        LsEntry entry = entryList.get(i);
                        fileName = entry.getFilename();
                        // Reads resource strings through context, so this recursion needs a
                        // non-null context.
                        if (fileName.equals(context.getResources().getString(R.string.explorer_goRoot)) || fileName.equals(context
                                .getResources().getString(R.string.explorer_goUp))) {
                            continue;
                        }
                        sendFiles(sInputFilePath + fileSeparator + fileName, sOutputPath);
                    }
                } else {
                    if (sInputFilePath.equals(context.getResources().getString(R.string.explorer_goRoot)) || sInputFilePath
                            .equals(context.getResources().getString(R.string.explorer_goUp))) {
                        return;
                    }
                    if (sftp != null && !sftp.isClosed()) {
                        File outputFile = new File(sOutputPath + fileSeparator + inputFile);
                        // Mode 0 is ChannelSftp.OVERWRITE, so an existing local file is replaced;
                        // the monitor is sized from the remote stat.
                        sftp.get(sInputFilePath, outputFile.getAbsolutePath(),
                                new TransferProgressMonitor(attrs.getSize()), 0);
                    }
                }
            } catch (SftpException exc) {
                Log.e("RASPMANAGER", " FtpAsyncTask sendFiles(). ERROR - Sending " + sInputFilePath + " " +
                        "to path:" + " " + sOutputPath + " failed. Error = " + exc.getMessage());
            }
        }

        /**
         * Uploads a local file, or a local directory tree, under remotePath, a parameter that
         * shadows the field of the same name. Exceptions other than a failed mkdir propagate to
         * doInBackground and end the whole upload loop.
         */
        private void receiveFiles(File localFile, String remotePath) throws FileNotFoundException, SftpException {
            if (localFile.isDirectory()) {
                // A failed mkdir is treated as an existing directory, and recursion continues into
                // it anyway.
                try {
                    sftp.mkdir(remotePath + fileSeparator + localFile.getName());
                    Log.v("RASPMANAGER", "FtpAsyncTask receiveFiles() - Directory copied from " + localFile.getName() + "  to " + remotePath);
                } catch (SftpException exc) {
                    Log.e("RASPMANAGER", "FtpAsyncTask receiveFiles() - Directory " + localFile.getName() + " already exists, nothign to do. Error = "
                            + exc.getMessage());
                }
                String dest = remotePath + fileSeparator + localFile.getName();
                // list returns null on an I/O error, so that directory's children are skipped.
                String[] children = localFile.list();
                if (children != null) {
                    for (String child : children) {
                        receiveFiles(new File(localFile, child), dest);
                    }
                }
            } else {
                Log.v("RASPMANAGER", "FtpAsyncTask Explorer receiveFiles() - Receiving local file: " + this.remotePath + ", file" + localFile.getName());
                String fullDest = remotePath + fileSeparator + localFile.getName();
                // The stream is closed in finally even when put throws; a close failure is only
                // logged.
                FileInputStream input = new FileInputStream(localFile);
                try {
                    sftp.put(input, fullDest, new TransferProgressMonitor(localFile.length()), 0);
                } finally {
                    try {
                        input.close();
                    } catch (IOException exc) {
                        Log.e("RASPMANAGER", "FtpAsyncTask receiveFiles() - closing " + localFile.getName() + " failed: " + exc.getMessage());
                    }
                }
                Log.v("RASPMANAGER", "FtpAsyncTask Explorer receiveFiles() - Ok! File received!: " + fullDest);
            }
        }

        /**
         * Deletes a remote file or, recursively, a directory. A directory whose listing has
         * exactly two entries counts as empty and is removed at once; otherwise its children are
         * deleted first, then it is listed again and removed only if it is down to two entries, so
         * a child that failed keeps it in place.
         */
        private void deleteRemote(final String remoteListingPath, final String fileOrFolderName) {
            try {
                if (sftp.stat(fileOrFolderName).isDir()) {
                    // Es un directorio
                    Vector<LsEntry> entryList = sftp.ls(fileOrFolderName);

                    if (entryList.size() == 2) {
                        sftp.rmdir(fileOrFolderName);
                    } else {
                        for (LsEntry entry : entryList) {
                            String file = entry.getFilename();
                            if (file.equals(context.getResources().getString(R.string.explorer_goRoot)) || file.equals(context
                                    .getResources().getString(R.string.explorer_goUp))) {
                                continue;
                            }
                            // Recurses with the joined relative name and the same
                            // remoteListingPath, so for "/home/pi" and "logs/a.txt" the file
                            // removed is "/home/pi/logs/a.txt".
                            deleteRemote(remoteListingPath, fileOrFolderName + fileSeparator + file);
                        }
                        entryList = sftp.ls(fileOrFolderName);

                        if (entryList.size() == 2) {
                            sftp.rmdir(fileOrFolderName);
                        }
                    }
                } else {
                    String file = fileOrFolderName;
                    if (file.equals(context.getResources().getString(R.string.explorer_goRoot)) || file.equals(context
                            .getResources().getString(R.string.explorer_goUp))) {
                        return;
                    } else {
                        sftp.rm(remoteListingPath + fileSeparator + fileOrFolderName);
                    }
                }
            } catch (SftpException exc) {
                // Any SftpException ends this call's remaining steps; callers higher in the
                // recursion continue with their other entries.
                Log.e("RASPMANAGER", "FtpAsyncTask deleteFiles() ERROR. Removing " + fileOrFolderName + " failed. Error = " + exc.getMessage());
            }
        }

        // Wraps a value in single quotes so the remote shell takes it literally
        private String shellQuote(String value) {
            // Closes the quote, adds an escaped quote and reopens it, so it's becomes 'it'\''s'. A
            // null value becomes the text null.
            return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
        }

        /**
         * Renames by running mv on an exec channel rather than through SFTP. Every exception is
         * caught, so one failed item does not stop the RENAME loop.
         */
        private void renameRemote(final String fileOrFolderName, final String newName) {
            try {
                if (session.isConnected()) {
                    ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
                    ChannelExec channelExec = (ChannelExec) session.openChannel("exec");

                    channelExec.setOutputStream(outputBuffer);
                    channelExec.setCommand("mv " + shellQuote(fileOrFolderName) + "  " + shellQuote(newName));

                    // connect(0) waits with no timeout; the 500 ms sleep gives the command time to
                    // run before the channel is closed.
                    channelExec.connect(0);
                    Thread.sleep(500L);
                    channelExec.disconnect();
                }
            } catch (Exception e) {
                ErrorLogger.log(e, new StringBuilder("copyFiles() sOrigName = " + fileOrFolderName + " , sNewName = " + newName + ". ERROR: "), "RASPMANAGER");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies recursively with cp -R into remotePath through an exec channel, waiting 500 ms
         * before disconnecting; every failure is only logged.
         */
        private void copyRemote(String fileOrFolderName, String remotePath) {
            try {
                if (session.isConnected()) {
                    ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
                    ChannelExec channelExec = (ChannelExec) session.openChannel("exec");

                    channelExec.setOutputStream(outputBuffer);
                    channelExec.setCommand("cp -R " + shellQuote(fileOrFolderName) + "  " + shellQuote(remotePath));
                    channelExec.connect(0);
                    Thread.sleep(500L);
                    channelExec.disconnect();
                }
            } catch (Exception e) {
                ErrorLogger.log(e, new StringBuilder("copyFiles() sCopy = " + fileOrFolderName + " , FtpPath = " + remotePath + ". ERROR: "), "RASPMANAGER");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Moves with mv into remotePath through an exec channel, using the same 500 ms wait and
         * catch-all logging as copyRemote.
         */
        private void moveRemote(String fileOrFolderName, String remotePath) {
            try {
                if (session.isConnected()) {
                    ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
                    ChannelExec channelExec = (ChannelExec) session.openChannel("exec");
                    channelExec.setOutputStream(outputBuffer);
                    channelExec.setCommand("mv " + shellQuote(fileOrFolderName) + "  " + shellQuote(remotePath));
                    channelExec.connect(0);
                    Thread.sleep(500L);
                    channelExec.disconnect();
                }
            } catch (Exception e) {
                ErrorLogger.log(e, new StringBuilder("copyFiles() sCopy = " + fileOrFolderName + " , FtpPath = " + remotePath + ". ERROR: "), "RASPMANAGER");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs wget on the remote host into the directory from sftp.pwd(), polling its output each
         * second to publish a percentage until the channel finishes or op becomes CANCEL_DOWNLOAD.
         */
        private void downloadFromUrl(String urlString) {
            try {

                if (session.isConnected()) {
                    ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
                    ChannelExec channelExec = (ChannelExec) session.openChannel("exec");
                    channelExec.setPtyType("dumb");
                    channelExec.setPty(true);
                    channelExec.setOutputStream(outputBuffer);
                    // The |& pipe sends wget's progress output to grep -o, which prints each match
                    // such as "42%" on its own line.
                    channelExec.setCommand("/usr/bin/wget " + shellQuote(urlString) + " -P " + shellQuote(sftp.pwd()) + " |& grep -o \"[0-9]\\+%\"");
                    channelExec.connect(0);

                    // Parse the last percentage printed by wget
                    while (!channelExec.isEOF() && !op.equals(FileOperation.CANCEL_DOWNLOAD)) {
                        int iProgress, endIndex, startIndex;
                        String sProgress = outputBuffer.toString();
                        // For a buffer "12%\n37%\n" the last '%' is at 6, the prefix "12%\n37" has
                        // its last newline at 3, and substring(4, 6) yields 37.
                        endIndex = outputBuffer.toString("UTF-8").lastIndexOf('%');
                        try {
                            String lastOutput;
                            if (endIndex != -1) {
                                lastOutput = outputBuffer.toString("UTF-8").substring(0, endIndex);
                                startIndex = lastOutput.lastIndexOf('\n');
                            } else {
                                // Without any '%' the whole buffer is parsed, which fails for
                                // empty or non-numeric text and lands in the fallback.
                                endIndex = outputBuffer.toString().length();
                                startIndex = 0;
                                lastOutput = sProgress;
                            }
                            sProgress = lastOutput.substring(startIndex + 1, endIndex);
                            iProgress = Integer.parseInt(sProgress);
                        } catch (Exception ex) {
                            // On any parse failure the bar keeps its current value, or 0 without a
                            // context.
                            iProgress = 0;
                            if (context != null) {
                                iProgress = dialog.progressBar.getProgress();
                            }
                        }
                        Log.v("RASPMANAGER", "sProgress = " + sProgress + " - iProgress = " + iProgress);
                        publishProgress(new Integer[]{iProgress});
                        // Polls once per second, so cancelling can take up to that long to be
                        // noticed.
                        Thread.sleep(1000L);
                    }
                    if (op.equals(FileOperation.CANCEL_DOWNLOAD)) {
                        // Stops the remote download by running pkill wget on a new exec channel.
                        channelExec = (ChannelExec) session.openChannel("exec");
                        channelExec.setPtyType("dumb");
                        channelExec.setPty(true);
                        channelExec.setCommand("/usr/bin/pkill wget");
                        channelExec.connect(0);
                    }
                }
            } catch (Exception e) {
                // Every failure is only logged, so the task still finishes and onPostExecute
                // closes the dialog.
                ErrorLogger.log(e, new StringBuilder("downloadFiles() sLink = " + urlString + ". ERROR: "), "RASPMANAGER");
            } catch (Throwable e) {
                Log.e("RASPMANAGER", "Unhandled exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
