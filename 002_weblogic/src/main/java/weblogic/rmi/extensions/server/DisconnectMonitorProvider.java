package weblogic.rmi.extensions.server;

import java.rmi.Remote;

import weblogic.rmi.extensions.DisconnectListener;

/**
 * A disconnect monitor for the references it knows how to watch.
 */
public interface DisconnectMonitorProvider
{
  /** @return false when this provider cannot watch the reference */
  boolean addDisconnectListener(Remote remoteRef, DisconnectListener listener);

  /** @return false when this provider does not watch the reference */
  boolean removeDisconnectListener(Remote remoteRef, DisconnectListener listener);
}
