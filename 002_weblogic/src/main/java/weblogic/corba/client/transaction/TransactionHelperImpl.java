package weblogic.corba.client.transaction;

import weblogic.transaction.TransactionHelper;

/**
 * The client's transaction helper, installed at start.
 */
public class TransactionHelperImpl extends TransactionHelper
{
}
