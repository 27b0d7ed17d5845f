package weblogic.corba.iiop.cluster;

/**
 * Chooses the replica a clustered call goes to next.
 */
public interface Selector
{
  /**
   * @param current the index of the replica in use
   * @param length how many replicas there are
   * @return the index of the replica to use next
   */
  int select(int current, int length);
}
