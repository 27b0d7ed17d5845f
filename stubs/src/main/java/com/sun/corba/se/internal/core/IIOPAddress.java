// Stand-in for the older ORB's IIOP address.
package com.sun.corba.se.internal.core;

public class IIOPAddress
{
    private final String host;
    private final int port;

    public IIOPAddress(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }
}
