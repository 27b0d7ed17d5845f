package weblogic.rmi.extensions;

import java.util.EventObject;

/**
 * The peer behind a monitored reference (the event's source) went away; the cause is the
 * failure that showed it.
 */
public class DisconnectEvent extends EventObject
{
  private final Throwable cause;

  public DisconnectEvent(Object source, Throwable cause)
  {
    super(source);
    // Stored as given; null is accepted.
    this.cause = cause;
  }

  public Throwable getThrowable()
  {
    return cause;
  }
}
