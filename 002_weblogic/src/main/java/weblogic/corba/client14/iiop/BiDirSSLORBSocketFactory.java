/*
 * Layers bidirectional GIOP on top of SSL. The inherited SSLORBSocketFactory resolves and caches
 * endpoints and opens the underlying socket, and BiDirSocketFactory then wraps that socket for the
 * bidirectional connection. Server sockets come from BiDirSocketFactory rather than from the
 * parent's type-based choice. getEndPointInfo initializes the interceptor with the ORB before
 * delegating, and a refused or unroutable connection yields a DummySocket instead of an exception.
 */
package weblogic.corba.client14.iiop;

import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.connection.GetEndPointInfoAgainException;
import com.sun.corba.se.internal.core.IOR;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.omg.CORBA.ORB;

import weblogic.corba.client.cluster.DummySocket;
import weblogic.corba.client.iiop.BiDirSocketFactory;
import weblogic.corba.client14.security.SSLORBSocketFactory;

/**
 * Contacts server objects with BI-Directional GIOP and IIOP over SSL
 *
 * @see weblogic.corba.client.iiop.BiDirSocketFactory
 * @see weblogic.corba.client14.iiop.BiDirORBSocketFactory
 */

public class BiDirSSLORBSocketFactory extends SSLORBSocketFactory {

  private BiDirSocketFactory factory;

  public BiDirSSLORBSocketFactory() {
    this.factory = new BiDirSocketFactory();
  }

  public ServerSocket createServerSocket(String type, int port)
    throws IOException {

    // DEBUG is inherited from the parent and follows the weblogic.debug.client.ssl system
    // property.
    if (DEBUG) {
      p("createServerSocket(" + type + ", " + port + ")");
    }
    return this.factory.createServerSocket(port);
  }

  public EndPointInfo getEndPointInfo(ORB orb, IOR ior, EndPointInfo previous) {
    this.factory.initializeInterceptor(orb);
    return super.getEndPointInfo(orb, ior, previous);
  }

  public Socket createSocket(EndPointInfo ei)
    throws IOException, GetEndPointInfoAgainException {
    if (DEBUG) {
      p("createSocket(" + ei.getHost() + ":" + ei.getPort() +
	", " + ei.getType() + ")");
    }
    // The parent's socket may be SSL, clear text when the IOR had no SSL components, or SSL
    // tunneled through the configured proxy; the BiDir factory receives it as given.
    try {
      // create SSL connection first
      Socket n = super.createSocket(ei);
    
      // open BiDir tunnel over it
      return this.factory.createSocket(ei.getHost(), ei.getPort(), n);

    } catch (SocketException se) {
      // assume we should failover and return an unbound Socket
      if (se instanceof ConnectException ||
	  se instanceof NoRouteToHostException) {
	if (DEBUG) p("created DummySocket()");
	return new DummySocket();
      }

      throw se;
    }
  }

 
  protected static void p(String s) {
    System.err.println("<BiDirSSLORBSocketFactory> " + s);
  }
}
