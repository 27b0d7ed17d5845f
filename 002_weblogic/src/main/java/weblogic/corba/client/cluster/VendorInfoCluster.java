package weblogic.corba.client.cluster;

/**
 * The cluster service context (id 0x42454103): the replica list and its version, sent by the
 * server in replies and by the client (version only) in requests.
 */
public final class VendorInfoCluster implements org.omg.CORBA.portable.IDLEntity
{
  public long version = (long)0;
  public org.omg.CORBA.Object replicas[] = null;

  public VendorInfoCluster ()
  {
  }

  /**
   * The replicas array is kept itself. The no-argument constructor leaves replicas null.
   */
  public VendorInfoCluster (long _version, org.omg.CORBA.Object[] _replicas)
  {
    version = _version;
    replicas = _replicas;
  }
}
