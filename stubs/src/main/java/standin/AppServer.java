// Stand-in for the application server that part 002's client calls (see README): an ORB on
// 127.0.0.1 that exports one object, Echo, whose operation echo(string) answers
// "echo: " + its argument.  It is no application server: it serves what the client's jobs
// need to reach, and prints what arrives (ServerInitializer's interceptors).
package standin;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class AppServer
{
    public static final String ECHO_ID = "IDL:standin/Echo:1.0";

    private final ORB orb;
    private final POA root;
    private final String ior;
    private final String name;

    /** Starts a server ORB listening on host:port (port 0: any free port). */
    public AppServer(String host, int port) throws Exception
    {
        this(host, port, null);
    }

    /** A named server (a replica) says its name with each answer. */
    public AppServer(String host, int port, String name) throws Exception
    {
        this(host, port, name, 0);
    }

    /**
     * A server that also listens over TLS on tlsPort (its IORs say so in their CSIv2
     * component), with the JVM's key store.
     */
    public AppServer(String host, int port, String name, int tlsPort) throws Exception
    {
        this.name = name;
        Properties props = new Properties();
        props.put("com.sun.CORBA.ORBServerHost", host);
        props.put("com.sun.CORBA.ORBServerPort", String.valueOf(port));
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + ServerInitializer.class.getName(), "");
        props.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", ServerSockets.class.getName());
        ServerSockets.host = host;
        if (tlsPort != 0) props.put("com.sun.CORBA.transport.ORBListenSocket", ServerSockets.TLS + ":" + tlsPort);
        Integer tunnelPort = persistentPort.get();
        if (tunnelPort != null) {
            props.put("com.sun.CORBA.POA.ORBPersistentServerPort", String.valueOf(tunnelPort));
            props.put("com.sun.CORBA.POA.ORBServerId", "1");
        }
        ServerInitializer.tlsAddress.set(tlsPort == 0 ? null : new org.omg.CSIIOP.TransportAddress(host, (short)tlsPort));
        try {
            orb = ORB.init(new String[0], props);
            root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        } finally {
            ServerInitializer.tlsAddress.remove();
        }
        root.the_POAManager().activate();
        if (tunnelPort == null) {
            ior = orb.object_to_string(root.servant_to_reference(new Echo()));
        } else {
            POA persistent = root.create_POA("persistent", root.the_POAManager(), new org.omg.CORBA.Policy[] {
                root.create_lifespan_policy(org.omg.PortableServer.LifespanPolicyValue.PERSISTENT),
                root.create_id_assignment_policy(org.omg.PortableServer.IdAssignmentPolicyValue.USER_ID) });
            persistent.activate_object_with_id("echo".getBytes(), new Echo());
            ior = orb.object_to_string(persistent.id_to_reference("echo".getBytes()));
        }
        Thread runner = new Thread(new Runnable() {
            public void run() { orb.run(); }
        }, "standin-orb");
        runner.setDaemon(true);
        runner.start();
    }

    /** What the stand-in has printed (what it received), oldest first. */
    public static final List<String> heard = new CopyOnWriteArrayList<String>();

    static void say(String line)
    {
        heard.add(line);
        System.out.println("standin: " + line);
    }

    /** Forgets the CSIv2 contexts established so far, as a restarted server would. */
    public static void forgetSecurityContexts()
    {
        ServerInitializer.contexts.clear();
    }

    /** The stringified IOR of the Echo object. */
    public String getIOR()
    {
        return ior;
    }

    /**
     * A server reached through an HTTP (or, secure, HTTPS) tunnel on host:tunnelPort: its ORB
     * listens on another port, and its IOR names the tunnel's (a persistent object's address).
     */
    public static AppServer tunneled(String host, int tunnelPort, boolean secure) throws Exception
    {
        int orbPort;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            orbPort = free.getLocalPort();
        }
        persistentPort.set(tunnelPort);
        try {
            AppServer server = new AppServer(host, orbPort);
            server.tunnel = new Tunnel(host, tunnelPort, host, orbPort, secure);
            return server;
        } finally {
            persistentPort.remove();
        }
    }

    private static final ThreadLocal<Integer> persistentPort = new ThreadLocal<Integer>();
    private Tunnel tunnel;

    ORB getORB()
    {
        return orb;
    }

    /** Exports another Echo object whose IOR carries the cluster component given. */
    String exportClustered(org.omg.CORBA.Any component) throws Exception
    {
        ServerInitializer.clusterComponent.set(component);
        try {
            POA clustered = root.create_POA("clustered", root.the_POAManager(), new org.omg.CORBA.Policy[0]);
            return orb.object_to_string(clustered.id_to_reference(clustered.activate_object(new Echo())));
        } finally {
            ServerInitializer.clusterComponent.remove();
        }
    }

    public void stop()
    {
        if (tunnel != null) tunnel.stop();
        orb.shutdown(true);
        orb.destroy();
    }

    /** The Echo object: echo(string) answers "echo: " + its argument. */
    class Echo extends DynamicImplementation
    {
        public void invoke(ServerRequest request)
        {
            if (!"echo".equals(request.operation())) {
                throw new org.omg.CORBA.BAD_OPERATION(request.operation());
            }
            NVList args = orb.create_list(1);
            org.omg.CORBA.Any arg = orb.create_any();
            arg.type(orb.get_primitive_tc(TCKind.tk_string));
            args.add_value("text", arg, org.omg.CORBA.ARG_IN.value);
            request.arguments(args);
            String text;
            try {
                text = args.item(0).value().extract_string();
            } catch (org.omg.CORBA.Bounds ex) {
                throw new org.omg.CORBA.BAD_PARAM(ex.getMessage());
            }
            say("echo(\"" + text + "\")");
            org.omg.CORBA.Any result = orb.create_any();
            result.insert_string("echo: " + text + (name == null ? "" : " from " + name));
            request.set_result(result);
        }

        public String[] _all_interfaces(POA poa, byte[] objectId)
        {
            return new String[] { ECHO_ID };
        }
    }

    /**
     * java standin.AppServer port [ior-file [tls-port]]: serves on 127.0.0.1:port (and over TLS
     * on tls-port) and prints the IOR; with "tunnel" or "https-tunnel" for tls-port, it serves
     * through an HTTP or HTTPS tunnel on port instead.
     */
    public static void main(String[] args) throws Exception
    {
        String mode = args.length > 2 ? args[2] : "0";
        AppServer server = mode.endsWith("tunnel")
            ? tunneled("127.0.0.1", Integer.parseInt(args[0]), mode.startsWith("https"))
            : new AppServer("127.0.0.1", Integer.parseInt(args[0]), null, Integer.parseInt(mode));
        System.out.println(server.getIOR());
        if (args.length > 1) {
            try (FileWriter out = new FileWriter(args[1])) {
                out.write(server.getIOR());
            }
        }
        System.out.println("standin: serving on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }
}
