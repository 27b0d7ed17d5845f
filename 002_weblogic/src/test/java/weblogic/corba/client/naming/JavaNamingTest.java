package weblogic.corba.client.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Properties;

import javax.ejb.spi.HandleDelegate;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

import standin.AppServer;
import standin.EchoStub;
import weblogic.corba.client.ClientORBInitializer;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.rmi.extensions.DisconnectMonitor;
import weblogic.workarea.WorkContextHelper;

public class JavaNamingTest
{
    private static final String INITIALIZER =
        "org.omg.PortableInterceptor.ORBInitializerClass." + ClientORBInitializer.class.getName();

    private static AppServer server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception
    {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new AppServer("127.0.0.1", port);
    }

    @AfterClass
    public static void stop()
    {
        server.stop();
    }

    @Test
    public void javaCompNamesAWorkingOrbTransactionAndHelpers() throws Exception
    {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // JNDI resolves "java:" names through the class javaURLContextFactory in the package
        // weblogic.corba.client.naming.java.
        env.put(Context.URL_PKG_PREFIXES, "weblogic.corba.client.naming");
        Context ctx = new InitialContext(env);

        // Set only around the lookup, so the ORB it creates sees the initializer. The finally
        // block clears it so that later ORBs do not inherit it.
        System.setProperty(INITIALIZER, "");
        ORB orb;
        try {
            orb = (ORB)ctx.lookup("java:comp/ORB");
        } finally {
            System.clearProperty(INITIALIZER);
        }
        // This throws InvalidName unless the initializer registered the interceptor.
        orb.resolve_initial_references("TransactionInterceptor");
        EchoStub echo = new EchoStub();
        echo._set_delegate(((ObjectImpl)orb.string_to_object(server.getIOR()))._get_delegate());
        assertEquals("echo: named", echo.echo("named"));

        UserTransaction ut = (UserTransaction)ctx.lookup("java:comp/UserTransaction");
        ut.begin();
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        ut.commit();
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());

        assertTrue(ctx.lookup("java:comp/HandleDelegate") instanceof HandleDelegate);
        assertTrue(ctx.lookup("java:comp/WorkContextMap") instanceof WorkContextHelper);
        assertTrue(ctx.lookup("java:comp/DisconnectMonitor") instanceof DisconnectMonitor);
    }

    @Test
    public void stubTravelsWithItsServerUrlAndReconnects() throws Exception
    {
        Properties props = new Properties();
        props.put(INITIALIZER, "");
        ORB.init(new String[0], props);
        String url = "iiop://127.0.0.1:" + port;
        ORB orb = ORBHelper.getORBHelper().getORB(url, null);

        EchoStub stub = new EchoStub();
        stub._set_delegate(((ObjectImpl)orb.string_to_object(server.getIOR()))._get_delegate());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(stub);
        }
        // ISO-8859-1 maps every byte to one char, so the raw serialized bytes can be searched for
        // the URL.
        assertTrue(new String(bytes.toByteArray(), "ISO-8859-1").contains(url));

        EchoStub read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (EchoStub)in.readObject();
        }
        assertEquals("echo: again", read.echo("again"));
        // After reading, the stub must be bound to the very ORB that the URL maps to, not a new
        // one.
        assertTrue(read._orb() == orb);
    }
}
