/*
 * Supplies the ORB with clear-text sockets. Server sockets come from the platform default factory,
 * and each endpoint is the IOR's primary host and port, typed IIOP_CLEAR_TEXT. Client sockets
 * connect straight to that host and port. The ORB hands the result of getEndPointInfo to
 * createSocket, so the two calls share no state here.
 */
package weblogic.corba.client14.cluster;

import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.connection.GetEndPointInfoAgainException;
import com.sun.corba.se.internal.core.IOR;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.omg.CORBA.ORB;

import weblogic.corba.client.cluster.DummySocket;

public class ORBSocketFactory implements com.sun.corba.se.connection.ORBSocketFactory {
  protected static final boolean DEBUG = false;

  public ServerSocket createServerSocket(String type, int port)
    throws IOException {

    return ServerSocketFactory.getDefault().createServerSocket(port);
  }

  public EndPointInfo getEndPointInfo(
    ORB orb,
    IOR ior,
    EndPointInfo previous) {

    // The previous endpoint is ignored and nothing is cached, so every lookup rebuilds the
    // endpoint from the IOR profile.
    return new weblogic.corba.client14.utils.EndPointInfo
        (ior.getProfile().getTemplate().getPrimaryAddress().getHost(),
         ior.getProfile().getTemplate().getPrimaryAddress().getPort(),
         "IIOP_CLEAR_TEXT");
  }

  public Socket createSocket(EndPointInfo ei)
    throws IOException,
	   GetEndPointInfoAgainException {
    try {
      return SocketFactory.getDefault().createSocket(ei.getHost(), ei.getPort());

    } catch (SocketException se) {
      // assume we should failover and return an unbound Socket
      if (se instanceof ConnectException ||
	  se instanceof NoRouteToHostException) {
	// ConnectException and NoRouteToHostException are the only SocketException subtypes handled
	// here; any other socket error is rethrown below.
	return new DummySocket();
      }

      throw se;
    }
  }

  protected static void p(String s) {
    System.err.println("<ORBSocketFactory> " + s);
  }
}
