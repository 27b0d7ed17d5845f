package weblogic.kernel;

/**
 * What kind of process this is: the client never runs as an applet.
 */
public final class KernelStatus
{
  private KernelStatus() {}

  public static boolean isApplet()
  {
    // Constant false, so this process is never seen as an applet.
    return false;
  }
}
