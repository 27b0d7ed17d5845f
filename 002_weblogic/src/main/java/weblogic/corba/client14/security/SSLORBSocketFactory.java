/*
 * Resolves IIOP endpoints to SSL or clear-text addresses and opens matching sockets.
 * getEndPointInfo decodes security components from an IOR's profile, preferring a CSI mechanism
 * list with a TLS transport and then an SSL transport component. It turns the result into an
 * SSLEndPointInfo and caches it per IOR. createSocket then uses the endpoint's type and SSLContext
 * to pick a socket factory, optionally tunneling SSL through an HTTP proxy named by system
 * properties, which are read once when the class loads.
 */
package weblogic.corba.client14.security;

import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.connection.GetEndPointInfoAgainException;
import com.sun.corba.se.connection.ORBSocketFactory;
import com.sun.corba.se.internal.core.IOR;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.SSLIOP.SSL;
import org.omg.SSLIOP.SSLHelper;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TaggedComponent;

import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * SSLORBSocketFactory is capable of using the Sun ORB to connect directly 
 * to a WebLogic Server with SSL enabled over a specific port. It also supports
 * the TLS_SEC_TRANS IOP component in IORs specifying SSL/TLS host:port
 * addresses for connecting dynamically.
 */
public class SSLORBSocketFactory implements ORBSocketFactory {
  /**
   * Cache from IOR to endpoint; clear-text fallback endpoints are stored too, so a cached IOR is
   * not decoded again.
   */
  private Hashtable epiCache = new Hashtable();

  /**
   * Each getter turns a failure reading system properties, such as a SecurityException, into a
   * default: debug off, no proxy host, port 0.
   */
  private static final boolean getDebug() {
    try {
      return Boolean.getBoolean("weblogic.debug.client.ssl");
    } catch (Exception e) {
      return false;
    }
  }
  private static final String getProxyHost() {
    try {
      return System.getProperty("iiops.ProxyHost");
    } catch (Exception e) {
      return null;
    }
  }
  /**
   * Defaults to 80 when iiops.ProxyPort is unset; the 0 returned on error leaves proxying
   * disabled, because createSocket requires a positive port.
   */
  private static final int getProxyPort() {
    try {
      return Integer.getInteger("iiops.ProxyPort", 80).intValue();
    } catch (Exception e) {
      return 0;
    }
  }

  protected final static boolean DEBUG = getDebug();
  private final static String proxyHost = getProxyHost();
  private final static int proxyPort = getProxyPort();

  public SSLORBSocketFactory() {
    if (DEBUG) p("initialized");

    // Only the string true, in any case, turns verification off; a denied property read leaves it
    // on.
    boolean ignoreHostname = false;
    try {
      String ignore = 
	System.getProperty("weblogic.security.SSL.ignoreHostnameVerification");
      if (ignore != null) {
	if (ignore.equalsIgnoreCase("true")) ignoreHostname = true;
      }
    } catch (SecurityException se) {
    }

    try {
      // install an accept-all hostname verifier only if verification is to be ignored
      if (ignoreHostname == true) {
	// Sets the JVM-wide default for HttpsURLConnection; any failure is swallowed.
	HttpsURLConnection.setDefaultHostnameVerifier(
         new HostnameVerifier() {
	  public boolean verify(String urlHostname, SSLSession session) {
            return true;
	  }
         });
      }
    } catch (Exception e) {}
  }

  public ServerSocket createServerSocket(String type, int port)
    throws IOException {

    if (DEBUG) p("createServerSocket(" + type + ", " + port + ")");
    // Only the SSL endpoint type gets an SSL server socket; every other type, including
    // IIOP_CLEAR_TEXT, gets a plain one.
    if (SSLEndPointInfo.IIOP_SSL_TYPE.equals(type)) {
      return SSLServerSocketFactory.getDefault().createServerSocket(port);
    } else {
      return ServerSocketFactory.getDefault().createServerSocket(port);
    }
  }

