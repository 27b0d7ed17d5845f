package weblogic.rmi.extensions;

import java.rmi.Remote;

/**
 * Registers listeners to be told when the peer behind a remote reference goes away.
 */
public interface DisconnectMonitor
{
  /**
   * Throws DisconnectMonitorUnavailableException when the reference cannot be watched.
   */
  void addDisconnectListener(Remote remoteRef, DisconnectListener listener)
    throws DisconnectMonitorUnavailableException;

  void removeDisconnectListener(Remote remoteRef, DisconnectListener listener)
    throws DisconnectMonitorUnavailableException;
}
