package weblogic.corba.client14.utils;

/**
 * An endpoint that a client14 socket factory answers to the older ORB: host, port and type.
 */
public class EndPointInfo extends weblogic.corba.client.utils.EndPointInfo
  implements com.sun.corba.se.connection.EndPointInfo
{
  /**
   * Adds only the older ORB's interface. Host, port and type are held by the superclass.
   */
  public EndPointInfo(String host, int port, String type)
  {
    super(host, port, type);
  }
}
