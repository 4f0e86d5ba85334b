/*
 * Supplies one shared, stateless comparator that ranks SFTP listing entries by remote modification
 * time; FtpTransfer picks it when the sort key is 2.
 */
package app.ssh;

import com.jcraft.jsch.ChannelSftp;

import java.util.Comparator;

/**
 * Orders entries by the modification time (getMTime), lowest first.
 */
public final class EntryTypeComparator implements Comparator<ChannelSftp.LsEntry> {
    public static final EntryTypeComparator INSTANCE = new EntryTypeComparator();

    @Override
    public int compare(ChannelSftp.LsEntry lhs, ChannelSftp.LsEntry rhs) {
        int lhsTime = modificationTime(lhs);
        int rhsTime = modificationTime(rhs);

        // Compares explicitly instead of subtracting, so timestamps far apart cannot overflow an
        // int; for example 100 against 200 gives -1 and equal times give 0.
        return lhsTime == rhsTime ?
                0 :
                lhsTime < rhsTime ?
                        -1 :
                        1;
    }

    private static int modificationTime(ChannelSftp.LsEntry entry) {
        return entry.getAttrs().getMTime();
    }
}
