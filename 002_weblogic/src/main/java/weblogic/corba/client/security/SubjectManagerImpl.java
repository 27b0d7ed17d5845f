/*
 * Client-side SubjectManager that keeps subjects in a DelegatingSubjectStack, which starts with
 * one SubjectStackDelegateImpl delegate, and forwards push, pop, size and lookup calls to it. The
 * one-argument lookup turns a missing subject into SubjectProxy.ANON, which
 * SecurityInterceptor.send_request treats as anonymous and answers by sending no security context.
 */
package weblogic.corba.client.security;

import javax.security.auth.Subject;

import weblogic.kernel.AuditableThread;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.DelegatingSubjectStack;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;

public class SubjectManagerImpl extends SubjectManager {
  private DelegatingSubjectStack stack;

  public SubjectManagerImpl() {
    this.stack = new DelegatingSubjectStack();
    addDelegate();
  }

  public DelegatingSubjectStack getStack() {
    return this.stack;
  }

  public void addDelegate() {
    this.stack.addDelegate(new SubjectStackDelegateImpl());
  }

  /**
   * Returns null, so this manager supplies no kernel identity of its own.
   */
  protected AbstractSubject getKernelIdentity() {
    return null;
  }

  public AbstractSubject getCurrentSubject(AbstractSubject kernelId) {
    AbstractSubject as = this.stack.getCurrentSubject(kernelId);
    if (as == null) {
      // there's no user, return <anon> instead of null
      return SubjectProxy.ANON;
    }
    else {
      return as;
    }
  }

  /**
   * Unlike the one-argument form, a null result here is passed through without being replaced by
   * ANON.
   */
  public AbstractSubject getCurrentSubject(AbstractSubject kernelId, AuditableThread t) {
    return this.stack.getCurrentSubject(kernelId, t);
  }

  public void pushSubject(AbstractSubject stubProxy, AbstractSubject as) {
    this.stack.pushSubject(stubProxy, as);
  }

  public void popSubject(AbstractSubject stubProxy) {
    this.stack.popSubject(stubProxy);
  }

  public int getSize() {
    return this.stack.getSize();
  }

  protected AbstractSubject createAbstractSubject(Subject subject) {
    return new SubjectProxy(subject);
  }
}
