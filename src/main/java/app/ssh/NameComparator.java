/*
 * Sorts SFTP listing entries alphabetically by file name, ignoring case, through one shared
 * instance; FtpTransfer uses it for sort key 0.
 */
package app.ssh;

import com.jcraft.jsch.ChannelSftp;

import java.util.Comparator;

public final class NameComparator implements Comparator<ChannelSftp.LsEntry> {
    public static final NameComparator INSTANCE = new NameComparator();

    @Override
    public int compare(ChannelSftp.LsEntry lhs, ChannelSftp.LsEntry rhs) {
        return lhs.getFilename().compareToIgnoreCase(rhs.getFilename());
    }
}
