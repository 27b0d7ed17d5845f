package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;

/**
 * Server socket whose incoming connections are handed over by the
 * BiDirSocketFactory it was created by.
 */
public class BiDirServerSocket extends ServerSocket
{
  private BiDirSocketImpl myImpl=null;
  private BiDirSocketFactory factory;

  public BiDirServerSocket(int port,BiDirSocketFactory factory) 
    throws IOException
  {
    super(port);
    this.factory=factory;
  }

  public int getLocalPort()
  {
    // Reports the factory's port, the one advertised in the listen point, not the port bound by
    // the constructor.
    return factory.getLocalAddress().getPort();
  }

  public Socket accept() 
    throws IOException
  {
    if (DEBUG) p("accept()");
    // Returns a queued impl, or queues this socket and returns null. In the null case
    // accept(impl) fills myImpl, perhaps before this call returns.
    BiDirSocketImpl queued=factory.getOrQueueServerSocket(this);
    
    // null indicates queuing, rather than accepting
    synchronized(this){
      // An impl that accept(impl) delivered meanwhile is kept.
      if (queued!=null) myImpl=queued;
      // The loop guards against spurious wakeups. Interrupts are ignored, so accept blocks until
      // an impl arrives.
      while (myImpl==null) {
	try {
	  wait();
	} catch (InterruptedException ie) {
	}
      } 
      SocketImpl tmp=myImpl; 
      // Cleared so the next accept call waits for an impl of its own.
      myImpl=null;
      if (DEBUG) p("accept() succeeded");
      return createSocket(tmp);
    }
  }    

  protected Socket createSocket(SocketImpl impl) 
    throws IOException
  {
    return new BiDirSocket(impl,new InetSocketAddress(
      ((BiDirSocketImpl)impl).getServerHost(),
      ((BiDirSocketImpl)impl).getServerPort()));      
  }

  public synchronized void accept(BiDirSocketImpl impl)
  {
    if (DEBUG) p("accept("+impl+")");
    // Called by the factory when an impl is matched to this queued socket.
    myImpl=impl;
    notify();
  }
  
  // ========= Helper methods =========

  private final static boolean getDebug()
  {
    try {
      return Boolean.getBoolean("weblogic.debug.client.iiop");
    } catch (Exception e){
      return false;
    }
  }

  private final static void p(String s)
  {
    System.out.println("<BiDirServerSocket>: "+s);
  }

  private final static boolean DEBUG=getDebug();
}
