package weblogic.corba.j2ee.naming;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.net.ssl.SSLContext;

import org.omg.CORBA.ORB;

/**
 * Finds ORBs by server URL, and the SSL context and current ORB that the client uses; the
 * client installs its own helper at start.
 */
public abstract class ORBHelper
{
  /**
   * One helper for the whole JVM, null until setORBHelper runs. Reads and writes are not
   * synchronized.
   */
  private static ORBHelper helper;

  public static void setORBHelper(ORBHelper aHelper)
  {
    helper = aHelper;
  }

  public static ORBHelper getORBHelper()
  {
    return helper;
  }

  /** @return the SSL context for the ORB's connections, or null for the default */
  public abstract SSLContext getSSLContext(ORB orb);

  /** @return the ORB the calling thread uses now, with its server URL */
  public abstract ORBInfo getCurrent();

  /** @return the ORB connected to the server at url (iiop://host:port) */
  public abstract ORB getORB(String url, Hashtable env) throws NamingException;
}
