package weblogic.corba.client.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import weblogic.corba.client.iiop.BiDirSocketFactory;
import weblogic.corba.client.iiop.BiDirSocketImpl;
import weblogic.corba.iiop.http.TunnelUtils;

/**
 * This class tunnels real socket connections through HTTP.  We
 * support both the forward tunneling of client connections as
 * well as backward tunneling of server connections.
 */
public class TunneledSocketImpl extends BiDirSocketImpl {

  /**
   * Identifies the tunnel. This is negotiated at connect() time and
   * sent along with every subsequent request.
   */
  private String connectionID;

  /**
   * Represents the identity of a particular backend server. This is
   * taken from the WL-Dest header at connect() time and sent along
   * with every subsequent request.
   */
  private String backendServerID;

  // The URL to talk to is kept in the inherited host and port.

  /*
   * Store HTTP cookies passed between the proxy and backend server
   * Needed to implement the "JSESSIONID tagging"
   * "stickiness" technique
   */
  private Hashtable cookies = new Hashtable();

  /**
   * The path portion of a URL, appended to all requests to indicate
   * that the path is a tunnel.  Everything will be appended after this
   * in the form of an encoded argument.
   */
  private static final String TUNNELING_URL_EXTENSION = "/a.tun";

  /**
   * This is the most bytes forwarded per read of a receive reply.
   */
  private static final int READ_PIPE_SIZE = 1024;

