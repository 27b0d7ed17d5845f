/*
 * Marshals ClusterComponent structs for CORBA. write and read walk six fields in one fixed order:
 * algorithm, idempotent, stickToFirstServer, jndiName, replicas, version. type() builds the
 * matching struct TypeCode once and caches it. insert copies a value into an Any by writing it to
 * a scratch stream and reading it back under that TypeCode, while extract reads straight from the
 * Any's stream. ClusterInterceptor decodes tagged components with this TypeCode, so the field
 * order in type(), read and write must stay the same.
 */
package weblogic.corba.client.cluster;

/**
* Helper for reading, writing and describing ClusterComponent values.
*/
public abstract class ClusterComponentHelper
{
  private static String  _id = "IDL:weblogic/corba/client/cluster/ClusterComponent/ClusterComponent:1.0";
  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;

  public static void insert(org.omg.CORBA.Any any, weblogic.corba.client.cluster.ClusterComponent s)
  {
    org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
    any.type(type());
    write(out, s);
    // read_value loads the marshalled bytes into the Any along with the TypeCode set above.
    any.read_value(out.create_input_stream(), type());
  }
  public static weblogic.corba.client.cluster.ClusterComponent extract(org.omg.CORBA.Any any)
  {
    return read(any.create_input_stream());
  }

  /**
   * The method lock plus the inner lock on TypeCode.class make the build happen once; later calls
   * return the cached __typeCode.
   */
  public synchronized static org.omg.CORBA.TypeCode type(){
    if (__typeCode == null){
    synchronized(org.omg.CORBA.TypeCode.class){
    if (__typeCode == null){
      // __active marks a build in progress. If building a member re-enters type() on the same
      // thread (both locks are reentrant), a recursive TypeCode for _id is returned instead of
      // looping forever.
      if (__active) return org.omg.CORBA.ORB.init().create_recursive_tc(_id);
      __active = true;
      org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [6];
      org.omg.CORBA.TypeCode _tcOf_members0 = null;
      // Bound 0 means an unbounded string.
      _tcOf_members0 = org.omg.CORBA.ORB.init().create_string_tc(0);
      _members0[0] = new org.omg.CORBA.StructMember(
        "algorithm",
        _tcOf_members0,
        null);
      _tcOf_members0 = org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean);
      _members0[1] = new org.omg.CORBA.StructMember(
        "idempotent",
        _tcOf_members0,
        null);
      _tcOf_members0 = org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean);
      _members0[2] = new org.omg.CORBA.StructMember(
        "stickToFirstServer",
        _tcOf_members0,
        null);
      _tcOf_members0 = org.omg.CORBA.ORB.init().create_string_tc(0);
      _members0[3] = new org.omg.CORBA.StructMember(
        "jndiName",
        _tcOf_members0,
        null);
      _tcOf_members0 = org.omg.CORBA.ObjectHelper.type();
      // Bound 0 makes an unbounded sequence of object references. It is wrapped in the ReplicaSeq
      // alias under ReplicaSeqHelper's id, matching what ReplicaSeqHelper.write produces.
      _tcOf_members0 = org.omg.CORBA.ORB.init().create_sequence_tc(0, _tcOf_members0);
      _tcOf_members0 = org.omg.CORBA.ORB.init().create_alias_tc(weblogic.corba.client.cluster.ReplicaSeqHelper.id(), "ReplicaSeq", _tcOf_members0);
      _members0[4] = new org.omg.CORBA.StructMember(
        "replicas",
        _tcOf_members0,
        null);
      // tk_longlong is the 64-bit type that read_longlong and write_longlong use.
      _tcOf_members0 = org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong);
      _members0[5] = new org.omg.CORBA.StructMember(
        "version",
        _tcOf_members0,
        null);
      __typeCode = org.omg.CORBA.ORB.init().create_struct_tc(weblogic.corba.client.cluster.ClusterComponentHelper.id(), "ClusterComponent", _members0);
      // Reset after caching, so a later recursive call is not mistaken for an ongoing build.
      __active = false;
    }
    }
    }
    return __typeCode;
  }
  public static String id(){
    return _id;
  }

  public static weblogic.corba.client.cluster.ClusterComponent read(org.omg.CORBA.portable.InputStream istream)
  {
    weblogic.corba.client.cluster.ClusterComponent value = new weblogic.corba.client.cluster.ClusterComponent();
    // Must consume fields in exactly the order write emits them; a mismatch misreads every later
    // field.
    value.algorithm = istream.read_string();
    value.idempotent = istream.read_boolean();
    value.stickToFirstServer = istream.read_boolean();
    value.jndiName = istream.read_string();
    value.replicas = weblogic.corba.client.cluster.ReplicaSeqHelper.read(istream);
    value.version = istream.read_longlong();
    return value;
  }

  public static void write(org.omg.CORBA.portable.OutputStream ostream, weblogic.corba.client.cluster.ClusterComponent value)
  {
    ostream.write_string(value.algorithm);
    ostream.write_boolean(value.idempotent);
    ostream.write_boolean(value.stickToFirstServer);
    ostream.write_string(value.jndiName);
    weblogic.corba.client.cluster.ReplicaSeqHelper.write(ostream, value.replicas);
    ostream.write_longlong(value.version);
  }
}
