package weblogic.transaction;

/**
 * The process's transaction helper; the client installs its own at start.
 */
public abstract class TransactionHelper
{
  private static TransactionHelper helper;

  public static void setTransactionHelper(TransactionHelper aHelper)
  {
    // Replaces any helper set earlier; the last call wins.
    helper = aHelper;
  }
}
