package org.dralevik.chambers;

import java.io.InputStream;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home of the entity factory.
 */
public interface EntityFactoryLocalHome extends EJBLocalHome
{
	/**
	 * @param blueprintsStream - contains the EJB 3 config info
	 * @throws CreateException if this cannot be done
	 */
	public EntityFactoryLocal create(final InputStream blueprintsStream)
		throws CreateException;
	
	/**
	 * @param blueprintsURL - a filename with the requisite data
	 * @throws CreateException if this fails, for some reason
	 */
	public EntityFactoryLocal create(final String blueprintsURL)
		throws CreateException;

}
