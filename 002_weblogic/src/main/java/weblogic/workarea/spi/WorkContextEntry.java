package weblogic.workarea.spi;

import java.io.IOException;

import weblogic.workarea.WorkContext;
import weblogic.workarea.WorkContextOutput;

/**
 * Contract for one named work context entry; NULL_CONTEXT is a single shared instance built with a
 * null name, null context and propagation mode 0, so callers can compare against it by reference.
 */
public interface WorkContextEntry {
    /**
     * A shared NULL instance.
     */
    public static final WorkContextEntry NULL_CONTEXT =
            new WorkContextEntryImpl(null, null, 0);

    /**
     * Return the work context.
     */
    public WorkContext getWorkContext();

    /**
     * Return the name of the work context.
     */
    public String getName();

    /**
     * The Entry's propagation mode.
     */
    public int getPropagationMode();

    /**
     * Is this entry in the originator
     */
    public boolean isOriginator();

    /**
     * Serialize this entry to the ostream.
     * @param ostream the stream in which to serialize.
     */
    public void write(WorkContextOutput ostream) throws IOException;

}
