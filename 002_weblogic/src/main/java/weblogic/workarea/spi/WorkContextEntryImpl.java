package weblogic.workarea.spi;

import java.io.IOException;

import weblogic.workarea.WorkContext;
import weblogic.workarea.WorkContextOutput;

/**
 * A named work context put by this process (its originator), with its propagation mode.
 */
public class WorkContextEntryImpl implements WorkContextEntry
{
  private final String name;
  private final WorkContext context;
  private final int propagationMode;

  public WorkContextEntryImpl(String name, WorkContext context, int propagationMode)
  {
    this.name = name;
    this.context = context;
    this.propagationMode = propagationMode;
  }

  public WorkContext getWorkContext() { return context; }

  public String getName() { return name; }

  public int getPropagationMode() { return propagationMode; }

  /**
   * Always true, since every entry of this class is made by this process.
   */
  public boolean isOriginator() { return true; }

  /** Writes the name, the propagation mode and then the context. */
  public void write(WorkContextOutput ostream) throws IOException
  {
    // Receivers read the name, then the mode, then what the context writes, as in "[trace, 1,
    // abc-123]"; reordering breaks them.
    ostream.writeUTF(name);
    ostream.writeInt(propagationMode);
    context.writeContext(ostream);
  }
}
