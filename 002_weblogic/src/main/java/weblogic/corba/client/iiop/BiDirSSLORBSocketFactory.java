/*
 * Adds bidirectional IIOP on top of SSLORBSocketFactory. Endpoint lookup and the SSL connection
 * come from the superclass. A private BiDirSocketFactory installs the listen point, provides
 * server sockets and wraps each SSL socket as the control socket of a BiDirSocket.
 */
package weblogic.corba.client.iiop;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.omg.CORBA.ORB;

import weblogic.corba.client.cluster.DummySocket;
import weblogic.corba.client.security.SSLORBSocketFactory;

public class BiDirSSLORBSocketFactory extends SSLORBSocketFactory
{
  private BiDirSocketFactory factory=new BiDirSocketFactory();

  public ServerSocket createServerSocket(String socketType, int port) 
    throws IOException
  {
    if (DEBUG) p("createServerSocket("+socketType+", "+port+")");
    return factory.createServerSocket(port);
  }

  public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo socketInfo)
  {
    // Installs the listen point before delegating; only the first call on this factory does work.
    factory.initializeInterceptor(orb);
    return super.getEndPointInfo(orb,ior,socketInfo);
  }

  public Socket createSocket(SocketInfo socketInfo) 
    throws IOException
  {
    if (DEBUG) p("createSocket("+socketInfo.getHost()+":"+
      socketInfo.getPort()+", "+ socketInfo.getType()+")");
    Socket sock=null;
    try {
      // super.createSocket opens the SSL socket first. A ConnectException or
      // NoRouteToHostException from either step yields a DummySocket; any other SocketException
      // propagates.
      sock=factory.createSocket(socketInfo.getHost(),socketInfo.getPort(),super.createSocket(socketInfo));
    } catch (SocketException se){
      if ((se instanceof ConnectException) ||
	  (se instanceof NoRouteToHostException)) {
	if (DEBUG) p("created DummySocket()");
	return new DummySocket();
      } else throw se;
    }
    return sock;
  }    

  protected static void p(String s) 
  {
    System.err.println("<BiDirSSLORBSocketFactory> " + s);
  }    
}
