package weblogic.corba.j2ee.transaction;

import java.io.Serializable;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * The UserTransaction that the client hands out (java:comp/UserTransaction): it wraps the
 * process's TransactionManagerImpl.
 */
public final class TransactionManagerWrapper implements UserTransaction, Serializable
{
  /**
   * Every call to getTransactionManager answers this one wrapper, so all callers share one
   * TransactionManagerImpl.
   */
  private static final TransactionManagerWrapper INSTANCE =
    new TransactionManagerWrapper(new TransactionManagerImpl());

  private final TransactionManagerImpl tm;

  private TransactionManagerWrapper(TransactionManagerImpl tm)
  {
    this.tm = tm;
  }

  public static UserTransaction getTransactionManager()
  {
    return INSTANCE;
  }

  /** @return the wrapped transaction manager */
  public TransactionManagerImpl getTransactionManagerImpl()
  {
    return tm;
  }

  /**
   * Each call passes straight to the wrapped manager, which keeps the transaction state; the
   * wrapper keeps none of its own.
   */
  public void begin() throws NotSupportedException, SystemException { tm.begin(); }

  public void commit() throws RollbackException, HeuristicMixedException,
    HeuristicRollbackException, SecurityException, IllegalStateException, SystemException { tm.commit(); }

  public void rollback() throws IllegalStateException, SecurityException, SystemException { tm.rollback(); }

  public void setRollbackOnly() throws IllegalStateException, SystemException { tm.setRollbackOnly(); }

  public int getStatus() throws SystemException { return tm.getStatus(); }

  public void setTransactionTimeout(int seconds) throws SystemException { tm.setTransactionTimeout(seconds); }
}
