package weblogic.corba.client14.utils;

/**
 * An endpoint that a client14 socket factory answers to the older ORB: host, port and type.
 */
public class EndPointInfo implements com.sun.corba.se.connection.EndPointInfo
{
  private final String host;
  private final int port;
  private final String type;

  public EndPointInfo(String host, int port, String type)
  {
    this.host = host;
    this.port = port;
    this.type = type;
  }

  public String getType() { return type; }

  public String getHost() { return host; }

  public int getPort() { return port; }
}
