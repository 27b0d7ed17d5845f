package weblogic.corba.client.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketImpl;

import weblogic.corba.client.iiop.BiDirServerSocket;
import weblogic.corba.client.iiop.BiDirSocketFactory;

/**
 * Server socket that hands out accepted connections as TunneledSocket objects.
 *
 */
public class TunneledServerSocket extends BiDirServerSocket {

	public TunneledServerSocket(
		int port,
		BiDirSocketFactory factory)
		throws IOException {
		super(port, factory);
	}
	protected Socket createSocket(SocketImpl impl) throws IOException {
		// Create a TunneledSocket addressed to the impl's server host and port
		return new TunneledSocket(
				impl,
				new InetSocketAddress(
						((TunneledSocketImpl) impl).getServerHost(),
						((TunneledSocketImpl) impl).getServerPort()));
	}
}
