/*
 * Orders SFTP listing entries by ascending size. A smaller left entry gives -1, equal sizes give
 * 0, and a larger one gives 1. For example, 100 against 2048 bytes returns -1.
 */
package app.ssh;

import com.jcraft.jsch.ChannelSftp;

import java.util.Comparator;

public final class SizeComparator
  implements Comparator
{
  public static final SizeComparator INSTANCE = new SizeComparator();
  
  @Override
  public final int compare(Object left, Object right)
  {
    ChannelSftp.LsEntry entry1 = (ChannelSftp.LsEntry)left;
    ChannelSftp.LsEntry entry2 = (ChannelSftp.LsEntry)right;
    long leftSize = entry1.getAttrs().getSize();
    long rightSize = entry2.getAttrs().getSize();
    // -1 is kept only when the left size is smaller.
    int result = -1;
    if (leftSize >= rightSize) {
      if (leftSize == rightSize) {
        result = 0;
      } else {
        result = 1;
      }
    }
    return result;
  }
}
