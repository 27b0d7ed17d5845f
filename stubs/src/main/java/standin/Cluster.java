// Stand-in for a cluster of the application server (see README): replicas of AppServer in one
// process on 127.0.0.1.  The clustered Echo's IOR carries the cluster component (tag
// 0x42454103: a CDR encapsulation of algorithm, idempotent, stickToFirstServer, jndiName,
// replicas, version) that lists every replica's Echo; each reply carries the cluster context
// (the same tag: version, live replicas) with a newer version, which grows again when a
// replica is stopped.
package standin;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.Codec;

public class Cluster
{
    static final int CLUSTER_TAG = 0x42454103;

    /** The live replicas' Echo objects and their version, as replies announce them. */
    static volatile Cluster current;

    /** Encodes the replicas' references, whichever replicas run. */
    private final ORB orb = ORB.init(new String[0], null);
    private final AppServer[] replicas;
    private final List<String> live = new ArrayList<String>();
    private volatile long version = 2;
    private final String ior;

    /** Starts one replica on each port, their Echo objects balanced by the algorithm. */
    public Cluster(String host, String algorithm, int... ports) throws Exception
    {
        replicas = new AppServer[ports.length];
        for (int i = 0; i < ports.length; i++) {
            replicas[i] = new AppServer(host, ports[i], "replica " + (i + 1));
            live.add(replicas[i].getIOR());
        }
        Any component = orb.create_any();
        OutputStream out = component.create_output_stream();
        out.write_string(algorithm);
        out.write_boolean(true);
        out.write_boolean(false);
        out.write_string("Echo");
        writeReplicas(orb, out);
        out.write_longlong(1);
        component.read_value(out.create_input_stream(), componentType(orb));
        current = this;
        ior = replicas[0].exportClustered(component);
    }

    private synchronized void writeReplicas(ORB orb, OutputStream out)
    {
        out.write_long(live.size());
        for (String replica : live) out.write_Object(orb.string_to_object(replica));
    }

    private static TypeCode componentType(ORB orb)
    {
        TypeCode string = orb.create_string_tc(0);
        TypeCode bool = orb.get_primitive_tc(TCKind.tk_boolean);
        return orb.create_struct_tc("IDL:standin/ClusterComponent:1.0", "ClusterComponent", new StructMember[] {
            new StructMember("algorithm", string, null), new StructMember("idempotent", bool, null),
            new StructMember("stickToFirstServer", bool, null), new StructMember("jndiName", string, null),
            new StructMember("replicas", replicasType(orb), null),
            new StructMember("version", orb.get_primitive_tc(TCKind.tk_longlong), null) });
    }

    private static TypeCode replicasType(ORB orb)
    {
        return orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_objref));
    }

    /** The reply context: the version and the live replicas. */
    byte[] replyContext(Codec codec) throws Exception
    {
        Any context = orb.create_any();
        OutputStream out = context.create_output_stream();
        out.write_longlong(version);
        writeReplicas(orb, out);
        context.read_value(out.create_input_stream(), orb.create_struct_tc("IDL:standin/VendorInfoCluster:1.0",
            "VendorInfoCluster", new StructMember[] {
                new StructMember("version", orb.get_primitive_tc(TCKind.tk_longlong), null),
                new StructMember("replicas", replicasType(orb), null) }));
        return codec.encode_value(context);
    }

    /** The stringified IOR of the clustered Echo object. */
    public String getIOR()
    {
        return ior;
    }

    /** Stops the replica (0 is the first): later replies leave it out, with a newer version. */
    public synchronized void stopReplica(int index)
    {
        live.remove(replicas[index].getIOR());
        version++;
        replicas[index].stop();
        AppServer.say("stopped replica " + (index + 1) + ", cluster version " + version);
    }

    public void stop()
    {
        for (AppServer replica : replicas) {
            if (live.contains(replica.getIOR())) replica.stop();
        }
        current = null;
        orb.destroy();
    }

    /**
     * java standin.Cluster port1 port2 ior-file [seconds]: serves two replicas on 127.0.0.1,
     * writes the clustered IOR to the file and, after the seconds given, stops the second.
     */
    public static void main(String[] args) throws Exception
    {
        Cluster cluster = new Cluster("127.0.0.1", "round-robin", Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        try (FileWriter out = new FileWriter(args[2])) {
            out.write(cluster.getIOR());
        }
        System.out.println("standin: cluster serving on 127.0.0.1:" + args[0] + " and " + args[1]);
        if (args.length > 3) {
            Thread.sleep(1000L * Integer.parseInt(args[3]));
            cluster.stopReplica(1);
        }
        Thread.currentThread().join();
    }
}
