package weblogic.corba.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;

import standin.AppServer;

public class ClientORBInitializerTest
{
    private static AppServer server;
    private static ORB orb;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system pick a free port.
        server = new AppServer("127.0.0.1", 0);
        Properties props = new Properties();
        // The initializer is named by the property name's suffix; the value is ignored.
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + ClientORBInitializer.class.getName(), "");
        orb = ORB.init(new String[0], props);
    }

    @AfterClass
    public static void stop()
    {
        orb.destroy();
        server.stop();
    }

    @Test
    public void initializerInstallsItsInterceptorsAndCallsReachTheServer() throws Exception
    {
        // These names resolve because the initializer registered them as initial references.
        for (String name : new String[] { "ClusterInterceptor", "TransactionInterceptor",
                                           "SecurityInterceptor", "VersionInterceptor", "ContextInterceptor" }) {
            assertNotNull(name, orb.resolve_initial_references(name));
        }
        assertNotNull(ClientORBInitializer.getDisconnectMonitor());
        // the permissive security manager it installs comes with no remote class loading
        assertEquals("true", System.getProperty("java.rmi.server.useCodebaseOnly"));

        // A dynamic request, so the call passes through the client interceptors with no generated
        // stub.
        Request echo = orb.string_to_object(server.getIOR())._request("echo");
        echo.add_in_arg().insert_string("hello");
        echo.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        echo.invoke();
        assertEquals("echo: hello", echo.return_value().extract_string());
    }
}
