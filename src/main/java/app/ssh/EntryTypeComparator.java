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
        int lhsRank = typeRank(lhs);
        int rhsRank = typeRank(rhs);

        // Compares instead of subtracting, so extreme values cannot overflow into the wrong sign.
        return lhsRank == rhsRank ?
                0 :
                lhsRank < rhsRank ?
                        -1 :
                        1;
    }

    private static int typeRank(ChannelSftp.LsEntry entry) {
        return entry.getAttrs().getMTime();
    }
}
