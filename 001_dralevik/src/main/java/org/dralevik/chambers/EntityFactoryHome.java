package org.dralevik.chambers;

import java.io.InputStream;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home of the entity factory.<p>
 */
public interface EntityFactoryHome extends EJBHome
{
	/**
	 * @param blueprintsStream - contains the requisite 
	 * EntityFactoryBean parameters
	 * @throws CreateException - if the factory cannot be created
	 */
	EntityFactory create(final InputStream blueprintsStream)
		throws javax.ejb.CreateException,
		RemoteException;

	/**
	 * @param blueprintsURL - a filename with the requisite data
	 */
	EntityFactory create(final String blueprintsURL)
		throws javax.ejb.CreateException, RemoteException;
}
