package weblogic.corba.j2ee.naming;

import org.omg.CORBA.ORB;

/**
 * An ORB and the URL of the server (or cluster) it was made for.
 */
public final class ORBInfo
{
  private final ORB orb;
  private final String clusterURL;

  /**
   * Both values are stored as given. ClientORBHelper passes the URL the ORB is cached under.
   */
  public ORBInfo(ORB orb, String clusterURL)
  {
    this.orb = orb;
    this.clusterURL = clusterURL;
  }

  public ORB getORB()
  {
    return orb;
  }

  public String getClusterURL()
  {
    return clusterURL;
  }
}
