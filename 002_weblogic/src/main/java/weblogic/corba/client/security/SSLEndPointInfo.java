/*
 * Adds an optional SSLContext to an endpoint's host, port and type. The two-argument form uses the
 * SSL type with a null context, and SSLORBSocketFactory answers a null context with the default
 * SSL socket factory.
 */
package weblogic.corba.client.security;

import javax.net.ssl.SSLContext;

import weblogic.corba.client.utils.EndPointInfo;

public class SSLEndPointInfo extends EndPointInfo {

    public final static String IIOP_SSL_TYPE = "IIOP_SSL_WLS";
    
    private final SSLContext ctx;

    public SSLEndPointInfo(String host, int port) {
        this(host,port,IIOP_SSL_TYPE,null);
    }
 
    public SSLEndPointInfo(String host, int port, String type,SSLContext ctx) {
        super(host,port,type);
        this.ctx = ctx;
    }
    
    public SSLContext getContext() {
        return ctx; 
    }
    
}
