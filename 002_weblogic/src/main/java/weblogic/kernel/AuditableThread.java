package weblogic.kernel;

/**
 * A thread whose subject is tracked by the subject manager.
 */
public class AuditableThread extends Thread
{
}
