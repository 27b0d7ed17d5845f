/*
 * Carries IIOP through an HTTPS tunnel. Endpoint lookup is inherited from SSLORBSocketFactory, but
 * both server and client sockets come from a TunneledSocketFactory set to the https scheme.
 * getEndPointInfo initializes the tunnel factory's interceptor with the ORB before the parent
 * resolves the endpoint, so this setup runs ahead of createSocket.
 */
package weblogic.corba.client14.http;

import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.connection.GetEndPointInfoAgainException;
import com.sun.corba.se.internal.core.IOR;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.omg.CORBA.ORB;

import weblogic.corba.client.http.TunneledSocketFactory;
import weblogic.corba.client14.security.SSLORBSocketFactory;

/**
 * Contacts the server through an HTTPS tunnel.
 */

public class TunneledSSLORBSocketFactory extends SSLORBSocketFactory {
  static final private String HTTPS_SCHEME = "https";
  private TunneledSocketFactory factory;

  public TunneledSSLORBSocketFactory() {
    this.factory = new TunneledSocketFactory();
    this.factory.setProtocolName(HTTPS_SCHEME);
  }

  public ServerSocket createServerSocket(String type, int port)
    throws IOException {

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
    // Only host and port are passed on; the endpoint type chosen by the parent is not consulted,
    // so the parent's SSL and proxy socket paths are bypassed.
    return this.factory.createSocket(ei.getHost(), ei.getPort());
  }

  protected static void p(String s) {
    System.err.println("<TunneledSSLORBSocketFactory> " + s);
  }

}
