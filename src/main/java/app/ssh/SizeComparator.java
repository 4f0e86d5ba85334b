package app.ssh;

import com.jcraft.jsch.ChannelSftp;

import java.util.Comparator;

public final class SizeComparator
  implements Comparator
{
  public static final SizeComparator INSTANCE = new SizeComparator();
  
  @Override
  public final int compare(Object paramObject1, Object paramObject2)
  {
    ChannelSftp.LsEntry entry1 = (ChannelSftp.LsEntry)paramObject1;
    ChannelSftp.LsEntry entry2 = (ChannelSftp.LsEntry)paramObject2;
    int i = FtpTransfer.FtpAsyncTask.defaultCode;
    long l1 = entry1.getAttrs().getSize();
    long l2 = entry2.getAttrs().getSize();
    i = -1;
    if (l1 >= l2) {
      if (l1 == l2) {
        i = 0;
      } else {
        i = 1;
      }
    }
    return i;
  }
}
