package weblogic.corba.client.cluster;

/**
 * Helper for ReplicaSeq, the sequence of object references of a cluster's replicas.
 */
public abstract class ReplicaSeqHelper
{
  private static String  _id = "IDL:weblogic/corba/client/cluster/ReplicaSeq:1.0";

  public static String id ()
  {
    return _id;
  }

  public static org.omg.CORBA.Object[] read (org.omg.CORBA.portable.InputStream istream)
  {
    // The count comes first, as a CDR long. A negative count makes the allocation throw
    // NegativeArraySizeException.
    org.omg.CORBA.Object value[] = new org.omg.CORBA.Object[istream.read_long ()];
    for (int _o0 = 0;_o0 < value.length; ++_o0)
      value[_o0] = org.omg.CORBA.ObjectHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, org.omg.CORBA.Object[] value)
  {
    // The count goes before the references, the order read expects. A null array throws
    // NullPointerException.
    ostream.write_long (value.length);
    for (int _i0 = 0;_i0 < value.length; ++_i0)
      org.omg.CORBA.ObjectHelper.write (ostream, value[_i0]);
  }
}
