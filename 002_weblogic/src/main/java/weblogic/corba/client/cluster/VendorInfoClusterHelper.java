/*
 * Converts VendorInfoCluster values to and from CORBA streams and Any values, and builds the
 * TypeCode that describes them: a struct of a long long version followed by a ReplicaSeq alias
 * over a sequence of object references. The insert method writes the value to a fresh output
 * stream and reads it back into the Any under type(). The write, read and type methods must all
 * keep the same field order.
 */
package weblogic.corba.client.cluster;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;

public abstract class VendorInfoClusterHelper {
	private static String _id = "IDL:weblogic/corba/client/cluster/VendorInfoCluster/VendorInfoCluster:1.0";
	private static TypeCode __typeCode = null;
	private static boolean __active = false;

	public static void insert(org.omg.CORBA.Any a, VendorInfoCluster that) {
		OutputStream out = a.create_output_stream();
		a.type(type());
		write(out, that);
		a.read_value(out.create_input_stream(), type());
	}

	public static VendorInfoCluster extract(org.omg.CORBA.Any a) {
		return read(a.create_input_stream());
	}

	/**
	 * Builds the TypeCode once and then returns the cached one. While it is being built, __active
	 * is true, so a nested call for the same id gets a recursive TypeCode placeholder instead of
	 * looping.
	 */
	public static synchronized TypeCode type() {
		if (__typeCode == null) {
			synchronized (TypeCode.class){
				if (__typeCode == null) {
					if (__active) {
						return org.omg.CORBA.ORB.init().create_recursive_tc(_id);
					}
					__active = true;
					org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember[2];
					org.omg.CORBA.TypeCode _tcOf_members0 =null;
					 _tcOf_members0= org.omg.CORBA.ORB.init().get_primitive_tc(
							 org.omg.CORBA.TCKind.tk_longlong);
					_members0[0] = new org.omg.CORBA.StructMember("version",
							_tcOf_members0, null);
					 _tcOf_members0=org.omg.CORBA.ObjectHelper.type();
					 // A bound of 0 makes the replica sequence unbounded.
					 _tcOf_members0=org.omg.CORBA.ORB.init().create_sequence_tc(0,_tcOf_members0);
					 _tcOf_members0=org.omg.CORBA.ORB.init().create_alias_tc(weblogic.corba.client.cluster.ReplicaSeqHelper.id(),"ReplicaSeq",_tcOf_members0);
					_members0[1] = new org.omg.CORBA.StructMember("replicas",
							_tcOf_members0, null);
					// The struct is named by this helper's id, so an Any built by insert carries
					// that repository id.
					__typeCode =org.omg.CORBA.ORB.init().create_struct_tc(VendorInfoClusterHelper.id(),"VendorInfoCluster",_members0);
					__active = false;
				}
			}
		}
		return __typeCode;
	}

	public static String id() {
		return _id;
	}

	/**
	 * Reads version and then replicas, the same order that write uses and that type() declares.
	 */
	public static VendorInfoCluster read(org.omg.CORBA.portable.InputStream istream) {
		VendorInfoCluster value = new VendorInfoCluster();
		value.version = istream.read_longlong();
		value.replicas = weblogic.corba.client.cluster.ReplicaSeqHelper.read(istream);
		return value;
	}

	public static void write(org.omg.CORBA.portable.OutputStream ostream, VendorInfoCluster value) {
		ostream.write_longlong(value.version);
		weblogic.corba.client.cluster.ReplicaSeqHelper.write(ostream, value.replicas);
	}
}
