package weblogic.workarea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.workarea.spi.WorkContextEntry;
import weblogic.workarea.spi.WorkContextEntryImpl;

/**
 * The work contexts of each thread, by name: what a thread puts here travels with its remote
 * calls (ContextInterceptor) unless its propagation mode is 0.
 */
public final class WorkContextHelper
{
  private static final WorkContextHelper helper = new WorkContextHelper();

  /**
   * One map per thread, so no locking is needed. LinkedHashMap keeps put order, and putting a name
   * again keeps its first place.
   */
  private final ThreadLocal<Map<String, WorkContextEntry>> entries = new ThreadLocal<Map<String, WorkContextEntry>>() {
    protected Map<String, WorkContextEntry> initialValue() {
      return new LinkedHashMap<String, WorkContextEntry>();
    }
  };

  private WorkContextHelper() {}

  public static WorkContextHelper getWorkContextHelper()
  {
    return helper;
  }

  /** Binds the helper as "WorkContextMap" in the given context. */
  public static void bind(Context ctx) throws NamingException
  {
    ctx.bind("WorkContextMap", helper);
  }

  public void put(String name, WorkContext context, int propagationMode)
  {
    // Entries stay on the thread until removed, so a pooled thread keeps carrying them.
    entries.get().put(name, new WorkContextEntryImpl(name, context, propagationMode));
  }

  public WorkContext remove(String name)
  {
    WorkContextEntry entry = entries.get().remove(name);
    return (entry == null) ? null : entry.getWorkContext();
  }

  /** @return the calling thread's entries */
  public Collection<WorkContextEntry> getEntries()
  {
    // A copy, so later puts and removes do not change what the caller holds.
    return new ArrayList<WorkContextEntry>(entries.get().values());
  }
}
