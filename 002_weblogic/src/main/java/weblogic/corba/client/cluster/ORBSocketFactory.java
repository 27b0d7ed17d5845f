package weblogic.corba.client.cluster;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.omg.CORBA.ORB;

import weblogic.corba.client.utils.EndPointInfo;

/**
 * ORBSocketFactory for WebLogic.
 *
 */
public class ORBSocketFactory implements
	com.sun.corba.se.spi.legacy.connection.ORBSocketFactory {

	/**
	 * Debug flag.
	 */
	protected static final boolean DEBUG = false;

	/**
	 * Create a server-side socket.
	 *
	 * @param type  This represents the host IP address, but can be ignored for
	 *              iiop
	 * @param port  This is the port to which we bind
	 *
	 */
	public ServerSocket createServerSocket(String type, int port) throws IOException {
		// The type argument is not used; the socket binds the given port on all local addresses.
		return ServerSocketFactory.getDefault().createServerSocket(port);
	}

	/**
	 * Returns EndPointInfo for calling <code>createSocket</code>.
	 */
	public SocketInfo getEndPointInfo(ORB orb, IOR ior,
		SocketInfo socketInfo) {

		// The cast assumes the IOR's first profile is IIOP; any other profile type throws
		// ClassCastException.
		IIOPProfileTemplate iiopTemplate = (IIOPProfileTemplate) ior
			.getProfile().getTaggedProfileTemplate();
		IIOPAddress iiopAddress = iiopTemplate.getPrimaryAddress();
		// Only the primary address is used; alternate addresses in the profile are never tried
		// here.
		EndPointInfo ei = new EndPointInfo(iiopAddress.getHost(), iiopAddress
			.getPort(), "IIOP_CLEAR_TEXT");

		return ei;

	}

	/**
	 * Creates the client socket; a dummy socket is returned when the host
	 * cannot be reached.
	 */
	public Socket createSocket(SocketInfo si) throws IOException {
		try {
			Socket s = SocketFactory.getDefault().createSocket(si.getHost(),
				si.getPort());

			return s;

		} catch (SocketException se) {
			// Only refused connections and unreachable routes become a DummySocket; every other
			// SocketException is rethrown.
			if ((se instanceof ConnectException)
				|| (se instanceof NoRouteToHostException)) {
				// The caller receives a socket instead of an exception, so connection failure must
				// be detected on the returned socket.
				return new DummySocket();
			}

			throw se;
		}
	}

	/**
	 * Log a debug message.
	 */
	protected static void log(String s) {
		System.err.println("<ORBSocketFactory> " + s);
	}

}
