// Stand-in for the older ORB's object key: it holds the object id.
package com.sun.corba.se.internal.core;

public class ObjectKey
{
    private final ObjectId id;

    public ObjectKey(ObjectId id)
    {
        this.id = id;
    }

    public ObjectId getId()
    {
        return id;
    }
}
