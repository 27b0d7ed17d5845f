package weblogic.corba.client.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import standin.AppServer;
import standin.BiDirServer;
import weblogic.corba.client.ClientORBInitializer;

/** The stand-in calls back a client object over the connection the client opened. */
public class BiDirTest
{
    private static BiDirServer server;
    private static ORB orb;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new BiDirServer("127.0.0.1", 0);
        Properties props = new Properties();
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + ClientORBInitializer.class.getName(), "");
        // Both initializers are registered, each under its own property key.
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + BiDirORBInitializer.class.getName(), "");
        props.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", BiDirORBSocketFactory.class.getName());
        orb = ORB.init(new String[0], props);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    /** The client's own object: echo(text) answers "client heard " + text. */
    class Listener extends DynamicImplementation
    {
        public void invoke(ServerRequest request)
        {
            // In DSI the argument list must be declared with its type before request.arguments
            // fills it. arg can only be read after that call.
            NVList args = orb.create_list(1);
            org.omg.CORBA.Any arg = orb.create_any();
            arg.type(orb.get_primitive_tc(TCKind.tk_string));
            args.add_value("text", arg, org.omg.CORBA.ARG_IN.value);
            request.arguments(args);
            org.omg.CORBA.Any result = orb.create_any();
            result.insert_string("client heard " + arg.extract_string());
            request.set_result(result);
        }

        public String[] _all_interfaces(POA poa, byte[] id)
        {
            return new String[] { "IDL:example/Listener:1.0" };
        }
    }

    @Test(timeout = 60000)
    public void theServerCallsTheClientBackOverItsConnection() throws Exception
    {
        // A POA manager starts in the holding state, which would keep the server's callback
        // waiting until the timeout. It is activated first.
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        org.omg.CORBA.Object listener = root.servant_to_reference(new Listener());
        AppServer.heard.clear();
        // A DII call of callback(listener, "ping") that returns a string.
        Request callback = orb.string_to_object(server.getIOR())._request("callback");
        callback.add_in_arg().insert_Object(listener);
        callback.add_in_arg().insert_string("ping");
        callback.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        callback.invoke();
        assertEquals("callback said: client heard ping", callback.return_value().extract_string());
        // This log line shows the server took a listen point from the client, not a new
        // connection.
        assertTrue(AppServer.heard.toString(), AppServer.heard.stream().anyMatch(line -> line.startsWith("bidirectional listen point")));
    }

    @Test
    public void aSocketThatNeverConnectedCloses() throws Exception
    {
        // Closing an impl that never connected must not throw.
        new BiDirSocketImpl(new BiDirSocketFactory()).close();
    }

    @Test(timeout = 20000)
    public void anImplHandedOverWhileTheServerSocketQueuesIsAccepted() throws Exception
    {
        // The override hands over a second impl while the server socket is being queued. accept()
        // must find that impl rather than block, and the timeout catches a hang.
        BiDirSocketFactory factory = new BiDirSocketFactory() {
            BiDirSocketImpl getOrQueueServerSocket(java.net.ServerSocket sock) {
                BiDirSocketImpl queued = super.getOrQueueServerSocket(sock);
                acceptOrQueueServerImpl(new BiDirSocketImpl(this));
                return queued;
            }
        };
        try (BiDirServerSocket server = new BiDirServerSocket(0, factory) {
                // An unconnected plain Socket is enough for accept() to return something without a
                // real peer.
                protected java.net.Socket createSocket(java.net.SocketImpl impl) { return new java.net.Socket(); }
            }) {
            assertNotNull(server.accept());
        }
    }

    @Test
    public void client14FactoryConnectsABidirectionalSocketToTheIorAddress() throws Exception
    {
        weblogic.corba.client14.iiop.BiDirORBSocketFactory factory = new weblogic.corba.client14.iiop.BiDirORBSocketFactory();
        com.sun.corba.se.internal.core.IOR ior = new com.sun.corba.se.internal.core.IOR("IDL:standin/CallbackService:1.0",
            new com.sun.corba.se.internal.core.IIOPProfile(
                new com.sun.corba.se.internal.core.IIOPProfileTemplate(
                    new com.sun.corba.se.internal.core.IIOPAddress("127.0.0.1", server.getPort())),
                new com.sun.corba.se.internal.core.ObjectKey(new com.sun.corba.se.internal.core.ObjectId("callbacks".getBytes())),
                new org.omg.IOP.TaggedComponent[0]));
        com.sun.corba.se.connection.EndPointInfo endPoint = factory.getEndPointInfo(orb, ior, null);
        assertEquals(server.getPort(), endPoint.getPort());
        java.net.Socket socket = factory.createSocket(endPoint);
        assertTrue(socket instanceof BiDirSocket);
        assertTrue(socket.isConnected());
        socket.close();
    }
}
