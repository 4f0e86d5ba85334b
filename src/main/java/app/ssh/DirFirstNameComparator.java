/*
 * Sorts SFTP listing entries. It takes raw Object arguments and casts them to ChannelSftp.LsEntry,
 * so any other element type throws ClassCastException.
 */
package app.ssh;

import com.jcraft.jsch.ChannelSftp;

import java.util.Comparator;

// Orders directories first, then links, then by name ignoring case
public final class DirFirstNameComparator
  implements Comparator
{
  public static final DirFirstNameComparator INSTANCE = new DirFirstNameComparator();
  
  @Override
  public final int compare(Object left, Object right)
  {
    ChannelSftp.LsEntry entry1 = (ChannelSftp.LsEntry)left;
    ChannelSftp.LsEntry entry2 = (ChannelSftp.LsEntry)right;
    boolean firstIsDir = entry1.getAttrs().isDir();
    int result;
    // When exactly one entry is a directory, the result is decided here: -1 if it is the first, 1
    // if it is the second. Two directories, or two entries equal in link status, tie here.
    if ((!firstIsDir) || (entry2.getAttrs().isDir())) {
      if ((entry1.getAttrs().isDir()) || (!entry2.getAttrs().isDir())) {
        if (!entry1.getAttrs().isDir())
        {
          if ((entry1.getAttrs().isLink()) && (!entry2.getAttrs().isLink())) {
            result = -1;
          } else if ((!entry1.getAttrs().isLink()) && (entry2.getAttrs().isLink())) {
            result = 1;
          } else {
            result = 0;
          }
        }
        else {
          result = 0;
        }
      }
      else {
        result = 1;
      }
    } else {
      result = -1;
    }
    if (result != 0) {
      return result;
    }
    // Ties fall through to a case-insensitive name comparison, so "docs" sorts before "Music".
    return entry1.getFilename().compareToIgnoreCase(entry2.getFilename());
  }
}
