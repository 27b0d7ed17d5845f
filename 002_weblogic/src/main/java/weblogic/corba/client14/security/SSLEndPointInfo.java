/*
 * Holds an immutable endpoint: host, port, a type string and an optional SSLContext, which
 * SSLORBSocketFactory reads to choose how to connect.
 */
package weblogic.corba.client14.security;

import com.sun.corba.se.connection.EndPointInfo;

import javax.net.ssl.SSLContext;

/**
 * SSLEndPointInfo is a descriptor for an SSL endpoint.
 * 
 */
public class SSLEndPointInfo implements EndPointInfo {
  /**
   * Compared against endpoint and server socket types to decide when SSL sockets are made.
   */
  public static final String IIOP_SSL_TYPE = "IIOP_SSL_WLS";

  private final String host;
  private final int port;
  private final String type;
  private final SSLContext ctx;

  /**
   * Construct a SSLEndPointInfo from a host and port.
   */
  public SSLEndPointInfo(String host, int port) {
    // Short form: tagged as SSL with no context, so createSocket falls back to the default
    // SSLSocketFactory.
    this.type = IIOP_SSL_TYPE;
    this.host = host;
    this.port = port;
    this.ctx = null;
  }

  public SSLEndPointInfo(String host, int port, String type, SSLContext ctx) {
    this.type = type;
    this.host = host;
    this.port = port;
    this.ctx = ctx;
  }
 
  public String getType() { return type; }
  public String getHost() { return host; }
  public int getPort() { return port; }
  public SSLContext getContext() { return ctx; }
}
