/*
 * Bidirectional socket built on a TunneledSocketImpl and addressed to the target host and port.
 */
package weblogic.corba.client.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketImpl;

import weblogic.corba.client.iiop.BiDirSocket;
import weblogic.corba.client.iiop.BiDirSocketFactory;

public class TunneledSocket extends BiDirSocket {

	public TunneledSocket(
		String host,
		int port,
		String tunnelURL,
		BiDirSocketFactory factory)
		throws java.io.IOException {
		super(new TunneledSocketImpl(factory), new InetSocketAddress(host, port));
	}

	public TunneledSocket(
		String host,
		int port,
		String tunnelHost,
		int tunnelPort,
		BiDirSocketFactory factory) throws IOException {
		// The tunnel host and port go to the impl, kept apart from the target address given to the
		// parent.
		super(new TunneledSocketImpl(factory, tunnelHost, tunnelPort), new InetSocketAddress(host, port));
	}

	/**
	 * Wraps an impl that already exists, as TunneledServerSocket does for accepted connections.
	 */
	public TunneledSocket(SocketImpl impl, SocketAddress address) throws IOException 
		{ super(impl, address); }
}
