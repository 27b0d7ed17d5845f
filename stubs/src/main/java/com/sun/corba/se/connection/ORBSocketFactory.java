// Stand-in for the older ORB's socket-factory interface (served by no registry), with the
// members that part 002's client14 factories implement.
package com.sun.corba.se.connection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.corba.se.internal.core.IOR;
import org.omg.CORBA.ORB;

public interface ORBSocketFactory
{
    String IIOP_CLEAR_TEXT = "IIOP_CLEAR_TEXT";

    ServerSocket createServerSocket(String type, int port) throws IOException;

    EndPointInfo getEndPointInfo(ORB orb, IOR ior, EndPointInfo previous);

    Socket createSocket(EndPointInfo endPointInfo) throws IOException, GetEndPointInfoAgainException;
}
