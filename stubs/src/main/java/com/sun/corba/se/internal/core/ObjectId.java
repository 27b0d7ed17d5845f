// Stand-in for the older ORB's object id: the id's bytes.
package com.sun.corba.se.internal.core;

public class ObjectId
{
    private final byte[] id;

    public ObjectId(byte[] id)
    {
        this.id = id;
    }

    public byte[] getId()
    {
        return id;
    }
}
