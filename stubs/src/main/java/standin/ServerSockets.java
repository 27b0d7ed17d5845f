// Stand-in server's sockets (see AppServer): every listener on the server's host (127.0.0.1),
// the IIOP_SSL ones over TLS with the JVM's key store (javax.net.ssl.keyStore).
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.se.spi.transport.SocketInfo;
import org.omg.CORBA.ORB;

public class ServerSockets implements ORBSocketFactory
{
    public static final String TLS = "IIOP_SSL";

    /** The host the listeners bind to. */
    static volatile String host = "127.0.0.1";

    public ServerSocket createServerSocket(String type, int port) throws IOException
    {
        InetAddress address = InetAddress.getByName(host);
        if (TLS.equals(type)) return SSLServerSocketFactory.getDefault().createServerSocket(port, 50, address);
        return new ServerSocket(port, 50, address);
    }

    public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo previous)
    {
        final IIOPAddress primary = ((IIOPProfileTemplate)ior.getProfile().getTaggedProfileTemplate()).getPrimaryAddress();
        return new SocketInfo() {
            public String getType() { return IIOP_CLEAR_TEXT; }
            public String getHost() { return primary.getHost(); }
            public int getPort() { return primary.getPort(); }
        };
    }

    public Socket createSocket(SocketInfo info) throws IOException
    {
        return new Socket(info.getHost(), info.getPort());
    }
}
