package weblogic.corba.client.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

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

/** Calls over TLS, through an HTTP CONNECT proxy, to a stand-in that listens over TLS. */
public class TlsTest
{
    private static AppServer server;
    private static ServerSocket proxy;
    private static final List<String> connects = new CopyOnWriteArrayList<String>();
    private static int tlsPort;
    private static ORB orb;

    /** A free port above 32767, which an IDL short holds as a negative number. */
    private static int highPort() throws Exception
    {
        // nanoTime varies the start between runs. The loop walks up to the first port that binds,
        // and the probe is closed before the server binds it.
        for (int port = 40000 + (int)(System.nanoTime() % 20000); ; port++) {
            try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
                return port;
            } catch (java.io.IOException taken) {
                // next
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        TestKeys.install();
        // Loopback only, with a backlog of 50.
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread proxying = new Thread(TlsTest::proxy, "connect-proxy");
        // Daemon, so the endless accept loop does not keep the JVM alive.
        proxying.setDaemon(true);
        proxying.start();
        // Set before the ORB and its factory are created.
        System.setProperty("iiops.ProxyHost", "127.0.0.1");
        System.setProperty("iiops.ProxyPort", String.valueOf(proxy.getLocalPort()));

        tlsPort = highPort();
        server = new AppServer("127.0.0.1", 0, null, tlsPort);
        Properties props = new Properties();
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + ClientORBInitializer.class.getName(), "");
        props.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", SSLORBSocketFactory.class.getName());
        orb = ORB.init(new String[0], props);
    }

    /** An HTTP CONNECT proxy: it relays each connection to the address asked for. */
    private static void proxy()
    {
        while (true) {
            try {
                Socket client = proxy.accept();
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                String line = request.readLine();
                // Skips header lines up to the blank line that ends the request. A null line
                // throws, and that ends the proxy thread.
                while (request.readLine().length() > 0) { }
                String target = line.split(" ")[1];
                connects.add(target);
                // Split at the last colon, so the host part may itself contain colons.
                Socket upstream = new Socket(target.substring(0, target.lastIndexOf(':')),
                                             Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
                // The 200 reply is sent only after the upstream connect succeeds; relaying starts
                // after it.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                // There is one copier thread per direction, and each closes its output when its
                // input ends.
                pipe(client.getInputStream(), upstream.getOutputStream());
                pipe(upstream.getInputStream(), client.getOutputStream());
            } catch (Exception stopped) {
                // This includes accept() failing after stop() closes the proxy socket.
                return;
            }
        }
    }

    private static void pipe(InputStream in, OutputStream out)
    {
        Thread copier = new Thread(() -> {
            try { in.transferTo(out); out.close(); } catch (Exception closed) { }
        });
        copier.setDaemon(true);
        copier.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The ORB goes first, while the server and proxy can still take its closing traffic.
        orb.destroy();
        server.stop();
        proxy.close();
    }

    @Test
    public void callsGoOverTlsToTheAdvertisedPortThroughTheProxy() throws Exception
    {
        EchoStub echo = new EchoStub();
        echo._set_delegate(((ObjectImpl)orb.string_to_object(server.getIOR()))._get_delegate());
        assertEquals("echo: secure", echo.echo("secure"));
        // The proxy must have been asked for the TLS port, not the plain one.
        assertTrue(connects.toString(), connects.contains("127.0.0.1:" + tlsPort));
        // the factory leaves HTTPS host names verified
        assertTrue(!javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify("127.0.0.1", null));
    }

    @Test(timeout = 60000)
    public void bidirectionalCallsGoOverTlsToo() throws Exception
    {
        Properties props = new Properties();
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + ClientORBInitializer.class.getName(), "");
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + weblogic.corba.client.iiop.BiDirORBInitializer.class.getName(), "");
        props.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", weblogic.corba.client.iiop.BiDirSSLORBSocketFactory.class.getName());
        ORB bidir = ORB.init(new String[0], props);
        EchoStub echo = new EchoStub();
        echo._set_delegate(((ObjectImpl)bidir.string_to_object(server.getIOR()))._get_delegate());
        assertEquals("echo: both ways", echo.echo("both ways"));

        weblogic.corba.client14.iiop.BiDirSSLORBSocketFactory factory = new weblogic.corba.client14.iiop.BiDirSSLORBSocketFactory();
        com.sun.corba.se.spi.ior.IOR real = com.sun.corba.se.spi.ior.IORFactories.getIOR(orb.string_to_object(server.getIOR()));
        // Port 1 in the profile: the endpoint must take tlsPort from the copied CSIv2 components
        // instead.
        IOR ior = new IOR(AppServer.ECHO_ID, new IIOPProfile(new IIOPProfileTemplate(new IIOPAddress("127.0.0.1", 1)),
            new ObjectKey(new ObjectId(new byte[] { 1 })), components(real)));
        EndPointInfo endPoint = factory.getEndPointInfo(bidir, ior, null);
        assertEquals(tlsPort, endPoint.getPort());
        Socket socket = factory.createSocket(endPoint);
        assertTrue(socket.isConnected());
        socket.close();
    }

    @Test
    public void client14FactoryFindsTheTlsPortAndConnects() throws Exception
    {
        com.sun.corba.se.spi.ior.IOR real = com.sun.corba.se.spi.ior.IORFactories.getIOR(orb.string_to_object(server.getIOR()));
        weblogic.corba.client14.security.SSLORBSocketFactory factory = new weblogic.corba.client14.security.SSLORBSocketFactory();
        IOR ior = new IOR(AppServer.ECHO_ID, new IIOPProfile(new IIOPProfileTemplate(new IIOPAddress("127.0.0.1", 1)),
            new ObjectKey(new ObjectId(new byte[] { 1 })), components(real)));
        EndPointInfo endPoint = factory.getEndPointInfo(orb, ior, null);
        assertEquals(tlsPort, endPoint.getPort());
        // Connecting does not by itself complete TLS, so the handshake is forced.
        assertEquals(SSLEndPointInfo.IIOP_SSL_TYPE, endPoint.getType());
        try (Socket socket = factory.createSocket(endPoint)) {
            ((javax.net.ssl.SSLSocket)socket).startHandshake();
        }
    }

    /** The CSIv2 components of the real IOR, for the older ORB's IOR. */
    private static org.omg.IOP.TaggedComponent[] components(com.sun.corba.se.spi.ior.IOR real)
    {
        // Only components with tag 33 are copied.
        return real.getProfile().getTaggedProfileTemplate().getIOPComponents((com.sun.corba.se.spi.orb.ORB)orb, 33);
    }
}
