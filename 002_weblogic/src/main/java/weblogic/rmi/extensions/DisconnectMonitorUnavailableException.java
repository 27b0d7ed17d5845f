package weblogic.rmi.extensions;

/**
 * No disconnect monitor can watch the given reference.
 */
public class DisconnectMonitorUnavailableException extends Exception
{
  public DisconnectMonitorUnavailableException(String message)
  {
    super(message);
  }
}
