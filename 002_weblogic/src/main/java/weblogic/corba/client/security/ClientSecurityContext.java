package weblogic.corba.client.security;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.omg.IOP.ServiceContext;

/**
 * A CSIv2 client context: the id an EstablishContext announced for a subject, and, once the
 * target has made the context stateful, the MessageInContext that later calls send instead.
 */
public final class ClientSecurityContext
{
  /**
   * Ids start at 1 and are never reused. Every access to these statics holds the class lock.
   */
  private static long nextId = 1;
  private static final Map<Long, ClientSecurityContext> byId = new HashMap<Long, ClientSecurityContext>();
  /**
   * Keyed by identity, so two equal but distinct Subjects have separate contexts.
   */
  private static final Map<Subject, ClientSecurityContext> bySubject = new IdentityHashMap<Subject, ClientSecurityContext>();

  private final long contextId;
  private final Subject subject;
  /**
   * Volatile, so a value set on one thread is seen on others without the class lock.
   */
  private volatile ServiceContext messageInContext;

  private ClientSecurityContext(long contextId, Subject subject)
  {
    this.contextId = contextId;
    this.subject = subject;
  }

  /** A new context for the subject, replacing any it had. */
  public static synchronized ClientSecurityContext allocateClientContext(Subject subject)
  {
    ClientSecurityContext context = new ClientSecurityContext(nextId++, subject);
    byId.put(context.contextId, context);
    // A context for a null subject can be found by id only.
    if (subject != null) {
      ClientSecurityContext old = bySubject.put(subject, context);
      // The replaced context is dropped by id too, so looking up its id afterwards gives null.
      if (old != null) byId.remove(old.contextId);
    }
    return context;
  }

  public static synchronized ClientSecurityContext getClientContext(Subject subject)
  {
    return bySubject.get(subject);
  }

  public static synchronized ClientSecurityContext getClientContext(long contextId)
  {
    return byId.get(contextId);
  }

  public static synchronized void removeClientContext(long contextId)
  {
    ClientSecurityContext context = byId.remove(contextId);
    if (context != null && context.subject != null) bySubject.remove(context.subject);
  }

  public long getContextId()
  {
    return contextId;
  }

  public ServiceContext getMessageInContext()
  {
    return messageInContext;
  }

  public void setMessageInContext(ServiceContext messageInContext)
  {
    this.messageInContext = messageInContext;
  }
}
