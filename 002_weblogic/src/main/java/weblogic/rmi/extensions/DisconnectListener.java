package weblogic.rmi.extensions;

import java.util.EventListener;

/**
 * Told when the peer behind a monitored remote reference goes away.
 */
public interface DisconnectListener extends EventListener
{
  /**
   * The event's source is the reference this listener was added for.
   */
  void onDisconnect(DisconnectEvent event);
}
