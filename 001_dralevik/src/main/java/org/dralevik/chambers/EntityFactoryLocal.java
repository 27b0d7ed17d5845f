package org.dralevik.chambers;

import java.io.Serializable;
import java.util.Collection;

import javax.ejb.EJBLocalObject;

/**
 * Local view: convertToEntity returns a primary key for entity results, not the entity itself.
 */
public interface EntityFactoryLocal extends EJBLocalObject
{
	/**
	 * Converts an XML fragment into an entity.<p>
	 * @param inXMLString
	 * @return Serializable - the entity
	 * @throws EntityException - if the conversion fails
	 */
	public Serializable convertToEntity(final String inXMLString)
		throws EntityException;
	
	/**
	 * @param query - a string describing the query you wish to make
	 * @return the query results
	 * @throws EntityException - if the query cannot be completed 
	 */
	public Collection dynaQuery(
			final String query)
		throws EntityException;

}
