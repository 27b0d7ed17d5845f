package org.dralevik.ejb;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An EJB 3 bean (and, by class name, a plain target) that records what it is given. */
public class RecorderBean implements Recording
{
    /**
     * Static so that the test can see what container-made instances recorded; copy-on-write
     * because they may add from other threads.
     */
    public static final List<Object> records = new CopyOnWriteArrayList<Object>();

    public String record(String text)
    {
        records.add(text);
        return "recorded " + text;
    }

    public String ping()
    {
        return "pong";
    }

    /** What MethodOutputConduit calls. */
    public Object note(Object data)
    {
        records.add(data);
        // Returns null: the call matters only for what it records.
        return null;
    }
}