  public EndPointInfo getEndPointInfo(ORB orb, IOR ior, EndPointInfo previous) {
    if (DEBUG) p("getEndPointInfo(" + ior + ")");
    EndPointInfo epi;

    // check cache
    if ((epi = (EndPointInfo) epiCache.get(ior)) == null) {
      // The context may be null, in which case SSL sockets come from the default SSLSocketFactory.
      SSLContext 
	ctx = ORBHelper.getORBHelper().getSSLContext(orb);
      if (DEBUG && ctx != null) {
	p("getEndPointInfo() found SSLContext");
      }

      // CSI TLS/SSL
      boolean isCSI = true;
      TaggedComponent[] tc = 
	ior.getProfile().getIOPComponents(orb, TAG_CSI_SEC_MECH_LIST.value);

      // TAG_SSL_SEC_TRANS
      if (tc.length == 0) {
	tc = ior.getProfile().getIOPComponents
	        (orb, TAG_SSL_SEC_TRANS.value);
	isCSI = false;
      }

      if (tc.length > 0)  {
	// decode whatever components we have
	try {
	  // A CDR encapsulation codec from the ORB's CodecFactory decodes the raw component bytes;
	  // failures to resolve the factory or create the codec are UserExceptions caught below.
	  Codec c = CodecFactoryHelper
		      .narrow(orb.resolve_initial_references("CodecFactory"))
		        .create_codec(new Encoding(ENCODING_CDR_ENCAPS.value,
				                   (byte) 1,
				                   (byte) 2));

	  if (isCSI) {
	    if (DEBUG) p("found " + tc.length + " CompoundSecMechList components");

	    CompoundSecMechList csml =
	      CompoundSecMechListHelper
		.extract(c.decode_value(tc[0].component_data,
				        CompoundSecMechListHelper.type()));

	    if (csml.mechanism_list != null) {
	      for (int i=0; i<csml.mechanism_list.length; i++) {
	        TaggedComponent mech = csml.mechanism_list[i].transport_mech;
	        // There is no break, so if several mechanisms carry TLS addresses the last one wins,
	        // and only its first address is used.
	        if (mech.tag == TAG_TLS_SEC_TRANS.value) {
	          TLS_SEC_TRANS tls = TLS_SEC_TRANSHelper
	                                .extract(c.decode_value
	                                         (mech.component_data,
	                                          TLS_SEC_TRANSHelper
	                                            .type()));
	          if (tls.addresses.length > 0) {
		    if (DEBUG) {
		      p("found TAG_TLS_SEC_TRANS component " +
			 tls.addresses[0].host_name +
			 ":" +
			 tls.addresses[0].port);
		    }
	            // IDL unsigned short ports arrive as Java shorts, and masking restores the range 0
	            // to 65535; for example, port 60000 arrives as -5536, and -5536 & 0xffff gives
	            // 60000.
	            epi = new SSLEndPointInfo
				(tls.addresses[0].host_name,
				 tls.addresses[0].port & 0xffff,
				 SSLEndPointInfo.IIOP_SSL_TYPE,
				 ctx);
	          }
	        }
	      }
	    }

	  } else {
	    SSL ssl =
	      SSLHelper
	        .extract(c.decode_value(tc[0].component_data,
				        SSLHelper.type()));

	    if (DEBUG) p("found TAG_SSL_SEC_TRANS component " + ssl.port);
	    // The SSL component carries only a port, so the host comes from the profile's primary
	    // address.
	    epi = new SSLEndPointInfo
	          (ior.getProfile().getTemplate().getPrimaryAddress().getHost(),
	           ssl.port & 0xffff,
	           SSLEndPointInfo.IIOP_SSL_TYPE,
	           ctx);
	  }

	} catch (UserException ue) {
	  // A decoding failure leaves epi null, so the clear-text fallback below takes over.
	  if (DEBUG) {
	    ue.printStackTrace();
	    p("problem decoding TLS/SSL components in IOR");
	  }
	}

      } else {
	// see if we're a bootstrap IOR (NameService or INIT)
	// we need to guess the SSL port here
	String oid = new String(ior.getProfile().getObjectKey().getId().getId());
	// The object key bytes are turned into a String with the platform default charset before
	// comparison.
	if (oid.equals("NameService") || oid.equals("INIT")) {
	  epi = new SSLEndPointInfo
				(ior.getProfile().getTemplate().getPrimaryAddress().getHost(),
				 ior.getProfile().getTemplate().getPrimaryAddress().getPort(),
				 SSLEndPointInfo.IIOP_SSL_TYPE,
				 ctx);
	}
      }

      // fallback (no SSL enabled on remote server)
      if (epi == null) {
	  // Also reached when decoding failed or the mechanism list held no TLS address; the null
	  // context and clear-text type make createSocket use a plain socket.
	  epi = new SSLEndPointInfo
	          (ior.getProfile().getTemplate().getPrimaryAddress().getHost(),
	           ior.getProfile().getTemplate().getPrimaryAddress().getPort(),
	           "IIOP_CLEAR_TEXT",
	           null);
	  if (DEBUG) p("couldn't find TAG_TLS_SEC_TRANS component for " +
	                ior.getTypeId());
      }

      epiCache.put(ior, epi);
    }

    return epi;
  }

