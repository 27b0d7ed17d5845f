package weblogic.security.subject;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

import weblogic.kernel.AuditableThread;

/**
 * The process's subject manager: which subject each thread runs as.  A caller runs as a
 * subject by pushing it (getSubjectManager().pushSubject(kernelId, new SubjectProxy(subject)))
 * and popping it when done.
 */
public abstract class SubjectManager
{
  /**
   * Null until setSubjectManager is called; getSubjectManager answers null before then.
   */
  private static SubjectManager manager;

  public static void setSubjectManager(SubjectManager aManager)
  {
    manager = aManager;
  }

  public static SubjectManager getSubjectManager()
  {
    return manager;
  }

  /** The action that answers the kernel identity, to be run privileged. */
  public static PrivilegedAction getKernelIdentityAction()
  {
    // The manager is looked up when run is called, not when the action is made, so an action made
    // before setSubjectManager still works afterwards.
    return new PrivilegedAction() {
      public Object run() {
        return getSubjectManager().getKernelIdentity();
      }
    };
  }

  protected abstract AbstractSubject getKernelIdentity();

  public abstract AbstractSubject getCurrentSubject(AbstractSubject kernelId);

  public abstract AbstractSubject getCurrentSubject(AbstractSubject kernelId, AuditableThread t);

  public abstract void pushSubject(AbstractSubject kernelId, AbstractSubject subject);

  public abstract void popSubject(AbstractSubject kernelId);

  public abstract int getSize();

  protected abstract AbstractSubject createAbstractSubject(Subject subject);
}
