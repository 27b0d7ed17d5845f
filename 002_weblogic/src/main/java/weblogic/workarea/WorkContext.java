package weblogic.workarea;

import java.io.IOException;

/**
 * A piece of context that travels with a thread's remote calls.
 */
public interface WorkContext
{
  /** Writes this context for sending. */
  void writeContext(WorkContextOutput out) throws IOException;
}