  public Socket createSocket(EndPointInfo ei)
    throws IOException, GetEndPointInfoAgainException {
    if (DEBUG) p("createSocket(" + ei.getHost() + ":" + ei.getPort() +
	", " + ei.getType() + ")");

    try {
      SocketFactory f;
      if (SSLEndPointInfo.IIOP_SSL_TYPE.equals(ei.getType())) {
	// The cast assumes any endpoint with the SSL type is an SSLEndPointInfo, as every one built
	// here is.
	if (((SSLEndPointInfo) ei).getContext() != null) {
	  f = ((SSLEndPointInfo) ei).getContext().getSocketFactory();
	} else {
	  f = SSLSocketFactory.getDefault();
	}
	// The proxy applies only to SSL endpoints; clear-text endpoints connect directly.
	if ((proxyHost != null) && (proxyPort > 0)) {
	  return createProxySSLSocket(
		 (SSLSocketFactory) f, 
		 ei.getHost(),
		 ei.getPort(),
	         proxyHost,
		 proxyPort);
	}
      } else {
	f = SocketFactory.getDefault();
      }
      return f.createSocket(ei.getHost(), ei.getPort());

    } catch (IOException ioe) {
      if (DEBUG) ioe.printStackTrace();
      throw ioe;
    } catch (IllegalStateException ise ) {
      if (DEBUG) ise.printStackTrace();
      throw ise;
    }
  }

  private static final Socket createProxySSLSocket(
    SSLSocketFactory factory,
    String host,
    int port,
    String proxyHost,
    int proxyPort) throws IOException {
    // Create the socket to the Proxy
    Socket m = SocketFactory.getDefault().createSocket(proxyHost, proxyPort);
    // Talk to the proxy
    String connect = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n\r\n";
    if (DEBUG) p("Proxy conect: " + connect);
    OutputStream out = m.getOutputStream();
    // The CONNECT line is followed by an empty line, so the proxy sees a complete request with no
    // headers; the bytes use the platform default charset.
    out.write(connect.getBytes());
    out.flush();
    DataInputStream in = new DataInputStream(m.getInputStream());
    
    String line = in.readLine();
    if (DEBUG) p("Proxy response: " + line);
    // A status line such as HTTP/1.1 200 Connection established yields the tokens HTTP/1.1 and
    // 200. Any status from 200 to 299 passes, while 407, or a missing or non-numeric second token,
    // raises ConnectException.
    StringTokenizer toks = new StringTokenizer(line);
    try { 
      toks.nextToken(); 
      int status = Integer.parseInt(toks.nextToken());
      if (status < 200 || status > 299) {
        throw new ConnectException("HTTP error: " + status);
      } else {
        if (DEBUG) p("Proxy connected: " + status);
      }
    } catch (NoSuchElementException nsee) {
      throw new ConnectException ("Bad HTTP response");
    } catch (NumberFormatException ne) {
      throw new ConnectException ("Bad HTTP response");
    }

    // Discard any headers
    String discard = null;
    // Headers are read until the first empty line. The SSL handshake then runs over the proxy
    // socket, and autoClose true makes closing the SSL socket close the proxy socket too.
    while ((discard = in.readLine()).length() > 0) {
      if (DEBUG) p("Discarding: " + discard);
    }

    // Go for the SSL Socket now
    return factory.createSocket(m, host, port, true);
  }

  protected static void p(String s) {
    System.err.println("<SSLORBSocketFactory> " + s);
  }
}
