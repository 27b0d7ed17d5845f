package weblogic.corba.client.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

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
import standin.Cluster;
import standin.EchoStub;
import weblogic.corba.client.ClientORBInitializer;

/** Calls on a clustered object are balanced over its replicas and fail over. */
public class ClusterTest
{
    /**
     * Two replicas, one port each.
     */
    private static int[] ports = new int[2];
    private static Cluster cluster;
    private static ORB orb;

    @BeforeClass
    public static void start() throws Exception
    {
        // Each port is found by binding port 0 and closing the socket again, so it is only known
        // to be free at that moment, just before the cluster binds it.
        for (int i = 0; i < ports.length; i++) {
            try (ServerSocket free = new ServerSocket(0)) {
                ports[i] = free.getLocalPort();
            }
        }
        cluster = new Cluster("127.0.0.1", "round-robin", ports);
        Properties props = new Properties();
        // The key names the initializer class; the value is not used, so it is left empty.
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + ClientORBInitializer.class.getName(), "");
        props.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", ORBSocketFactory.class.getName());
        orb = ORB.init(new String[0], props);
    }

    @AfterClass
    public static void stop()
    {
        orb.destroy();
        cluster.stop();
    }

    private static EchoStub stub(String ior)
    {
        EchoStub stub = new EchoStub();
        stub._set_delegate(((ObjectImpl)orb.string_to_object(ior))._get_delegate());
        return stub;
    }

    @Test
    public void callsAlternateOverTheReplicasSendTheNewestVersionAndFailOver() throws Exception
    {
        AppServer.heard.clear();
        EchoStub echo = stub(cluster.getIOR());
        // The first answer only seeds "previous". Every answer must contain " from", or indexOf
        // gives -1 and substring throws.
        String previous = echo.echo("0");
        Set<String> answers = new HashSet<String>();
        for (int i = 1; i <= 4; i++) {
            String answer = echo.echo(String.valueOf(i));
            // With round-robin balancing, two answers in a row never come from the same replica.
            assertNotEquals(previous.substring(previous.indexOf(" from")), answer.substring(answer.indexOf(" from")));
            answers.add(answer.substring(answer.indexOf(" from")));
            previous = answer;
        }
        assertEquals(Set.of(" from replica 1", " from replica 2"), answers);
        assertTrue(AppServer.heard.toString(), AppServer.heard.contains("cluster version 1"));
        assertTrue(AppServer.heard.toString(), AppServer.heard.contains("cluster version 2"));

        // the replica that balancing picks next is stopped: the call fails over to the other
        int survivor = previous.endsWith("replica 1") ? 1 : 2;
        // With survivor 1 the argument is 1, and with survivor 2 it is 0. The four calls below
        // must then all be answered by the survivor.
        cluster.stopReplica(2 - survivor);
        for (int i = 5; i <= 8; i++) {
            assertEquals("echo: " + i + " from replica " + survivor, echo.echo(String.valueOf(i)));
        }
        assertTrue(AppServer.heard.toString(), AppServer.heard.contains("cluster version 3"));

        // a server that is not clustered, answering while cluster contexts go round
        AppServer single = new AppServer("127.0.0.1", 0);
        try {
            assertEquals("echo: single", stub(single.getIOR()).echo("single"));
        } finally {
            single.stop();
        }
    }

    @Test
    public void client14FactoryConnectsToTheIorAddressOrGivesADummySocket() throws Exception
    {
        weblogic.corba.client14.cluster.ORBSocketFactory factory = new weblogic.corba.client14.cluster.ORBSocketFactory();
        // The profile points at ports[0], where a replica listens, so createSocket can connect.
        IOR ior = new IOR(AppServer.ECHO_ID, new IIOPProfile(new IIOPProfileTemplate(new IIOPAddress("127.0.0.1", ports[0])),
                                                           new ObjectKey(new ObjectId(new byte[] { 1 })), new TaggedComponent[0]));
        EndPointInfo endPoint = factory.getEndPointInfo(orb, ior, null);
        assertEquals("127.0.0.1", endPoint.getHost());
        assertEquals(ports[0], endPoint.getPort());
        assertEquals("IIOP_CLEAR_TEXT", endPoint.getType());
        try (Socket socket = factory.createSocket(endPoint)) {
            assertTrue(socket.isConnected());
        }
        // The port is bound and released, so nothing listens on it. The factory must hand back a
        // DummySocket instead of throwing.
        int refused;
        try (ServerSocket free = new ServerSocket(0)) {
            refused = free.getLocalPort();
        }
        assertTrue(factory.createSocket(new weblogic.corba.client14.utils.EndPointInfo("127.0.0.1", refused, "IIOP_CLEAR_TEXT"))
                   instanceof DummySocket);
    }
}
