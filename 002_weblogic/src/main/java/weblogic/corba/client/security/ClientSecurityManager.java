package weblogic.corba.client.security;

/**
 * The client's security manager, installed in ServiceManager at start.
 */
public class ClientSecurityManager
{
}
