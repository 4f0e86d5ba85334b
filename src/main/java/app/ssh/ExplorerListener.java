/*
 * Single-method callback that SftpExplorer implements and forwards to its own listener.
 */
package app.ssh;

public abstract interface ExplorerListener
{
  public abstract void notifyFinished();
}
