package weblogic.security.subject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.kernel.AuditableThread;

/**
 * A SubjectStack that hands every call to the delegate added last.
 */
public class DelegatingSubjectStack implements SubjectStack
{
  /**
   * Copy-on-write, so a delegate may be added while other threads call through.
   */
  private final List<SubjectStack> delegates = new CopyOnWriteArrayList<SubjectStack>();

  public void addDelegate(SubjectStack delegate)
  {
    delegates.add(delegate);
  }

  private SubjectStack delegate()
  {
    // The delegate added last wins; earlier ones are kept but never asked again. With none added,
    // every call throws IndexOutOfBoundsException.
    return delegates.get(delegates.size() - 1);
  }

  public AbstractSubject getCurrentSubject(AbstractSubject kernelId)
  {
    return delegate().getCurrentSubject(kernelId);
  }

  public AbstractSubject getCurrentSubject(AbstractSubject kernelId, AuditableThread thread)
  {
    return delegate().getCurrentSubject(kernelId, thread);
  }

  public void pushSubject(AbstractSubject kernelId, AbstractSubject subject)
  {
    delegate().pushSubject(kernelId, subject);
  }

  public void popSubject(AbstractSubject kernelId)
  {
    delegate().popSubject(kernelId);
  }

  public int getSize()
  {
    return delegate().getSize();
  }
}
