// Stand-in for the older ORB's socket-factory interface: createSocket throws it to have the ORB
// ask getEndPointInfo again for the given endpoint.
package com.sun.corba.se.connection;

public class GetEndPointInfoAgainException extends Exception
{
    private final EndPointInfo endPointInfo;

    public GetEndPointInfoAgainException(EndPointInfo endPointInfo)
    {
        this.endPointInfo = endPointInfo;
    }

    public EndPointInfo getEndPointInfo()
    {
        return endPointInfo;
    }
}