  /**
   * A security exception while reading the property leaves debugging off.
   */
  private static final boolean getDebug() {
    try {
      return Boolean.getBoolean("weblogic.debug.client.http");
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Any failure reading or parsing the property leaves customHeaders null.
   */
  private static final Properties getCustomHeaders() {
    try {
      return TunnelUtils.getProperties(
        System.getProperty("weblogic.corba.client.customHeaders"));
    } catch (Exception e) {
      return null;
    }
  }

  private static final boolean DEBUG = getDebug();
  private static final Properties customHeaders = getCustomHeaders();

 private TunneledSocketFactory getTunnelFactory() {
   // Every caller dereferences this result without a null check, so this class works only with a
   // TunneledSocketFactory.
   if (factory instanceof TunneledSocketFactory)
     return (TunneledSocketFactory)factory;
   else
     return null;
 }

  // Constructors
  public TunneledSocketImpl(BiDirSocketFactory factory, String host, int port) {
    super(factory);
    this.host = host;
    this.port = port;
  }

  public TunneledSocketImpl(BiDirSocketFactory factory) {
    super(factory);
  }

  private TunneledSocketImpl(TunneledSocketImpl client, boolean serverSide)
    throws IOException
  {
    super(client, serverSide);
  }

  /**
   * Utility method to create an InetSocketAddress object
   */
  private InetSocketAddress getInetSocketAddr(String host, int port) {
    InetSocketAddress addr;

    // create an InetSocketAddress not an unresolved address
    try {
      // If the host cannot be resolved, the fallback creates an unresolved address rather than
      // failing.
      InetAddress address = InetAddress.getByName(host);
      addr = new InetSocketAddress(address, port);
    }
    catch (Exception e) {
      if (DEBUG)
        e.printStackTrace();
      addr = new InetSocketAddress(host, port);
    }
    return addr;
  }

  /**
   * Extract and store the information about the cluster members from
   * the HTTP reply. Used for "JSESSIONID tagging" or "weblogic cookie
   * stickiness" technique
   */
  public void updateClusterMembers(URLConnection conn) {
    String hosts = conn.getHeaderField("WL-List");
    if (hosts == null || hosts.length() == 0)
      return;
    String scheme = conn.getHeaderField("WL-Scheme");

    if (DEBUG)
      debugLog("updateClusterMembers() cluster list - " + hosts);

    // WL-List contains the cluster membership, including the
    // particular JSESSIONID for this backend server. We need
    // to pull out each part from this list and store this
    // in a combination of host:port ->JSESSIONID
    try {
      StringTokenizer st = new StringTokenizer(hosts, "|");

      Hashtable tempMembers = new Hashtable();
      while (st.hasMoreTokens()) {
        String session = st.nextToken();
        StringTokenizer sub = new StringTokenizer(session, "!");
        String jsession = sub.nextToken();
        String shost = sub.nextToken();
        String sport = sub.nextToken();
        // For https each WL-List entry carries one more field, and the last one is taken as the
        // port. For example, "id!h1!7001!7002" maps "h1:7002" to "id", while http would map
        // "h1:7001".
        if (scheme.equals("https")) {
          sport = sub.nextToken();
        }

        tempMembers.put(shost+":"+sport, jsession);

        if (DEBUG)
          debugLog("updateClusterMembers(" + shost + ":" + sport + ")" +
                   jsession);
      }
      // The member map is replaced only after the whole list parsed. Any short entry or a missing
      // WL-Scheme throws, and the catch below clears the stored members instead.
      getTunnelFactory().setClusterMembers(tempMembers);
    }
    catch (Exception ex) {
      getTunnelFactory().getClusterMembers().clear();
      if (DEBUG)
        debugLog("updateClusterMembers() cannot parse cluster list - " +
         hosts + " " + ex.getMessage());
    }
  }

  /**
   * Detection of the session cookie from the servlet reply
   * and storage for future use in requests to server
   */
  private void readCookies(URLConnection conn) {
    int num=1;
    String field = null;

    // Header keys are probed from index 1 until getHeaderFieldKey returns null. num has already
    // been advanced, so num-1 is the index of the key just matched.
    while ((field = conn.getHeaderFieldKey(num++)) != null) {
      // header names are case-insensitive
      if (field.equalsIgnoreCase("Set-Cookie")) {
         String thisCookie = conn.getHeaderField(num-1);
         // drop the cookie attributes after the first ';'
         int semi = thisCookie.indexOf(";");
         if (semi != -1) {
           thisCookie = thisCookie.substring(0, semi);
         }

         int eq = thisCookie.indexOf("=");

         // A cookie with an empty value such as "A=" or with no '=' is skipped. A later Set-Cookie
         // with the same name overwrites the earlier value.
         if (eq != -1 && eq < thisCookie.length()-1) {
           String name = thisCookie.substring(0, eq);
           String value = thisCookie.substring(eq+1, thisCookie.length());

           cookies.put(name, value);
         }
      }
    }
  }

  /**
   * Serialize cookies that was collected from the servlet reply
   * and send it back with all future requests
   */
  private void writeCookies(URLConnection conn) {
    /*
     * On top of the HTTP session cookie the proxy servlet
     * passes proxy lists in a JSESSIONID. Give precedence
     * to the JSESSIONID that the proxy servlet tells us about.
     */

    Hashtable members = getTunnelFactory().getClusterMembers();
    String prefix = getTunnelFactory().getTunnelCookiePrefix();
    // An entry for this host:port in the cluster map replaces JSESSIONID with prefix + member id.
    // This happens only once a prefix is known, so the first request uses the servlet's own
    // cookie.
    String jsession = (String) members.get(host + ":" + port);
    if (jsession != null) {
      if (prefix != null)
        cookies.put("JSESSIONID", prefix + jsession);
    }

    String allCookies = null;
    Iterator iter = cookies.keySet().iterator();
    while (iter.hasNext()) {
      String combineCookieStr;
      if (allCookies != null)
        combineCookieStr = allCookies + "; ";
      else
        combineCookieStr = "";

      String key = (String) iter.next();
      String value = (String) cookies.get(key);

      // Only while no prefix is stored, the prefix is learned from JSESSIONID as everything up to
      // and including the first '!'. For example, "abc!123" yields "abc!". Without a '!' the
      // prefix becomes empty but non-null, so it is not learned again.
      if ((prefix == null) && key.equals("JSESSIONID")) {
        getTunnelFactory().setTunnelCookiePrefix(
          value.substring(0, value.indexOf("!") + 1));
      }

      allCookies = combineCookieStr + key + "=" + value;
    }

    if (DEBUG)
      debugLog("writeCookies "+ allCookies);
    if (allCookies != null)
      conn.setRequestProperty("Cookie", allCookies);
  }

  /**
   * Create a tunnel with the WebLogic HTTP tunneling servlet
   * This is done by calling ClientLogin. A unique id is
   * returned to associate the request with a tunnel
   */
  protected void connectInternal() throws IOException {

    StringBuffer result =
      new StringBuffer().append(getTunnelFactory().getProtocolName())
        .append(" ")
        .append("dummy")
        .append(" WLREQS ")
        .append(weblogic.corba.client.Version.VERSION_STRING)
        .append(" ")
        .append("dummy")
        .append(" \n");
    // The login line contains spaces and a newline, so it is URL-encoded to travel as a single
    // query argument.
    String login = URLEncoder.encode(result.toString());

    URLConnection conn = null;
    InputStream in = null;
    try {
      conn = createURLConnection("/bea_wls_internal/iiop/ClientLogin"
                                 + TUNNELING_URL_EXTENSION
                                 + "?wl-login=" + login
                                 + "&rand=" + TunnelUtils.getNextRandom()
                                 + "&" + "HL"
                                 + "="
                                 + 12);
    }
    catch (IOException e) {
      // a tunnel that cannot be created is silently left unconnected
      if (DEBUG)
        debugLog(e.getMessage());
      return;
    }
    try {
      in = conn.getInputStream();
      // Cookies and cluster members are stored before the status checks, so the next request
      // carries them even if this reply is rejected.
      readCookies(conn);
      updateClusterMembers(conn);

      String status = conn.getHeaderField("WL-Result");
      if (status == null)
        throwProtocolException("Tunneling result unspecified - is the HTTP server at host: '" + host + "' and port: '" + port + "' a WebLogic Server?");
      if (!status.equals("OK"))
        throwProtocolException("Tunneling result not OK, result: '" + status + "'");

      conn.getHeaderField("WL-Version");

      connectionID = conn.getHeaderField("Conn-Id");
      if (connectionID == null)
        throwProtocolException("Tunneling could not ascertain a connection ID from the server");

      // WL-Dest may be absent. Then no WL-Dest header is sent on later requests.
      backendServerID = conn.getHeaderField("WL-Dest");

      /*
       * So we reuse the stream parsing code that is used by the tunneling
       * Client, let's construct a DataInputStream to read all of the
       * connection parameters returned by the server
       */
      DataInputStream data = new DataInputStream(in);
      // This consumes the connection parameters from the reply body.
      TunnelUtils.readConnectionParams(data);
    }
    finally {
      // The rest of the reply is read even when a status check throws.
      TunnelUtils.drainStream(in);
    }

    if (DEBUG)
      debugLog("tunneled connect() succesful to host: '"+ host + "' port: '"
        + port + "' connectionID: '" + connectionID + "'");
  }

  /**
   * Delegates to the superclass connect().
   */
  protected void connect(SocketAddress endpoint, int timeout)
    throws IOException
  {
    super.connect(endpoint, timeout) ;
  }

 /**
  * Creates a new server-side socket, by creating a new
  * TunneledSocketImpl from this client-side one.
  */
 protected BiDirSocketImpl createServerImpl()
   throws IOException
 {
   // The new impl is built from this client-side one with serverSide set.
   return new TunneledSocketImpl(this, true);
 }

 /**
  * Reads data from the HTTP connection and forwards it to
  * the proper sink, if this is a response to a client socket,
  * just write the data to our own outpipe.  If it's a response
  * to a server socket, then we write it to the server side's
  * outpipe.  We use the WebLogic HTTP header "WL-Type" to determine
  * which is appropriate.
  */
 public void run() {
   byte[] buffer = new byte[READ_PIPE_SIZE];
   InputStream in = null;
   try {

     /*
      * When I/O fails at any point we may break out of the loop
      */
     while (!isClosed()) {
       in = null;
       URLConnection conn = null;
       int type = -1;

       /*
        * Only 1 pending HTTP recv() connection will exists on each
        * HTTP call per backend server connection, otherwise messages
        * might be dispatched out of order.
        */
       while (!isClosed()) {
         if (DEBUG)
           debugLog("recv()");

         long st = System.currentTimeMillis();

         conn = createURLConnection("/bea_wls_internal/iiop/ClientRecv"
                                    + TUNNELING_URL_EXTENSION
                                    + TunnelUtils.getRequestArgs(connectionID));
         in = conn.getInputStream();

         if (DEBUG)
           debugLog("run(): got connection in "
             + (System.currentTimeMillis() - st) + "ms");
         /*
          * Extract and read any HTTP cookies so that we can associate
          * this response with the right HTTP session/backend server
          * JSESSIONID. And then re-send them back on the next request.
          * Many important tunneling fields are conveyed in the HTTP
          * headers
          */
         readCookies(conn);
         String result = conn.getHeaderField("WL-Result");

         if (DEBUG) {
           Set props = conn.getHeaderFields().entrySet();
           Iterator iter = props.iterator();
           String propStr = "";
           while (iter.hasNext()) {
             Map.Entry me = (Map.Entry)iter.next();
             propStr += "<" + me.getKey() + "=" + me.getValue() + ">, ";
           }
           debugLog("run(): headers: " + propStr);
         }

         // Protocol errors from the proxy stops any further
         // message exchange

         if (result == null) {
           throwProtocolException("Tunneling result unspecified - is the HTTP server at host: '" + host + "' and port: '" + port + "' a WebLogic Server?");
         }
         // On RETRY the body is not forwarded and a new receive request is issued at once.
         if (result.equals("RETRY")) {
           if (DEBUG)
             debugLog("run(): retry request");
           in.close();
           continue;
         }

         boolean serverSide = false;

         try {
           String ctype = conn.getHeaderField("WL-Type");
           if (ctype != null) {
             // WL-Type values 0, 2 and 3 route the body to the server-side impl's pipe, and any
             // other number goes to this socket's pipe. A missing or non-numeric value leaves type
             // unchanged.
             type = Integer.parseInt(ctype);
             switch (type) {
               // these types are requests for the server side
               case 0:
               case 2:
               case 3:
                 serverSide = true;
             }
           }
         } catch (NumberFormatException e) { }

         // A non-OK result or no usable type drains the body and throws. This ends the receive
         // loop.
         if (!result.equals("OK")
             || (type < 0)) {
           TunnelUtils.drainStream(in);

           throwProtocolException(
             "Tunneling result not OK, result: '" + result
             + "', id: '" + connectionID
             + "'");
         }
         else {
           int read = 0  ;
           long start = System.currentTimeMillis();

           // Each chunk is written as soon as it arrives, and the pipe is flushed once the reply
           // reaches end of stream.
           while ((read = in.read(buffer)) >= 0) {
             if (serverSide) {
              if (DEBUG)
                debugLog ("run(): received ServerSocket request: "
                             + type + " " + read + " bytes in "
                             + (System.currentTimeMillis() - start) + "ms");
              ((TunneledSocketImpl)serverImpl).outpipe.write(buffer, 0, read);
             }
             else {
              if (DEBUG)
                debugLog ("run(): received Socket response: "
                             + type + " " + read + " bytes in "
                             + (System.currentTimeMillis() - start) + "ms");
              outpipe.write(buffer, 0, read);
             }
             start = System.currentTimeMillis();
           }
           if (serverSide)
            ((TunneledSocketImpl)serverImpl).outpipe.flush();
           else
            outpipe.flush();
         }

         in.close();
       }
     }
   }
   catch (ThreadDeath td) {
     throw td;
   }
   catch (Throwable t) {
     if (DEBUG) {
       t.printStackTrace();
     }
     try {
       if (in != null) {
         in.close();
       }
     } catch (IOException ioe) { }
   }

   // Both pipes are closed on every exit so their readers see end of stream. If the first close
   // throws, the second is skipped.
   try {
     this.outpipe.close();
     ((TunneledSocketImpl)this.serverImpl).outpipe.close();
   }
   catch (IOException ioe) {
     // ignored
   }
 }

 /**
  * Creates a URL connection with a particular path attached to
  * the end.  This will add the cookies and such to the connection as well
  * Users of this method must call getInputStream on the connection
  * before the connection can be used again (this happens
  * automatically in "write")
  */
 protected URLConnection createURLConnection(String path)
   throws IOException
 {
   // Get tunnel host and port (from the factory)
   String tunnelHost = getTunnelFactory().getTunnelHost();
   int tunnelPort = getTunnelFactory().getTunnelPort();

   // Without a tunnel host from the factory, requests go straight to this socket's host and port.
   if (tunnelHost == null) {
     // This means that we are connecting directly to iiop over HTTP
     tunnelHost = host;
     tunnelPort = port;
   }

   if (DEBUG)
     debugLog("createURLConnection() " + tunnelHost + ":" + tunnelPort +
      " -> " + host + ":" + port + " url=" + path);

   URL url = new URL(getTunnelFactory().getProtocolName(),
                     tunnelHost, tunnelPort, path);
   URLConnection conn = url.openConnection();
   // Caching is turned off so every tunnel request reaches the server.
   conn.setUseCaches(false);
   TunnelUtils.setCustomRequestProperties(customHeaders, conn);

   // Cookies and WL-Dest must be set here, before the caller opens the streams, because request
   // properties cannot be changed once the connection is made.
   writeCookies(conn);

   if (backendServerID != null) {
     conn.setRequestProperty("WL-Dest", backendServerID);
   }

   return conn;
 }

 /**
  * This method is called when we need to send data to the destination.
  * In this case, we just send the data via a POST and make sure it goes
  * through successfully.
  */
 protected synchronized void write (byte buffer[], int offset, int len)
   throws IOException
 {
   // The method is synchronized, so only one send is in flight per socket and POSTs reach the
   // server in call order.
   if (isClosed()) {
     throw new IOException("The tunnel is closed");
   }

   if (DEBUG)
     debugLog("send()");

   URLConnection conn = createURLConnection(
                        "/bea_wls_internal/iiop/ClientSend"
                        + TUNNELING_URL_EXTENSION
                        + TunnelUtils.getRequestArgs(connectionID));
   InputStream in = null;

   try {
     // This must precede getOutputStream. It makes the request a POST that carries the data.
     conn.setDoOutput(true);
     OutputStream out = conn.getOutputStream();

     out.write(buffer, offset, len);
     out.flush();
     in = conn.getInputStream();

     /*
      * Extract and read any HTTP cookies so that we can associate
      * this response with the right HTTP session/backend server
      * JSESSIONID. And then re-send them back on the next request.
      * Many important tunneling fields are conveyed in the HTTP
      * headers
      */
     readCookies(conn);
     String result = conn.getHeaderField("WL-Result");

     if (result == null) {
       throwProtocolException("Tunneling result unspecified - is the HTTP server at host: '"+host+"' and port: '"+port+"' a WebLogic Server?");
     }
     if (!result.equals("OK")) {
       throwProtocolException("Tunneling result not OK, result: '" + result
                              + "', id: '" + connectionID
                              + "'");
     }
   }
   finally {
    // The reply body is read to its end even when the result check throws.
    TunnelUtils.drainStream(in);
   }

 }

 private final void debugLog(String msg) {
   System.out.println("<TunneledSocketImpl ("+
                      System.identityHashCode(this) + ")>: " + msg);
 }

 /**
  * Throw a protocol exception to handle
  * protocol errors from the HTTP side
  * of the connection
  */
 private static void throwProtocolException(String message)
   throws ProtocolException
 {
   // The stack trace is printed only when debugging is on, and the exception is always thrown.
   ProtocolException pe = new ProtocolException(message);
   if (DEBUG) pe.printStackTrace();
   throw pe;
 }
}
