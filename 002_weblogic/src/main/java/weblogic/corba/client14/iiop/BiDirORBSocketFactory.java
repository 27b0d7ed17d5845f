/*
 * Connects with bidirectional GIOP over clear-text IIOP by handing all socket creation to a
 * BiDirSocketFactory. getEndPointInfo builds an IIOP_CLEAR_TEXT endpoint from the IOR's primary
 * address and keeps it in a per-IOR cache. It also initializes the factory's interceptor with the
 * ORB on every call, so the interceptor is set up before createSocket runs.
 */
package weblogic.corba.client14.iiop;

import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.connection.GetEndPointInfoAgainException;
import com.sun.corba.se.connection.ORBSocketFactory;
import com.sun.corba.se.internal.core.IOR;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.omg.CORBA.ORB;

import weblogic.corba.client.iiop.BiDirSocketFactory;

/**
 * Contacts server objects with BI-Directional GIOP and IIOP
 *
 * @see weblogic.corba.client.iiop.BiDirSocketFactory
 * @see weblogic.corba.client14.iiop.BiDirSSLORBSocketFactory
 */
public class BiDirORBSocketFactory implements ORBSocketFactory {

  /**
   * Maps each IOR seen by getEndPointInfo to its endpoint; Hashtable is synchronized, so
   * concurrent lookups can share it directly.
   */
  private Hashtable epiCache = new Hashtable();

  private BiDirSocketFactory factory;

  public BiDirORBSocketFactory() {
    this(new BiDirSocketFactory());
  }

  /**
   * Lets subclasses supply their own BiDirSocketFactory.
   */
  protected BiDirORBSocketFactory(BiDirSocketFactory f) {
    this.factory = f;
  }

  public ServerSocket createServerSocket(String type, int port) 
    throws IOException {
    return this.factory.createServerSocket(port);
  }

  public EndPointInfo getEndPointInfo(ORB orb, IOR ior, EndPointInfo previous) {
    EndPointInfo epi = (EndPointInfo) epiCache.get(ior);
    if (epi == null) {
      epi = new weblogic.corba.client14.utils.EndPointInfo
          (ior.getProfile().getTemplate().getPrimaryAddress().getHost(),
	   ior.getProfile().getTemplate().getPrimaryAddress().getPort(),
	   "IIOP_CLEAR_TEXT");

      epiCache.put(ior, epi);
    }
    // Runs on cache hits as well as misses.
    this.factory.initializeInterceptor(orb);
    return epi;
  }

  public Socket createSocket(EndPointInfo ei)
    throws IOException, GetEndPointInfoAgainException {
    return this.factory.createSocket(ei.getHost(), ei.getPort());
 }

 
  protected static void p(String s) {
    System.err.println("<BiDirORBSocketFactory> " + s);
  }

  protected final static boolean DEBUG = false;
}
