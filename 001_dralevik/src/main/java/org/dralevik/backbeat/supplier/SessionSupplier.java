/*
 * Remote EJB view of acquireInformation; as a remote call it may also throw RemoteException,
 * besides SupplierException.
 */
package org.dralevik.backbeat.supplier;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SessionSupplier extends EJBObject {
    
    java.lang.Object acquireInformation(String inRequest) 
                     throws SupplierException, RemoteException;
    
}
