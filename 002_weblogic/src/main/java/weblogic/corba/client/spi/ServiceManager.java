package weblogic.corba.client.spi;

import weblogic.corba.client.security.ClientSecurityManager;

/**
 * Holds the services the client installs at start.
 */
public final class ServiceManager
{
  /**
   * The last value set wins, and null is not rejected.
   */
  private static ClientSecurityManager securityManager;

  private ServiceManager() {}

  public static void setSecurityManager(ClientSecurityManager aSecurityManager)
  {
    securityManager = aSecurityManager;
  }
}
