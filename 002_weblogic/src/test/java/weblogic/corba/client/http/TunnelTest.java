package weblogic.corba.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.TaggedComponent;

import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.internal.core.IIOPAddress;
import com.sun.corba.se.internal.core.IIOPProfile;
import com.sun.corba.se.internal.core.IIOPProfileTemplate;
import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.internal.core.ObjectId;
import com.sun.corba.se.internal.core.ObjectKey;

import standin.AppServer;
import standin.EchoStub;
import weblogic.corba.client.ClientORBInitializer;
import weblogic.corba.client.TestKeys;

/** Calls through the stand-in's HTTP and HTTPS tunnels. */
public class TunnelTest
{
    private static AppServer plain;
    private static AppServer secure;
    private static int securePort;

    private static int freePort() throws Exception
    {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // Keys are installed before the HTTPS tunnel server starts.
        TestKeys.install();
        plain = AppServer.tunneled("127.0.0.1", freePort(), false);
        // The port is kept because the client14 test builds its IOR to it.
        securePort = freePort();
        secure = AppServer.tunneled("127.0.0.1", securePort, true);
    }

    @AfterClass
    public static void stop()
    {
        plain.stop();
        secure.stop();
    }

    /** An ORB that the client's initializer starts, with the socket factory named. */
    private static ORB clientOrb(String factory)
    {
        Properties props = new Properties();
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + ClientORBInitializer.class.getName(), "");
        props.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", factory);
        // not destroyed: its tunnel's reader threads are the ORB's until the JVM ends
        return ORB.init(new String[0], props);
    }

    private static String call(String factory, AppServer server, String text)
    {
        ORB orb = clientOrb(factory);
        EchoStub echo = new EchoStub();
        echo._set_delegate(((ObjectImpl)orb.string_to_object(server.getIOR()))._get_delegate());
        return echo.echo(text);
    }

    @Test(timeout = 60000)
    public void callsGoThroughTheHttpAndHttpsTunnels() throws Exception
    {
        AppServer.heard.clear();
        assertEquals("echo: tunneled", call(TunneledORBSocketFactory.class.getName(), plain, "tunneled"));
        assertEquals("echo: over https", call(TunneledSSLORBSocketFactory.class.getName(), secure, "over https"));
        // heard was cleared first, so exactly one tunnel connection per call gives two.
        long tunnels = AppServer.heard.stream().filter(line -> line.startsWith("tunnel connection")).count();
        assertEquals(AppServer.heard.toString(), 2, tunnels);
    }

    @Test
    public void client14FactoryOpensATunnelToTheIorAddress() throws Exception
    {
        weblogic.corba.client14.http.TunneledSSLORBSocketFactory factory =
            new weblogic.corba.client14.http.TunneledSSLORBSocketFactory();
        IOR ior = new IOR(AppServer.ECHO_ID, new IIOPProfile(new IIOPProfileTemplate(new IIOPAddress("127.0.0.1", securePort)),
            new ObjectKey(new ObjectId("echo".getBytes())), new TaggedComponent[0]));
        // Only the port is checked: it must come from the hand-built IOR.
        EndPointInfo endPoint = factory.getEndPointInfo(clientOrb(TunneledSSLORBSocketFactory.class.getName()), ior, null);
        assertEquals(securePort, endPoint.getPort());
        // Cleared after getEndPointInfo, so any tunnel line comes from createSocket.
        AppServer.heard.clear();
        try (Socket socket = factory.createSocket(endPoint)) {
            assertTrue(socket.isConnected());
        }
        assertTrue(AppServer.heard.toString(), AppServer.heard.stream().anyMatch(line -> line.startsWith("tunnel connection")));
    }
}
