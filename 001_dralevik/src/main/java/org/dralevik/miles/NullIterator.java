package org.dralevik.miles;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The iterator over absent members: it has nothing to give.
 */
public class NullIterator implements Iterator
{
    /**
     * Always empty; next() throws, as any spent iterator does.
     */
    public boolean hasNext() { return false; }

    public Object next()
    {
        throw new NoSuchElementException("no members");
    }
}
