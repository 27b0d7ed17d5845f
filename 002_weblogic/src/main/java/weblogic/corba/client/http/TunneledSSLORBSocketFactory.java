/*
 * Secure IIOP ORB socket factory that makes its server and client sockets through a
 * TunneledSocketFactory switched to the https scheme. Endpoint lookup still goes through the SSL
 * parent, after the tunnel factory's interceptor is set up for the ORB.
 */
package weblogic.corba.client.http;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.omg.CORBA.ORB;

import weblogic.corba.client.security.SSLORBSocketFactory;

/**
 * This is the tunneling version of the secure IIOP socket factory.
 *
 */
public class TunneledSSLORBSocketFactory extends SSLORBSocketFactory {

	private static final String HTTPS_SCHEME = "https";

	private TunneledSocketFactory factory = new TunneledSocketFactory();

	public TunneledSSLORBSocketFactory() {
		factory.setProtocolName(HTTPS_SCHEME);
	}

	public ServerSocket createServerSocket(String type, int port) throws IOException {

		if (DEBUG) {
			log("createServerSocket(" + type + ", " + port + ")");
		}

		return factory.createServerSocket(port);
	}

	public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo info) {
		// Runs on every endpoint lookup, before the parent resolves the endpoint from the IOR.
		factory.initializeInterceptor(orb);
		return super.getEndPointInfo(orb, ior, info);
	}

	public Socket createSocket(SocketInfo info) throws IOException {

		if (DEBUG) {
			log("createSocket(" + info.getHost() + ":" + info.getPort() + ", " + info.getType() + ")");
		}

		// Only the host and port go on to the tunnel factory; the SocketInfo type is logged but
		// not used.
		return factory.createSocket(info.getHost(), info.getPort());
	}

	/**
	 * Log a debug message.
	 */
	protected static void log(String s) {
		System.err.println("<TunneledSSLORBSocketFactory> " + s);
	}

}
