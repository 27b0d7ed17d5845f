/*
 * Gives the ORB sockets for IIOP and chooses SSL or plain connections per object reference.
 * getEndPointInfo reads an IOR's CSIv2 mechanism list or SSLIOP component to find a secure host
 * and port, tags the result with the SSL or clear-text type, and caches it per IOR. createSocket
 * later reads that type to pick an SSL or plain socket factory, optionally tunnelling SSL through
 * an HTTP proxy named by system properties. createServerSocket makes the same type-based choice
 * for listening sockets. Debug and proxy settings are read once, when the class loads.
 */
package weblogic.corba.client.security;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.se.spi.transport.SocketInfo;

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
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.TaggedComponent;

import weblogic.corba.j2ee.naming.ORBHelper;

/**
 *  ORB socket factory for SSL connections.
 */
public class SSLORBSocketFactory implements ORBSocketFactory {

    /**
     * Any exception while reading weblogic.debug.client.ssl, such as a SecurityException, turns
     * debugging off.
     */
    private static final boolean getDebug() {
        try {
            return Boolean.getBoolean("weblogic.debug.client.ssl");
        } catch (Exception ex) { /* ignore */ }
        return false;
    }

    private static final String getProxyHost() {
        try {
            return System.getProperty("iiops.ProxyHost");
        } catch (Exception ex) { /* ignore */ }
        return null;
    }

    /**
     * Defaults to 80 when iiops.ProxyPort is unset or not a number, and returns 0 only if reading
     * the property throws. A port of 0 turns proxying off in createSocket.
     */
    private static final int getProxyPort() {
        try {
            return Integer.getInteger("iiops.ProxyPort",80).intValue();
        } catch (Exception ex) { /* ignore */ }
        return 0;
    }

    /**
     * These are evaluated once at class load, so later changes to the system properties have no
     * effect here.
     */
    protected final static boolean DEBUG = getDebug();

    private final static String proxyHost = getProxyHost();
    private final static int proxyPort = getProxyPort();

