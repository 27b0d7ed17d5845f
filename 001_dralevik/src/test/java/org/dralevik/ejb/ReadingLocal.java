package org.dralevik.ejb;

import javax.ejb.EJBLocalObject;

/** A Reading as an entity bean. */
public interface ReadingLocal extends EJBLocalObject
{
    /**
     * Values come from the Reading that the bean's ejbLoad found.
     */
    String getCode();

    int getValue();
}
