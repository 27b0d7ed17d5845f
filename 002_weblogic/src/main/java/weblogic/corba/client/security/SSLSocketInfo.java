/*
 * Immutable SocketInfo holding a host, port, connection type and optional SSLContext. It carries
 * the same data as SSLEndPointInfo but implements the ORB's SocketInfo interface directly. The
 * two-argument constructor fixes the type to IIOP_SSL_WLS, the same string SSLORBSocketFactory
 * compares against, and sets the context to null.
 */
package weblogic.corba.client.security;

import com.sun.corba.se.spi.transport.SocketInfo;

import javax.net.ssl.SSLContext;

public class SSLSocketInfo implements SocketInfo {

    public final static String IIOP_SSL_TYPE = "IIOP_SSL_WLS";
    private final String type;
    private final String host;
    private final int port;
    private final SSLContext ctx;
    
    public SSLSocketInfo(String host, int port) {
        type = IIOP_SSL_TYPE;
        this.host = host;
        this.port = port;
        ctx = null;
    }
 
    public SSLSocketInfo(String host, int port, String type,SSLContext ctx) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.ctx = ctx;
    }
    
    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public SSLContext getContext() {
        return ctx;
    }
    
}
