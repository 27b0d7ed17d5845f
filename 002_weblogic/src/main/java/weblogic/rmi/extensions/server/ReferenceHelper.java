package weblogic.rmi.extensions.server;

/**
 * The process's helper for remote references; the client installs its own at start.
 */
public abstract class ReferenceHelper
{
  private static ReferenceHelper helper;

  public static void setReferenceHelper(ReferenceHelper aHelper)
  {
    // Replaces any helper set earlier; the last call wins.
    helper = aHelper;
  }
}
