package weblogic.corba.client.naming;

import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.net.ssl.SSLContext;

import org.omg.CORBA.ORB;

import weblogic.corba.client.ClientORBInitializer;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.naming.ORBInfo;

/**
 * The client's ORBHelper: one ORB a server URL (iiop://host:port or iiops://host:port), made
 * with ClientORBInitializer and the server as its initial host and port.  The ORB a thread
 * got last is its current one.
 */
public class ClientORBHelper extends ORBHelper
{
  /**
   * Only the property's name counts. It carries the initializer class, and the value set later is
   * an empty string.
   */
  private static final String INITIALIZER_PROPERTY =
    "org.omg.PortableInterceptor.ORBInitializerClass." + ClientORBInitializer.class.getName();

  private final Map<String, ORBInfo> orbs = new HashMap<String, ORBInfo>();
  private final ThreadLocal<ORBInfo> current = new ThreadLocal<ORBInfo>();
  /**
   * A thread that never called getORB falls back to the ORB most recently got by any thread.
   */
  private volatile ORBInfo last;

  public SSLContext getSSLContext(ORB orb)
  {
    try {
      return SSLContext.getDefault();
    } catch (NoSuchAlgorithmException ex) {
      // Null when no default SSL context can be made, which ORBHelper defines as "use the
      // default".
      return null;
    }
  }

  public ORBInfo getCurrent()
  {
    ORBInfo info = current.get();
    return (info != null) ? info : last;
  }

  public ORB getORB(String url, Hashtable env) throws NamingException
  {
    ORBInfo info;
    synchronized (orbs) {
      info = orbs.get(url);
      if (info == null) {
        info = new ORBInfo(ORB.init(new String[0], properties(url, env)), url);
        orbs.put(url, info);
      }
    }
    current.set(info);
    last = info;
    return info.getORB();
  }

  /**
   * Only String keys with String values are copied from env. The URL needs a host and an explicit
   * port, else InvalidNameException.
   */
  private static Properties properties(String url, Hashtable env) throws NamingException
  {
    Properties props = new Properties();
    if (env != null) {
      for (Object key : env.keySet()) {
        if (key instanceof String && env.get(key) instanceof String) props.put(key, env.get(key));
      }
    }
    URI uri;
    try {
      uri = new URI(url);
    } catch (Exception ex) {
      throw new InvalidNameException("Not a server URL: " + url);
    }
    if (uri.getHost() == null || uri.getPort() < 0) throw new InvalidNameException("Not a server URL: " + url);
    // These are put after env, so they override the same keys coming from env.
    props.put("org.omg.CORBA.ORBInitialHost", uri.getHost());
    props.put("org.omg.CORBA.ORBInitialPort", String.valueOf(uri.getPort()));
    props.put(INITIALIZER_PROPERTY, "");
    return props;
  }
}
