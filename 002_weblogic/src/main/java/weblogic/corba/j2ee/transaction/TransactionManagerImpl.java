package weblogic.corba.j2ee.transaction;

import java.io.Serializable;
import java.security.SecureRandom;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.otid_t;

/**
 * The client's transactions, one a thread: begin gives the thread a transaction with a new
 * OTS transaction id, which TransactionInterceptor propagates (get_txcontext) with each call
 * until commit or rollback ends it.  The client holds no coordinator: ending a transaction
 * ends its propagation.
 */
public class TransactionManagerImpl implements UserTransaction, Serializable
{
  /** The formatID of the transaction ids made here. */
  public static final int FORMAT_ID = 0x42454100;

  /**
   * Each transaction id is 16 octets from SecureRandom. Ids are not checked against earlier ones.
   */
  private static final SecureRandom random = new SecureRandom();

  /**
   * Transient and rebuilt in readObject, so a deserialized manager has no transaction on any
   * thread and keeps only timeout.
   */
  private transient ThreadLocal<PropagationContext> current = new ThreadLocal<PropagationContext>();
  private transient ThreadLocal<Boolean> rollbackOnly = new ThreadLocal<Boolean>();
  /**
   * One value for all threads. It goes into contexts of transactions begun later, and active ones
   * keep theirs.
   */
  private int timeout = 0;

  /** @return the propagation context of the thread's transaction, or null if it has none */
  public PropagationContext get_txcontext()
  {
    return current.get();
  }

  public void begin() throws SystemException
  {
    // Transactions do not nest, so a second begin on one thread fails.
    if (current.get() != null) throw new SystemException("A transaction is already active on this thread");
    byte[] tid = new byte[16];
    random.nextBytes(tid);
    // No coordinator or terminator is given, so the context offers nothing to call to end the
    // transaction remotely.
    TransIdentity identity = new TransIdentity(null, null, new otid_t(FORMAT_ID, 0, tid));
    // No parents, and an empty Any for implementation-specific data.
    current.set(new PropagationContext(timeout, identity, new TransIdentity[0], ORB.init().create_any()));
    rollbackOnly.set(Boolean.FALSE);
  }

  public void commit() throws RollbackException, SystemException
  {
    // The mark is read before end() clears it. Commit ends the transaction either way, then
    // reports the rollback.
    boolean rollback = Boolean.TRUE.equals(rollbackOnly.get());
    end();
    if (rollback) throw new RollbackException("The transaction was marked for rollback");
  }

  public void rollback() throws SystemException
  {
    end();
  }

  private void end() throws SystemException
  {
    // With no active transaction this is IllegalStateException, not SystemException.
    if (current.get() == null) throw new IllegalStateException("No transaction is active on this thread");
    current.remove();
    rollbackOnly.remove();
  }

  public void setRollbackOnly() throws SystemException
  {
    if (current.get() == null) throw new IllegalStateException("No transaction is active on this thread");
    rollbackOnly.set(Boolean.TRUE);
  }

  public int getStatus() throws SystemException
  {
    if (current.get() == null) return Status.STATUS_NO_TRANSACTION;
    return Boolean.TRUE.equals(rollbackOnly.get()) ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
  }

  public void setTransactionTimeout(int seconds) throws SystemException
  {
    timeout = seconds;
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
  {
    // Rebuilt because transient fields come back null, which would make every method throw
    // NullPointerException.
    in.defaultReadObject();
    current = new ThreadLocal<PropagationContext>();
    rollbackOnly = new ThreadLocal<Boolean>();
  }
}
