package weblogic.corba.client.utils;

import java.rmi.Remote;

import org.omg.CORBA.ORB;

/**
 * An ORB as a Remote, so that a disconnect listener can watch the server the ORB was made
 * for (its initial host and port).
 */
public final class ORBWrapper implements Remote
{
  private final ORB orb;

  /**
   * There is no equals or hashCode, so two wrappers of one ORB are separate keys to a disconnect
   * monitor.
   */
  public ORBWrapper(ORB orb)
  {
    this.orb = orb;
  }

  public ORB getORB()
  {
    return orb;
  }

  public String toString()
  {
    return "ORBWrapper[" + orb + "]";
  }
}
