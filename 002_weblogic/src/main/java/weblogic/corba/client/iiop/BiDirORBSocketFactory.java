/*
 * Plugs BiDirSocketFactory into the ORB's legacy socket factory hook for clear-text IIOP.
 * getEndPointInfo reduces each IOR to the host and port of its primary IIOP address, caches that
 * per IOR, and on every call lets the factory install its listen point into the BiDirInterceptor.
 * createSocket and createServerSocket then delegate to the same factory, so all sockets share one
 * advertised address and one pair of accept queues.
 */
package weblogic.corba.client.iiop;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.omg.CORBA.ORB;

import weblogic.corba.client.utils.EndPointInfo;

/**
 * An ORBSocketFactory that creates bidirectional sockets through a
 * BiDirSocketFactory and caches the end point info of each IOR.
 */

public class BiDirORBSocketFactory 
  implements ORBSocketFactory
{
  /**
   * Keyed by IOR. Entries are added on first lookup and never removed here.
   */
  private Hashtable epiCache=new Hashtable();

  final static protected boolean DEBUG=false;

  private BiDirSocketFactory factory;

  public BiDirORBSocketFactory()
  {
    this(new BiDirSocketFactory());
  }

  protected BiDirORBSocketFactory(BiDirSocketFactory factory)
  {
    this.factory=factory;
  }

  public ServerSocket createServerSocket(String socketType, int port) 
    throws IOException
  {
    return factory.createServerSocket(port);
  }

  public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo socketInfo)
  {
    SocketInfo epi=(SocketInfo)epiCache.get(ior);
    if (epi==null){
      // The cast assumes an IIOP profile template and throws ClassCastException for any other
      // kind.
      IIOPProfileTemplate itemp=(IIOPProfileTemplate)
       ior.getProfile().getTaggedProfileTemplate();
      IIOPAddress addr=itemp.getPrimaryAddress();
      epi=new EndPointInfo(addr.getHost(),addr.getPort(),"IIOP_CLEAR_TEXT");
      epiCache.put(ior,epi);
    }
    // Runs on every lookup, cached or not, but only the first call per factory does any work.
    factory.initializeInterceptor(orb);
    return epi;
  }

  public Socket createSocket(SocketInfo socketInfo) 
    throws IOException
  {
    // The socket type in socketInfo is ignored. A refused or unroutable connection comes back as a
    // DummySocket rather than an exception.
    return factory.createSocket(socketInfo.getHost(),socketInfo.getPort());
  }    

  protected static void p(String s) 
  {
    System.err.println("<BiDirORBSocketFactory> " + s);
  }    
}
