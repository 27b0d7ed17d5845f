package weblogic.corba.client.cluster;

/**
 * The cluster tagged component of a clustered object's IOR (tag 0x42454103): how to balance
 * calls over its replicas, and the replica list's version.
 */
public final class ClusterComponent implements org.omg.CORBA.portable.IDLEntity
{
  /**
   * Fields are public and start as null, false or 0. The no-argument constructor leaves them that
   * way.
   */
  public String algorithm = null;
  public boolean idempotent = false;
  public boolean stickToFirstServer = false;
  public String jndiName = null;
  public org.omg.CORBA.Object replicas[] = null;
  public long version = (long)0;

  public ClusterComponent ()
  {
  }

  /**
   * Each argument is stored as given. The replicas array is kept itself, not copied.
   */
  public ClusterComponent (String _algorithm, boolean _idempotent, boolean _stickToFirstServer,
                           String _jndiName, org.omg.CORBA.Object[] _replicas, long _version)
  {
    algorithm = _algorithm;
    idempotent = _idempotent;
    stickToFirstServer = _stickToFirstServer;
    jndiName = _jndiName;
    replicas = _replicas;
    version = _version;
  }
}