    public SSLORBSocketFactory () {
        if (DEBUG) p("initialized");
        //Only if weblogic.security.SSL.ignoreHostnameVerification is "true",
        //we install a default HttpsURLConnection verifier that always returns
        //true to avoid the request getting dropped on the client.
        boolean verifyHostnames = true;

        try {
            String val = System.getProperty("weblogic.security.SSL.ignoreHostnameVerification");
            if ((val != null) && val.equalsIgnoreCase("true"))
                verifyHostnames = false;
        } catch (SecurityException se) {
                //Ignore. Hostnames are then verified.
        }

        try {
            if (!verifyHostnames) {
                // The verifier is installed process-wide on HttpsURLConnection and accepts every
                // host name. It applies to HTTPS URL connections, not to the sockets this factory
                // creates.
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                     public boolean verify(String hostname,SSLSession sslSession) {
                         return true;
                     }
                   });
            }
        } catch (Exception ignore) { /* ignore for now */ }
    }

    /**
     *  Returns a server socket of the specified type that listens
     *  to the specified port. If port is zero an anonymous port will
     *  be used. The type parameter can be used to access
     *  a particular implementation of server sockets.
     */
    public ServerSocket createServerSocket(String type, int port) throws IOException {

        if (DEBUG) p("createServerSocket(" +type+", " +port + ")");

        // Only the exact IIOP_SSL_WLS type gets a server socket from the JVM default SSL factory.
        // Any other type, including null, gets a plain server socket.
        if (SSLEndPointInfo.IIOP_SSL_TYPE.equals(type))
            return SSLServerSocketFactory.getDefault().createServerSocket(port);
        return ServerSocketFactory.getDefault().createServerSocket(port);
    }

    /**
     *  Construct an EndPointInfo from an IOR, cached per IOR.
     */
    public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo socketInfo ) {

        if (DEBUG) p("getEndPointInfo(" +ior+ ")");

        // The incoming socketInfo argument is discarded. A cached entry for an equal IOR is
        // returned at once, so each IOR is parsed only on its first lookup.
        socketInfo = (SocketInfo) epiCache.get(ior);

        if (socketInfo == null) {
            //get the ORB's SSLContext
            SSLContext ctx =
                ORBHelper.getORBHelper().getSSLContext(orb);

            if (DEBUG && ctx != null) p("getEndPointInfo() found SSLContext");

            // This assumes a CSIv2 mechanism list. It is cleared below when only the SSLIOP
            // component exists, which switches decoding to the SSL struct.
            boolean tagTLS = true;

            //the primary address
            IIOPProfileTemplate iiopTmpl  = (IIOPProfileTemplate)
                ior.getProfile().getTaggedProfileTemplate();
            // The primary address gives the host for the SSLIOP and object-key cases and for the
            // clear-text fallback.
            IIOPAddress primary = iiopTmpl.getPrimaryAddress();

            //Try to find a CSIv2 mechanism list component.
            TaggedComponent[] tcs = iiopTmpl.getIOPComponents(
                    (com.sun.corba.se.spi.orb.ORB)orb
                    , TAG_CSI_SEC_MECH_LIST.value);

            // If neither component is present, tcs stays empty and control goes to the object-key
            // check.
            if (tcs.length == 0) {
               //Try to find SSL
               tcs = iiopTmpl.getIOPComponents(
                       (com.sun.corba.se.spi.orb.ORB)orb
                       ,TAG_SSL_SEC_TRANS.value);
                tagTLS = false;
            }

            if (tcs.length > 0) {
                try {
                    CodecFactory codecFactory = CodecFactoryHelper.narrow(
                        orb.resolve_initial_references("CodecFactory"));
                    // A CDR encapsulation codec, version 1.2, decodes both component kinds.
                    Codec codec =
                        codecFactory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value,(byte) 1,(byte) 2));

                    if (tagTLS) {
                        if (DEBUG)
                            p("found " + tcs.length + " CompoundSecMechList components");
                        // Only the first mechanism-list component is decoded; any others are
                        // ignored.
                        CompoundSecMechList mechList = CompoundSecMechListHelper.extract(
                            codec.decode_value(tcs[0].component_data,
                            CompoundSecMechListHelper.type()));
                        if (mechList.mechanism_list != null) {
                            // Each TLS transport with at least one address overwrites socketInfo,
                            // so the last one in the list wins, and only its first address is
                            // used.
                            for (int i = 0; i < mechList.mechanism_list.length; i++) {
                                TaggedComponent tc = mechList.mechanism_list[i].transport_mech;
                                if (tc.tag == TAG_TLS_SEC_TRANS.value) {
                                    TLS_SEC_TRANS tls = TLS_SEC_TRANSHelper.extract(
                                        codec.decode_value(tc.component_data,
                                        TLS_SEC_TRANSHelper.type()));
                                    if (tls.addresses.length > 0) {
                                        if (DEBUG)
                                            p("found TAG_TLS_SEC_TRANS component " + tls.addresses[0].host_name + ":" + tls.addresses[0].port);
                                        // The IDL port is a signed short. Masking with 0xffff
                                        // recovers the unsigned value, so a decoded -25536 becomes
                                        // 40000.
                                        socketInfo = new SSLEndPointInfo(tls.addresses[0].host_name,
                                            tls.addresses[0].port & 0xffff, SSLEndPointInfo.IIOP_SSL_TYPE, ctx);
                                    }
                                }
                            }
                        }
                    } else {

                        SSL ssl = SSLHelper.extract(
                            codec.decode_value(tcs[0].component_data,
                            SSLHelper.type()));

                        if (DEBUG)
                            p("found TAG_SSL_SEC_TRANS component " + ssl.port);
                        // SSLIOP carries only a port, so the host comes from the IOR's primary
                        // address.
                        socketInfo = new SSLEndPointInfo(primary.getHost(),
                            ssl.port & 0xffff, SSLEndPointInfo.IIOP_SSL_TYPE, ctx);
                    }
                } catch (UserException ue) {
                    // A decode failure leaves socketInfo null, so the clear-text fallback below
                    // applies.
                    if (DEBUG) { 
                        ue.printStackTrace();
                        p("problem decoding TLS/SSL components in IOR" );
                    }
                }

            } else {
                // check for objectkeys "NameService" and "INIT" and use SSLEndPointInfo
                // otherwise assume it's CLEAR_TEXT
                String objectKey = new String(ior.getProfile().getObjectKey().getId().getId());
                // The object key is turned into text with the platform default charset. Keys
                // NameService and INIT get SSL on the primary address even without security
                // components.
                if (objectKey.equals("NameService") || objectKey.equals("INIT")) {
                    socketInfo = new SSLEndPointInfo(primary.getHost(),
                      primary.getPort(), SSLEndPointInfo.IIOP_SSL_TYPE, ctx);
                }
            }

            // Reached when no usable TLS or SSL address was found. The endpoint becomes plain text
            // on the primary address with no SSLContext.
            if (socketInfo == null ) {
                socketInfo = new SSLEndPointInfo(primary.getHost(),primary.getPort(),
                    "IIOP_CLEAR_TEXT", null);
                if (DEBUG) p("couldn't find TAG_TLS_SEC_TRANS component for " + ior.getTypeId());
            }

            // Both SSL and clear-text results are cached, so a repeat lookup of the same IOR skips
            // the parsing and codec creation.
            epiCache.put(ior,socketInfo);
        }

        return socketInfo;
    }

    /**
     *  Create a client socket connected to the specified host and port. The type parameter specifies the
     *  type of socket connection that is required.
     *
     */
    public Socket createSocket(SocketInfo socketInfo) throws IOException {

        if (DEBUG) p( "createSocket(" + socketInfo.getHost()
		      + ":" + socketInfo.getPort()
		      + ", " + socketInfo.getType() + ")");

	SocketFactory fact;

        try {
            // The type string alone selects this branch. The cast to SSLEndPointInfo relies on the
            // SocketInfo having come from getEndPointInfo.
            if (SSLEndPointInfo.IIOP_SSL_TYPE.equals(socketInfo.getType())) {
                // Get the client socket factory.
                // If the ORB supplied an SSLContext use that,
                // otherwise we use the java default.

		if (((SSLEndPointInfo)socketInfo).getContext() != null) {
		    // An SSLContext supplied by the ORB takes precedence over the JVM default SSL socket
		    // factory.
		    fact = ((SSLEndPointInfo)socketInfo).getContext().getSocketFactory();
		}
		else {
		    fact = SSLSocketFactory.getDefault();
		}

                // The proxy applies only to SSL connections; plain sockets always connect
                // directly.
                if (proxyHost != null && proxyPort > 0)
                    return createProxySSLSocket((SSLSocketFactory) fact,
                                                socketInfo.getHost(),
                                                socketInfo.getPort(),
                                                proxyHost,
                                                proxyPort);
            } else {
		fact = SocketFactory.getDefault();
            }

	    return fact.createSocket(socketInfo.getHost(), socketInfo.getPort());
        } catch (IOException e) {
            // Exceptions are rethrown unchanged; catching them only lets debug mode print stack
            // traces.
            if (DEBUG) e.printStackTrace();
            throw e;
        } catch (IllegalStateException ise){
            if (DEBUG) ise.printStackTrace();
            throw ise;
        }
    }

    /**
      * Like createSocket() but goes through a proxy
      *
      */
    private final static Socket createProxySSLSocket(SSLSocketFactory sf, String host, int port, String proxyHost, int proxyPort) throws IOException {

            // Go through proxy server.  Create an intermediate
            // socket connection with the proxy server and ask
            // it to tunnel SSL requests through it.

            Socket proxySock = SocketFactory.getDefault().createSocket(proxyHost, proxyPort);


            // HTTP CONNECT asks the proxy to open a raw tunnel to the target, for example "CONNECT
            // host:7002 HTTP/1.1", and the blank line ends the request headers.
            String proxyCONNECT = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n\r\n";
            if (DEBUG) p("Proxy conect: " + proxyCONNECT);

            OutputStream out = proxySock.getOutputStream();
            out.write(proxyCONNECT.getBytes());
            out.flush();

	    DataInputStream inp = new DataInputStream(proxySock.getInputStream());
            String replyStr = inp.readLine(); // the HTTP status line
            if (DEBUG) p("Proxy response: " + replyStr);

            // parse the reply and make sure is is HTTP 2xx
            StringTokenizer st = new StringTokenizer(replyStr);
            try { 
              // The HTTP version token is skipped and the second token is the status. "HTTP/1.1
              // 200 Connection established" gives 200 and passes, while 407 throws
              // ConnectException.
              st.nextToken();
              String status = st.nextToken();
              int code = Integer.parseInt(status);
              if (code < 200 || code > 299) {
                throw new ConnectException("HTTP error: " + code);
              } else {
                if (DEBUG) p("Proxy connected: " + code);
              }
            } catch (NoSuchElementException ex) {
              throw new ConnectException("Bad HTTP response");
            } catch (NumberFormatException ex) {
              throw new ConnectException("Bad HTTP response");
            }
    
            // consume remaining headers
            while( (replyStr = inp.readLine()).length() > 0) {
              // Each remaining header line is dropped. The loop stops at the empty line that ends
              // the response, which leaves the stream at the tunnel's first byte for the SSL
              // handshake.
              if (DEBUG) p("Discarding: " + replyStr);
            }

            // layer the SSL socket over the tunnel
            return sf.createSocket(proxySock, host, port, true); //autoclose == true
    }


    /**
     * Debug output goes to standard error, unlike the p helpers in CompoundSecMechListImpl and
     * EstablishContextImpl, which print to standard out.
     */
    protected static void p(String s) {
        System.err.println("<SSLORBSocketFactory> " +s);
    }

    /**
     * Keyed by IOR. Hashtable is synchronized, so concurrent getEndPointInfo calls keep it
     * consistent, though two threads may both compute and store an entry for the same IOR.
     */
    private Hashtable epiCache = new Hashtable();
}
