// Stand-in for the older ORB's socket-factory interface (served by no registry): an endpoint
// that ORBSocketFactory.getEndPointInfo answers and createSocket connects to.
package com.sun.corba.se.connection;

public interface EndPointInfo
{
    String getType();
    String getHost();
    int getPort();
}
