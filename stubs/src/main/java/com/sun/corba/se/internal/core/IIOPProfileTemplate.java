// Stand-in for the older ORB's IIOP profile template: the primary address.
package com.sun.corba.se.internal.core;

public class IIOPProfileTemplate
{
    private final IIOPAddress primaryAddress;

    public IIOPProfileTemplate(IIOPAddress primaryAddress)
    {
        this.primaryAddress = primaryAddress;
    }

    public IIOPAddress getPrimaryAddress()
    {
        return primaryAddress;
    }
}
