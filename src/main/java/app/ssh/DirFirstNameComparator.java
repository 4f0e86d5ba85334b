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
    boolean bool1 = entry1.j.c();int k = 1;
    int j;
    if ((!bool1) || (entry2.j.c())) {
      if ((entry1.j.c()) || (!entry2.j.c())) {
        if (!entry1.j.c())
        {
          if ((entry1.j.d()) && (!entry2.j.d())) {
            j = -1;
          } else if ((!entry1.j.d()) && (entry2.j.d())) {
            j = k;
          } else {
            entry1.j.d();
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
    return entry1.h.compareToIgnoreCase(entry2.h);
  }
}
