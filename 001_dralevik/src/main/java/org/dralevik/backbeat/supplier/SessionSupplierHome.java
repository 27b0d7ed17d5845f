package org.dralevik.backbeat.supplier;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * <p>This is the home for the {@link SessionSupplierBean}</p>
 */
public interface SessionSupplierHome
    extends EJBHome {
    /**
     * Returns a new remote reference to a SessionSupplierBean instance whose components come from
     * that bean's env entries.
     */
    public SessionSupplier create() throws CreateException, RemoteException;
}
