package weblogic.corba.client.utils;

import com.sun.corba.se.spi.transport.SocketInfo;

/**
 * An endpoint that a socket factory answers to the ORB: host, port and socket type.
 */
public class EndPointInfo implements SocketInfo
{
  private final String host;
  private final int port;
  private final String type;

  /**
   * Host, port and type are stored unchecked. There is no equals or hashCode, so equal endpoints
   * are distinct objects.
   */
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
