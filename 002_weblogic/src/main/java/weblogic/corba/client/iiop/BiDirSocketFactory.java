/*
 * Runs the client side of bidirectional IIOP. It reserves a local port to advertise and creates
 * BiDirSockets for outgoing calls. It also creates BiDirServerSockets whose accept() is fed from
 * this factory, and puts the advertised address into the ORB's BiDirInterceptor. Waiting server
 * sockets and incoming BiDirSocketImpls are matched first-in first-out through two queues under
 * one lock. A disconnect listener, registered on the first request after initialization, sets
 * peerGone.
 */
package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.IIOP.ListenPoint;

import weblogic.corba.client.ClientORBInitializer;
import weblogic.corba.client.cluster.DummySocket;
import weblogic.corba.client.utils.ORBWrapper;
import weblogic.rmi.extensions.DisconnectEvent;
import weblogic.rmi.extensions.DisconnectListener;

/**
 * Creates BiDirSockets and BiDirServerSockets. The factory is needed so 
 * that BiDirServerSockets can register themselves, and incoming socket
 * impls can be handed to those pre-registered server sockets. Also,
 * this factory is where the BiDirInterceptor is resolved. This is
 * accomplished with the initializeInterceptor() method.
 */

public class BiDirSocketFactory
  implements RMIClientSocketFactory, RMIServerSocketFactory
{
  private final static boolean getDebug()
  {
    try {
      return Boolean.getBoolean("weblogic.debug.client.iiop");
    } catch (Exception e){
      return false;
    }
  }

  protected final static boolean DEBUG=getDebug();

  // queues for accept()'s - an impl may arrive before a server
  // socket is waiting for it, and vice versa
  private final LinkedList serverSockets = new LinkedList ();
  /**
   * Both queues are touched only under the serverSockets lock. After each call at most one of them
   * is non-empty, since an item is queued only when the other queue is empty.
   */
  private final LinkedList serverImpls = new LinkedList ();
  private boolean initialized=false;
  private ServerSocket dummySocket;
  private InetSocketAddress localAddress;
  private boolean peerGone=false;

  public BiDirSocketFactory()
  {
    if (DEBUG) p("initialized");
    try {
      // Port 0 binds any free port, and the socket stays open so the port stays reserved.
      // localAddress is what the listen point and BiDirServerSocket.getLocalPort report. If
      // binding or host lookup fails, the error is only printed in debug mode and localAddress
      // stays null.
      dummySocket=new ServerSocket(0);
      localAddress=new InetSocketAddress(InetAddress.getLocalHost(),
	                                 dummySocket.getLocalPort());
    } catch (IOException ioe){
      if (DEBUG) ioe.printStackTrace();
    }
  }
  
  /**
   * Creates a ServerSocket that registers itself with this factory
   * when accepting connections.
   */
  public ServerSocket createServerSocket(int port) 
    throws IOException
  {
    if (DEBUG) p("createServerSocket("+port+")");
    // The returned socket binds the given port itself, but its accept() is served from this
    // factory's queues.
    return new BiDirServerSocket(port,this);
  }    

  public Socket createSocket(String host, int port)
    throws IOException
  {
    if (DEBUG) p("createSocket("+host+":"+port+")");
    Socket s=null;
    try {
      s=new BiDirSocket(host,port,this);
    } catch (SocketException se){
      // Only refused or unroutable connections become a DummySocket. Other SocketExceptions, and
      // IOExceptions that are not SocketExceptions, reach the caller.
      if ((se instanceof ConnectException) ||
	  (se instanceof NoRouteToHostException)) {
	if (DEBUG) p("created DummySocket()");
	return new DummySocket();
      } else throw se;
    }
    return s;
  }

  public Socket createSocket(String host, int port, Socket ctrl)
    throws IOException
  {
    if (DEBUG) p("createSocket("+host+":"+port+")");
    // No DummySocket fallback here; BiDirSSLORBSocketFactory catches connect failures around this
    // call.
    return new BiDirSocket(host,port,ctrl,this);
  }    

  public void initializeInterceptor(final ORB orb)
  {
    if (DEBUG) p("initializeInterceptor("+orb+")");
    // Double-checked flag. initialized is set before resolving, so after an InvalidName later
    // calls do not retry.
    if (!initialized) synchronized(this){
    if (!initialized) {
      try {
	initialized=true;
	final BiDirInterceptor biDirInter=
	  (BiDirInterceptor)orb.resolve_initial_references("BiDirInterceptor");
	// The port is narrowed to short, Java's mapping of the IDL unsigned short. For example, 40000
	// reads as -25536 in Java but keeps the same 16 bits on the wire.
	biDirInter.setListenPoint(new ListenPoint(localAddress.getAddress().getHostAddress(),
						  (short)localAddress.getPort()));
	// The interceptor runs this once, on the next send_request, under its own lock. It registers a
	// BiDirListener for this ORB with the client disconnect monitor, silently drops INTERNAL and
	// prints any other exception.
	biDirInter.setDeferredRegistration(new Runnable(){
	  public void run()
	  {
	    try {
	      ClientORBInitializer.getDisconnectMonitor().
		addDisconnectListener(new ORBWrapper(orb), new BiDirListener());
	    } catch (INTERNAL intln){
	    } catch (Exception ioe){
	      ioe.printStackTrace();
	    }
	  }
	});
      } catch (InvalidName in){
	if (DEBUG) in.printStackTrace();
      }
    }}
  }

  InetSocketAddress getLocalAddress()
  {
    return localAddress;
  }

  // ========= Helper methods =========

  BiDirSocketImpl getOrQueueServerSocket(ServerSocket sock)
  {
    // BiDirServerSocket.accept calls this before taking its own lock. A null result means the
    // socket was queued and will later receive an impl through accept(impl).
    if (DEBUG) p("getOrQueueServerSocket("+sock+")");
    synchronized(serverSockets){
      try {
	// take a pending impl if one is queued
	return (BiDirSocketImpl)serverImpls.removeFirst();
      } catch (NoSuchElementException nse) {
	// add to socket queue, and null to caller
	serverSockets.add(sock);
	return null;
      }
    }
  }

  void acceptOrQueueServerImpl(BiDirSocketImpl impl)
  {
    if (DEBUG) p("acceptOrQueueServerImpl("+impl+")");
    synchronized(serverSockets){
      // Hands the impl to the oldest waiting server socket, taking that socket's lock while
      // holding serverSockets. This lock order holds because the socket calls
      // getOrQueueServerSocket outside its own lock.
      try {
	((BiDirServerSocket)serverSockets.removeFirst()).accept(impl);
      } catch (NoSuchElementException nse) {
	serverImpls.add(impl);
      }
    }
  }

  boolean isPeerGone()
  {
    // Turns true on the first disconnect event for the registered ORB and is never reset by this
    // class.
    return peerGone;
  }

  private final class BiDirListener implements DisconnectListener
  {
    public void onDisconnect(DisconnectEvent ev)
    {
      peerGone=true;
    }
  }

  // ========= Debug methods =========

  protected static void p(String s)
  {
    System.err.println("<BiDirSocketFactory> "+s);
  }
}
