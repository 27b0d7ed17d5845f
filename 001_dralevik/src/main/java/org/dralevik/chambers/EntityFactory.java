package org.dralevik.chambers;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote EJB component interface: as EJBObject requires, every method declares RemoteException,
 * and results are Serializable so they can be returned across the remote boundary.
 */
public interface EntityFactory extends EJBObject {

    /**
     * Convert the given XML ('xml'), satisfying our Entity Grammar, to an
     * object instance.
     *
     * @return an Object instance representing the converted XML document
     * @exception EntityException
     */
    public Serializable convertToEntity(String xml)
    throws EntityException, RemoteException;

    /**
     * Convert the given XML ('xml'), satisfying our Entity Grammar, to an
     * object instance -- given a null 'xml' document, return all instances.
     *
     * @return an Object instance representing the converted XML document.
     * @exception EntityException
     */
    public Serializable convertToFullEntity(String xml)
    throws EntityException, RemoteException;

    /**
     *A No-op just to assert we exist.
     *
     * @return boolean Returns true if we can operate.
     */
    public boolean ping()
    throws RemoteException;
}
