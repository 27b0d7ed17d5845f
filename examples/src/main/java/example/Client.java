package example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.ObjectImpl;

import standin.EchoStub;
import weblogic.corba.client.ClientORBInitializer;
import weblogic.corba.client.transaction.TransactionInterceptor;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.rmi.extensions.DisconnectEvent;
import weblogic.rmi.extensions.DisconnectListener;
import weblogic.security.auth.login.PasswordCredential;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;
import weblogic.workarea.WorkContext;
import weblogic.workarea.WorkContextHelper;
import weblogic.workarea.WorkContextOutput;

/**
 * java example.Client ior-file server-url: starts an ORB with ClientORBInitializer, shows the
 * interceptors it installed and calls echo on the object whose IOR the file holds; then uses
 * java:comp naming, sends a stub of the object through serialization, calls it with a
 * transaction, a subject and a work context, and waits to be told that the server stopped.
 */
public class Client
{
    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        props.put("org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.ClientORBInitializer", "");
        ORB orb = ORB.init(new String[0], props);
        // resolve_initial_references throws InvalidName for a missing name, so this loop also
        // checks that all five were registered.
        for (String name : new String[] { "ClusterInterceptor", "TransactionInterceptor",
                                           "SecurityInterceptor", "VersionInterceptor", "ContextInterceptor" }) {
            System.out.println(name + ": " + orb.resolve_initial_references(name).getClass().getName());
        }
        // trim drops a trailing newline from the file.
        String ior = new String(Files.readAllBytes(Paths.get(args[0]))).trim();
        Request echo = orb.string_to_object(ior)._request("echo");
        echo.add_in_arg().insert_string("hello");
        echo.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        echo.invoke();
        System.out.println(echo.return_value().extract_string());

        // java: naming
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.URL_PKG_PREFIXES, "weblogic.corba.client.naming");
        Context ctx = new InitialContext(env);
        ORB named = (ORB)ctx.lookup("java:comp/ORB");
        System.out.println("java:comp/ORB: " + stub(named, ior).echo("named"));
        UserTransaction ut = (UserTransaction)ctx.lookup("java:comp/UserTransaction");
        ut.begin();
        System.out.println("java:comp/UserTransaction status after begin: " + ut.getStatus());
        ut.commit();

        // a stub through serialization, with its server URL
        EchoStub sent = stub(ORBHelper.getORBHelper().getORB(args[1], null), ior);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(sent);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            System.out.println("read stub: " + ((EchoStub)in.readObject()).echo("again"));
        }

        // a transaction, a subject and a work context travel with a call
        EchoStub echoStub = stub(orb, ior);
        // Begun before the interceptor is given the transaction, so the calls below carry an
        // active one.
        ut.begin();
        TransactionInterceptor tx = (TransactionInterceptor)orb.resolve_initial_references("TransactionInterceptor");
        tx.setTransaction(ut);
        Subject alice = new Subject();
        alice.getPrivateCredentials().add(new PasswordCredential("alice", "secret"));
        SubjectManager.getSubjectManager().pushSubject(null, new SubjectProxy(alice));
        WorkContextHelper.getWorkContextHelper().put("trace", new WorkContext() {
            public void writeContext(WorkContextOutput out) throws IOException { out.writeUTF("abc-123"); }
        }, 1);
        System.out.println(echoStub.echo("with contexts"));
        // The second call goes out while the subject is still pushed, on the context the first
        // call set up.
        System.out.println(echoStub.echo("again, in the established security context"));
        // The teardown runs in reverse: work context, then subject, then commit, then the
        // interceptor's transaction. Later calls on this ORB then carry none of them.
        WorkContextHelper.getWorkContextHelper().remove("trace");
        SubjectManager.getSubjectManager().popSubject(null);
        ut.commit();
        tx.setTransaction(null);

        // told when the server goes away
        final CountDownLatch gone = new CountDownLatch(1);
        // The listener watches the server behind echoStub.
        ClientORBInitializer.getDisconnectMonitor().addDisconnectListener(echoStub, new DisconnectListener() {
            public void onDisconnect(DisconnectEvent event) {
                System.out.println("disconnected: " + event.getThrowable());
                gone.countDown();
            }
        });
        System.out.println("watching the server: stop it to see the disconnect");
        // Waits at most 60 seconds. A timeout is not reported, and the process exits either way.
        gone.await(60, TimeUnit.SECONDS);
        System.exit(0);
    }

    private static EchoStub stub(ORB orb, String ior)
    {
        EchoStub stub = new EchoStub();
        stub._set_delegate(((ObjectImpl)orb.string_to_object(ior))._get_delegate());
        return stub;
    }
}
