package weblogic.corba.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

import standin.AppServer;
import standin.EchoStub;
import weblogic.corba.client.security.SecurityInterceptor;
import weblogic.corba.client.transaction.TransactionInterceptor;
import weblogic.corba.client.utils.ORBWrapper;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.transaction.TransactionManagerImpl;
import weblogic.corba.j2ee.transaction.TransactionManagerWrapper;
import weblogic.rmi.extensions.DisconnectEvent;
import weblogic.rmi.extensions.DisconnectListener;
import weblogic.security.auth.login.PasswordCredential;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;
import weblogic.workarea.WorkContext;
import weblogic.workarea.WorkContextHelper;
import weblogic.workarea.WorkContextOutput;

/** What the client's interceptors send reaches the stand-in server, which prints it. */
public class PropagationTest
{
    private static AppServer server;
    private static ORB orb;
    private static EchoStub echo;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new AppServer("127.0.0.1", 0);
        orb = clientORB();
        echo = stub(orb, server);
    }

    @AfterClass
    public static void stop()
    {
        orb.destroy();
        server.stop();
    }

    @Before
    public void clearHeard()
    {
        // heard is static and fills on every call, so each test starts from an empty list.
        AppServer.heard.clear();
    }

    private static ORB clientORB()
    {
        Properties props = new Properties();
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + ClientORBInitializer.class.getName(), "");
        return ORB.init(new String[0], props);
    }

    private static EchoStub stub(ORB orb, AppServer to)
    {
        EchoStub stub = new EchoStub();
        // The stub takes the delegate of the client ORB's object, so its calls pass through the
        // installed interceptors.
        stub._set_delegate(((ObjectImpl)orb.string_to_object(to.getIOR()))._get_delegate());
        return stub;
    }

    private static boolean heard(String prefix)
    {
        for (String line : AppServer.heard) if (line.startsWith(prefix)) return true;
        return false;
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder answer = new StringBuilder();
        // Two lowercase hex digits per byte, negative bytes included: {0x0a, (byte)0xff} gives
        // "0aff".
        for (byte b : bytes) answer.append(String.format("%02x", b));
        return answer.toString();
    }

    @Test
    public void theTransactionTravelsAsItsOtsContext() throws Exception
    {
        TransactionInterceptor tx = (TransactionInterceptor)orb.resolve_initial_references("TransactionInterceptor");
        UserTransaction ut = TransactionManagerWrapper.getTransactionManager();
        ut.begin();
        try {
            // Calls carry the transaction set here, and the server prints its otid in this hex
            // form.
            tx.setTransaction(ut);
            assertEquals("echo: in tx", echo.echo("in tx"));
            TransactionManagerImpl impl = ((TransactionManagerWrapper)ut).getTransactionManagerImpl();
            assertTrue(AppServer.heard.toString(),
                       AppServer.heard.contains("transaction otid " + hex(impl.get_txcontext().current.otid.tid)));
        } finally {
            // Commit first, then always clear, so later calls and tests carry no transaction.
            ut.commit();
            tx.setTransaction(null);
        }
        AppServer.heard.clear();
        echo.echo("no tx");
        // Once the transaction is cleared, nothing about a transaction reaches the server.
        assertFalse(heard("transaction"));
    }

    @Test
    public void csiv2AuthenticatesThenUsesTheStatefulContextAndRetriesOnContextError() throws Exception
    {
        Subject alice = new Subject();
        // A password among the private credentials makes the client authenticate with GSSUP;
        // "secret" is the 6 bytes the server reports.
        alice.getPrivateCredentials().add(new PasswordCredential("alice", "secret"));
        // Pushed for this thread only; the finally pops it so later tests run with no subject.
        SubjectManager.getSubjectManager().pushSubject(null, new SubjectProxy(alice));
        try {
            echo.echo("first");
            assertTrue(AppServer.heard.toString(), heard("GSSUP user alice with a password of 6 bytes for standin"));
            AppServer.heard.clear();
            // Once the server holds a context, the next call only refers to it and sends no GSSUP.
            echo.echo("second");
            assertTrue(AppServer.heard.toString(), heard("MessageInContext"));
            assertFalse(heard("GSSUP"));

            // The server now rejects the context; the call still succeeds because the client
            // authenticates again.
            AppServer.forgetSecurityContexts();
            AppServer.heard.clear();
            assertEquals("echo: third", echo.echo("third"));
            assertTrue(AppServer.heard.toString(), heard("no security context"));
            assertTrue(AppServer.heard.toString(), heard("GSSUP user alice"));
        } finally {
            SubjectManager.getSubjectManager().popSubject(null);
        }

        Subject bob = new Subject();
        // A principal but no password, so the client asserts the identity instead of
        // authenticating.
        bob.getPrincipals().add(new Principal() {
            public String getName() { return "bob"; }
        });
        SubjectManager.getSubjectManager().pushSubject(null, new SubjectProxy(bob));
        try {
            AppServer.heard.clear();
            echo.echo("asserted");
            assertTrue(AppServer.heard.toString(), heard("identity asserted bob@standin"));
        } finally {
            SubjectManager.getSubjectManager().popSubject(null);
        }

        Subject carol = new Subject();
        carol.getPublicCredentials().add(new PasswordCredential("carol", "pw"));
        SecurityInterceptor security = (SecurityInterceptor)orb.resolve_initial_references("SecurityInterceptor");
        // A subject set on the interceptor is used when none is pushed; carol's password sits in
        // the public credentials.
        security.setSubject(carol);
        try {
            AppServer.heard.clear();
            echo.echo("set");
            assertTrue(AppServer.heard.toString(), heard("GSSUP user carol"));
        } finally {
            security.setSubject(null);
        }
        AppServer.heard.clear();
        // With no subject pushed or set, calls carry no GSSUP.
        echo.echo("anonymous");
        assertFalse(heard("GSSUP"));
    }

    @Test
    public void versionAndWorkContextsTravelWithEachCall() throws Exception
    {
        WorkContextHelper.getWorkContextHelper().put("trace", new WorkContext() {
            public void writeContext(WorkContextOutput out) throws IOException { out.writeUTF("abc-123"); }
        }, 1);
        WorkContextHelper.getWorkContextHelper().put("local", new WorkContext() {
            public void writeContext(WorkContextOutput out) throws IOException { out.writeUTF("stays"); }
        }, 0);
        try {
            echo.echo("context");
        } finally {
            // Entries belong to the test thread, so they are removed even if the call fails.
            WorkContextHelper.getWorkContextHelper().remove("trace");
            WorkContextHelper.getWorkContextHelper().remove("local");
        }
        assertTrue(AppServer.heard.toString(), AppServer.heard.contains("client version 9.0.0"));
        assertTrue(AppServer.heard.toString(), AppServer.heard.contains("work context [trace, 1, abc-123]"));
    }

    @Test
    public void stoppingTheServerTellsTheDisconnectListeners() throws Exception
    {
        int port;
        // Finds a free port and releases it, so the server and the iiop URL can both name it in
        // advance.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AppServer doomed = new AppServer("127.0.0.1", port);
        ORB urlOrb = ORBHelper.getORBHelper().getORB("iiop://127.0.0.1:" + port, null);
        // One count for each registration: the stub and the ORB.
        final CountDownLatch gone = new CountDownLatch(2);
        final List<Object> sources = new ArrayList<Object>();
        DisconnectListener listener = new DisconnectListener() {
            public void onDisconnect(DisconnectEvent event) {
                sources.add(event.getSource());
                gone.countDown();
            }
        };
        EchoStub reference = stub(urlOrb, doomed);
        assertEquals("echo: up", reference.echo("up"));
        ClientORBInitializer.getDisconnectMonitor().addDisconnectListener(reference, listener);
        ClientORBInitializer.getDisconnectMonitor().addDisconnectListener(new ORBWrapper(urlOrb), listener);
        Thread.sleep(1500);
        // While the server is up, no listener may fire.
        assertEquals(2, gone.getCount());
        doomed.stop();
        // Stopping the server must reach both listeners; 30 seconds bounds the wait.
        assertTrue(gone.await(30, TimeUnit.SECONDS));
        assertTrue(sources.contains(reference));
    }
}
