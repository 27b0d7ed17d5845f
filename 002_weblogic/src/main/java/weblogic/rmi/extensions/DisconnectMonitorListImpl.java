package weblogic.rmi.extensions;

import java.rmi.Remote;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.rmi.extensions.server.DisconnectMonitorProvider;

/**
 * The DisconnectMonitor of the process: it hands each reference to the first registered
 * provider that can watch it.
 */
public final class DisconnectMonitorListImpl implements DisconnectMonitor
{
  private static final DisconnectMonitorListImpl INSTANCE = new DisconnectMonitorListImpl();

  /**
   * Static and copy-on-write: a provider may be added while listeners are being added, and each
   * loop walks a snapshot taken when it starts.
   */
  private static final List<DisconnectMonitorProvider> providers =
    new CopyOnWriteArrayList<DisconnectMonitorProvider>();

  private DisconnectMonitorListImpl() {}

  public static void addDisconnectMonitorProvider(DisconnectMonitorProvider provider)
  {
    providers.add(provider);
  }

  /** Binds the monitor as "DisconnectMonitor" in the given context. */
  public static void bindToJNDI(Context ctx) throws NamingException
  {
    // bind, not rebind: binding twice into the same context throws NameAlreadyBoundException.
    ctx.bind("DisconnectMonitor", INSTANCE);
  }

  public void addDisconnectListener(Remote remoteRef, DisconnectListener listener)
    throws DisconnectMonitorUnavailableException
  {
    // Providers are asked in the order they were added, and the first that accepts wins; with none
    // added, this always throws.
    for (DisconnectMonitorProvider provider : providers)
    {
      if (provider.addDisconnectListener(remoteRef, listener)) return;
    }
    throw new DisconnectMonitorUnavailableException("No disconnect monitor for [" + remoteRef + "]");
  }

  public void removeDisconnectListener(Remote remoteRef, DisconnectListener listener)
    throws DisconnectMonitorUnavailableException
  {
    for (DisconnectMonitorProvider provider : providers)
    {
      // Stops at the first provider that says it watches the reference.
      if (provider.removeDisconnectListener(remoteRef, listener)) return;
    }
    throw new DisconnectMonitorUnavailableException("No disconnect monitor for [" + remoteRef + "]");
  }
}
