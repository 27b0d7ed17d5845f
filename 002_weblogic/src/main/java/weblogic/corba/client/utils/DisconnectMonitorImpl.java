package weblogic.corba.client.utils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weblogic.rmi.extensions.DisconnectEvent;
import weblogic.rmi.extensions.DisconnectListener;
import weblogic.rmi.extensions.DisconnectMonitorListImpl;
import weblogic.rmi.extensions.server.DisconnectMonitorProvider;

/**
 * The client's disconnect monitor: once a second it checks each watched reference, a CORBA
 * object (does it still exist?) or an ORBWrapper (does its server still take connections?),
 * and tells the listeners of each one that is gone, once.
 */
public class DisconnectMonitorImpl implements DisconnectMonitorProvider
{
  private static final long POLL_MILLIS = 1000;

  /**
   * Insertion order means references are checked in the order they were first watched. Guarded by
   * this.
   */
  private final Map<Remote, List<DisconnectListener>> watched = new LinkedHashMap<Remote, List<DisconnectListener>>();
  private Thread poller;

  public DisconnectMonitorImpl()
  {
    // Each instance registers itself with DisconnectMonitorListImpl when made.
    DisconnectMonitorListImpl.addDisconnectMonitorProvider(this);
  }

  public synchronized boolean addDisconnectListener(Remote remoteRef, DisconnectListener listener)
  {
    // Only these two kinds of reference can be checked. For others the listener is not added and
    // false is returned.
    if (!(remoteRef instanceof org.omg.CORBA.Object) && !(remoteRef instanceof ORBWrapper)) return false;
    List<DisconnectListener> listeners = watched.get(remoteRef);
    if (listeners == null) watched.put(remoteRef, listeners = new ArrayList<DisconnectListener>());
    // Adding the same listener twice makes it called twice, and one remove takes away one entry.
    listeners.add(listener);
    // Started on the first listener and never reset. It runs until interrupted, even with nothing
    // watched, and is a daemon so it does not keep the JVM alive.
    if (poller == null) {
      poller = new Thread(new Runnable() {
        public void run() { poll(); }
      }, "DisconnectMonitor");
      poller.setDaemon(true);
      poller.start();
    }
    return true;
  }

  public synchronized boolean removeDisconnectListener(Remote remoteRef, DisconnectListener listener)
  {
    List<DisconnectListener> listeners = watched.get(remoteRef);
    if (listeners == null || !listeners.remove(listener)) return false;
    if (listeners.isEmpty()) watched.remove(remoteRef);
    return true;
  }

  private void poll()
  {
    while (true) {
      try {
        Thread.sleep(POLL_MILLIS);
      } catch (InterruptedException ex) {
        return;
      }
      List<Remote> refs;
      synchronized (this) {
        // The snapshot is copied under the lock and checked outside it. A check can block, and
        // listeners may be added or removed meanwhile.
        refs = new ArrayList<Remote>(watched.keySet());
      }
      for (Remote ref : refs) {
        Throwable gone = check(ref);
        if (gone == null) continue;
        List<DisconnectListener> listeners;
        synchronized (this) {
          // Removing before notifying reports each disconnect once. Null means the reference was
          // unwatched after the snapshot.
          listeners = watched.remove(ref);
        }
        if (listeners == null) continue;
        DisconnectEvent event = new DisconnectEvent(ref, gone);
        // Listeners run on the poller thread, outside the lock. A RuntimeException from one ends
        // the poller thread.
        for (DisconnectListener listener : listeners) listener.onDisconnect(event);
      }
    }
  }

  /** @return why the reference's peer is gone, or null while it is there */
  private static Throwable check(Remote ref)
  {
    try {
      // Only ORBs of the com.sun.corba.se implementation pass this cast. A refused or timed-out
      // connect to the initial host and port is an IOException, meaning gone.
      if (ref instanceof ORBWrapper) {
        com.sun.corba.se.spi.orb.ORBData data =
          ((com.sun.corba.se.spi.orb.ORB)((ORBWrapper)ref).getORB()).getORBData();
        Socket probe = new Socket();
        try {
          probe.connect(new InetSocketAddress(data.getORBInitialHost(), data.getORBInitialPort()), (int)POLL_MILLIS);
        } finally {
          probe.close();
        }
        return null;
      }
      // Only the three CORBA exceptions caught below count as gone. Any other exception
      // propagates.
      return ((org.omg.CORBA.Object)ref)._non_existent() ? new org.omg.CORBA.OBJECT_NOT_EXIST() : null;
    } catch (org.omg.CORBA.COMM_FAILURE | org.omg.CORBA.TRANSIENT | org.omg.CORBA.OBJECT_NOT_EXIST ex) {
      return ex;
    } catch (java.io.IOException ex) {
      return ex;
    }
  }
}
