package weblogic.j2eeclient;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * A naming tree in memory, with names whose components are separated by '/'.  A bound
 * SimpleReference is looked up as what its get() answers at the time.
 */
public class SimpleContext implements Context
{
  /** A binding resolved at each lookup. */
  public interface SimpleReference
  {
    Object get() throws NamingException;
  }

  private final Map<String, Object> bindings = new ConcurrentHashMap<String, Object>();
  private final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

  /**
   * String.split drops trailing empty parts but keeps leading and inner ones: "a/b/" gives [a, b],
   * "/a" gives ["", a], and "a//b" has an empty middle name.
   */
  private static String[] split(String name)
  {
    return name.split("/");
  }

  /** @return the context holding the last component of the name */
  private SimpleContext parent(String[] parts) throws NamingException
  {
    // Walks every component but the last; each must already be bound to a SimpleContext, so "x/y"
    // throws NameNotFoundException until "x" exists.
    SimpleContext ctx = this;
    for (int i = 0; i < parts.length - 1; i++) {
      Object next = ctx.bindings.get(parts[i]);
      if (next == null) throw new NameNotFoundException(parts[i]);
      if (!(next instanceof SimpleContext)) throw new NotContextException(parts[i]);
      ctx = (SimpleContext)next;
    }
    return ctx;
  }

  public Object lookup(String name) throws NamingException
  {
    // The empty name stands for this context itself.
    if (name.length() == 0) return this;
    String[] parts = split(name);
    Object found = parent(parts).bindings.get(parts[parts.length - 1]);
    if (found == null) throw new NameNotFoundException(name);
    // A SimpleReference is asked again on every lookup, so what it answers may differ between
    // lookups.
    return (found instanceof SimpleReference) ? ((SimpleReference)found).get() : found;
  }

  public void bind(String name, Object obj) throws NamingException
  {
    String[] parts = split(name);
    // putIfAbsent makes the check and the bind one atomic step. A ConcurrentHashMap takes no null,
    // so binding null throws NullPointerException.
    if (parent(parts).bindings.putIfAbsent(parts[parts.length - 1], obj) != null) {
      throw new NameAlreadyBoundException(name);
    }
  }

  public void rebind(String name, Object obj) throws NamingException
  {
    String[] parts = split(name);
    parent(parts).bindings.put(parts[parts.length - 1], obj);
  }

  public void unbind(String name) throws NamingException
  {
    String[] parts = split(name);
    // Unbinding a name that is not bound does nothing, but a missing parent still throws.
    parent(parts).bindings.remove(parts[parts.length - 1]);
  }

  public Context createSubcontext(String name) throws NamingException
  {
    // Goes through bind, so a name already in use gives NameAlreadyBoundException and keeps its
    // old binding.
    SimpleContext sub = new SimpleContext();
    bind(name, sub);
    return sub;
  }

  public void destroySubcontext(String name) throws NamingException { unbind(name); }

  public Object lookup(Name name) throws NamingException { return lookup(name.toString()); }
  public void bind(Name name, Object obj) throws NamingException { bind(name.toString(), obj); }
  public void rebind(Name name, Object obj) throws NamingException { rebind(name.toString(), obj); }
  public void unbind(Name name) throws NamingException { unbind(name.toString()); }
  public Context createSubcontext(Name name) throws NamingException { return createSubcontext(name.toString()); }
  public void destroySubcontext(Name name) throws NamingException { destroySubcontext(name.toString()); }
  /**
   * No separate link handling: a SimpleReference is resolved here as in lookup.
   */
  public Object lookupLink(String name) throws NamingException { return lookup(name); }
  public Object lookupLink(Name name) throws NamingException { return lookup(name); }

  public void rename(String oldName, String newName) throws NamingException
  {
    throw new OperationNotSupportedException("rename");
  }

  public void rename(Name oldName, Name newName) throws NamingException { rename(oldName.toString(), newName.toString()); }

  public NamingEnumeration<NameClassPair> list(String name) throws NamingException
  {
    throw new OperationNotSupportedException("list");
  }

  public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { return list(name.toString()); }

  public NamingEnumeration<Binding> listBindings(String name) throws NamingException
  {
    throw new OperationNotSupportedException("listBindings");
  }

  public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { return listBindings(name.toString()); }

  public NameParser getNameParser(String name) { return new NameParser() {
      public Name parse(String n) throws NamingException { return new CompositeName(n); }
    };
  }

  public NameParser getNameParser(Name name) { return getNameParser(name.toString()); }

  public Name composeName(Name name, Name prefix) throws NamingException
  {
    return ((Name)prefix.clone()).addAll(name);
  }

  public String composeName(String name, String prefix)
  {
    // An empty prefix adds no separator: ("b", "") gives "b", and ("b", "a") gives "a/b".
    return prefix.length() == 0 ? name : prefix + "/" + name;
  }

  public Object addToEnvironment(String propName, Object propVal) { return environment.put(propName, propVal); }
  public Object removeFromEnvironment(String propName) { return environment.remove(propName); }
  /**
   * A copy, so changes made to it do not reach this context.
   */
  public Hashtable<?, ?> getEnvironment() { return (Hashtable<?, ?>)environment.clone(); }
  public void close() {}
  public String getNameInNamespace() { return ""; }
}
