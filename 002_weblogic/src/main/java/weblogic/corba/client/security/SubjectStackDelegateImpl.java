package weblogic.corba.client.security;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import weblogic.kernel.AuditableThread;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectStack;

/**
 * The client's subject stacks, one a thread.
 */
public class SubjectStackDelegateImpl implements SubjectStack
{
  /**
   * Weak keys let a finished thread's stack be collected. Every lookup goes through stack(), under
   * this object's lock.
   */
  private final Map<Thread, Deque<AbstractSubject>> stacks = new WeakHashMap<Thread, Deque<AbstractSubject>>();

  private synchronized Deque<AbstractSubject> stack(Thread thread)
  {
    Deque<AbstractSubject> stack = stacks.get(thread);
    if (stack == null) {
      stack = new ArrayDeque<AbstractSubject>();
      stacks.put(thread, stack);
    }
    return stack;
  }

  public AbstractSubject getCurrentSubject(AbstractSubject kernelId)
  {
    // kernelId is not checked here. An empty stack gives null.
    return stack(Thread.currentThread()).peek();
  }

  public AbstractSubject getCurrentSubject(AbstractSubject kernelId, AuditableThread thread)
  {
    return stack(thread).peek();
  }

  public void pushSubject(AbstractSubject kernelId, AbstractSubject subject)
  {
    stack(Thread.currentThread()).push(subject);
  }

  public void popSubject(AbstractSubject kernelId)
  {
    // poll, not pop, so popping an empty stack does nothing instead of throwing.
    stack(Thread.currentThread()).poll();
  }

  public int getSize()
  {
    return stack(Thread.currentThread()).size();
  }
}
