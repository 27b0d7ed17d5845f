package weblogic.security.subject;

import weblogic.kernel.AuditableThread;

/**
 * The stack of subjects each thread runs as: the top one is its current subject.
 */
public interface SubjectStack
{
  AbstractSubject getCurrentSubject(AbstractSubject kernelId);

  AbstractSubject getCurrentSubject(AbstractSubject kernelId, AuditableThread thread);

  void pushSubject(AbstractSubject kernelId, AbstractSubject subject);

  /**
   * Drops the top subject, so the one below it becomes current again.
   */
  void popSubject(AbstractSubject kernelId);

  int getSize();
}
