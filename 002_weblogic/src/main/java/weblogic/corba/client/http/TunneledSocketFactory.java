package weblogic.corba.client.http;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import weblogic.corba.client.iiop.BiDirSocketFactory;

/**
 * Factory protocol for tunneled socket implementation.
 *
 */
public class TunneledSocketFactory extends BiDirSocketFactory {

	/**
	 * The scheme (e.g. http or https) to actually use for tunneling.
	 */
	private String scheme;

	/** 
	 * The tunnel host actually connected to for tunneling.
	 */
	private String tunnelHost;

	/** 
	 * The tunnel port actually connected to for tunneling.
	 */
	private int tunnelPort;

	/**
	 * Table of cluster members.
	 */
	private Hashtable clusterMembers = new Hashtable();
	
	private String tunnelCookiePrefix;
	
	/**
	 * Maps a requested "host:port" to the tunnel "host:port" used for it.
	 */
	private static Hashtable tunnelTable = new Hashtable();

	/**
	 * Default constructor.
	 */
	public TunneledSocketFactory() {
		super();
		
		if (DEBUG) {
			log("initialized");
		}
		
		this.scheme = HTTP_SCHEME;
	}

	static final String HTTP_SCHEME = "http";

	public void setProtocolName(String scheme) {
		this.scheme = scheme;
	}

	public String getProtocolName() {
		return scheme;
	}

	public Hashtable getClusterMembers() {
		return clusterMembers;
	}

	public void setClusterMembers(Hashtable clusterMembers) {
		this.clusterMembers = clusterMembers;
	}

	public String getTunnelHost() {
		return tunnelHost;
	}

	public int getTunnelPort() {
		return tunnelPort;
	}

	public String getTunnelCookiePrefix() {
		return tunnelCookiePrefix;
	}
	
	public void setTunnelCookiePrefix(String tunnelCookiePrefix) {		
		this.tunnelCookiePrefix = tunnelCookiePrefix;
	}	

	public ServerSocket createServerSocket(int port) throws IOException {
		
		if (DEBUG) {
			log("createServerSocket(" + port + ")");
		}
		
		return new TunneledServerSocket(port, this);
	}

	public Socket createSocket(String host, int port) throws IOException {
		
		// Parameters are the requested endpoint; the field values are the tunnel actually used.
		String tunnel = (String) tunnelTable.get(host + ":" + port);
		
		// The tunnel endpoint is fixed on the first call; later calls reuse it for every target.
		if ((this.tunnelHost == null)) {
			if (tunnel != null) {
				// Stored values are "host:port"; the split is at the first colon, so an IPv6 host
				// literal would split wrongly.
				int sep = tunnel.indexOf(':');
				this.tunnelHost = tunnel.substring(0, sep);
				this.tunnelPort = Integer.parseInt(tunnel.substring(sep + 1));
			} else {
				this.tunnelHost = host;
				this.tunnelPort = port;
			}
		}
		
		if (tunnel == null) {
			// Records that this target is reached through this factory's tunnel, for factories
			// created later.
			tunnelTable.put(host + ":" + port, this.tunnelHost + ":" + this.tunnelPort);
		}
		
		if (DEBUG) {
			log("createSocket(" + this.tunnelHost + ":" + this.tunnelPort + " -> " 
			              + host + ":" + port + ")");
		}
		
		// the socket connects to the target; its impl talks HTTP to the tunnel
		return new TunneledSocket(host, port, this.tunnelHost, this.tunnelPort, this);
	}

	protected static void log(String s) {
		System.err.println("<TunneledSocketFactory> " + s);
	}
}
