// Stand-in for the older ORB's IOR (served by no registry): a type id and one IIOP profile,
// with the members that part 002's client14 factories read.
package com.sun.corba.se.internal.core;

public class IOR
{
    private final String typeId;
    private final IIOPProfile profile;

    public IOR(String typeId, IIOPProfile profile)
    {
        this.typeId = typeId;
        this.profile = profile;
    }

    public String getTypeId()
    {
        return typeId;
    }

    public IIOPProfile getProfile()
    {
        return profile;
    }
}
