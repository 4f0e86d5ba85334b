package app.ssh;

import com.jcraft.jsch.ChannelSftp;

import java.util.Comparator;

// Orders directories first, then links, then by name ignoring case
public final class DirFirstNameComparator
  implements Comparator
{
  public static final DirFirstNameComparator INSTANCE = new DirFirstNameComparator();
  
  @Override
  public final int compare(Object paramObject1, Object paramObject2)
  {
    ChannelSftp.LsEntry entry1 = (ChannelSftp.LsEntry)paramObject1;
    ChannelSftp.LsEntry entry2 = (ChannelSftp.LsEntry)paramObject2;
    int i = FtpTransfer.FtpAsyncTask.defaultCode;
    boolean bool1 = entry1.getAttrs().isDir();int k = 1;
    int j;
    if ((!bool1) || (entry2.getAttrs().isDir())) {
      if ((entry1.getAttrs().isDir()) || (!entry2.getAttrs().isDir())) {
        if (!entry1.getAttrs().isDir())
        {
          if ((entry1.getAttrs().isLink()) && (!entry2.getAttrs().isLink())) {
            j = -1;
          } else if ((!entry1.getAttrs().isLink()) && (entry2.getAttrs().isLink())) {
            j = k;
          } else {
            entry1.getAttrs().isLink();
            j = 0;
          }
        }
        else {
          j = 0;
        }
      }
      else {
        j = k;
      }
    } else {
      j = -1;
    }
    if (j != 0) {
      return j;
    }
    return entry1.getFilename().compareToIgnoreCase(entry2.getFilename());
  }
}
