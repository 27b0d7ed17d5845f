/*
 * Runs query strings through an entity manager that is found in the component's JNDI environment.
 * The constructor looks up a local home and the entity manager under fixed environment names, then
 * closes the naming context. Construction fails with RetrieverException unless both lookups
 * succeed. retrieve accepts only a non-null String and hands it to dynaQuery. dynaQuery returns
 * the result list, and it logs and wraps failures while the list is fetched.
 */
package org.dralevik.chambers;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBLocalHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.Query;

public class DynaQueryRetriever implements EntityRetriever {

    private static final Logger log = Logger.getLogger("org.dralevik.chambers");

    private static String HOME_INTERFACE_ENV_ENTRY = "java:comp/env/ejb/home-interface-name";
    static final String ENTITY_MANAGER_ENV_ENTRY = "java:comp/env/persistence/entity-manager";

    private EJBLocalHome homeInterface = null;

    Method finder = null;

    /**
     * The entity manager bound in the bean's environment at persistence/entity-manager.
     */
    EntityManager em = null;

    /**
     * @throws RetrieverException
     */
    public DynaQueryRetriever() throws RetrieverException {
        InitialContext ic = null;
        Class homeInterfaceClass;
        // default constructor...use it to capture the home interface
        try {
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = "Unable to obtain a JNDI InitialContext";
            log.log(Level.SEVERE, err, ne);
            throw new RetrieverException(err, ne);
        }

        // not being able to find this is a big fat error.
        try {
            // Both lookups share one try, so if either name is missing the constructor throws and
            // no instance exists with em left null.
            homeInterface =
                    (EJBLocalHome) ic.lookup(HOME_INTERFACE_ENV_ENTRY);
            homeInterfaceClass = homeInterface.getClass();
            // made by class name, not by the container: the entity manager comes from the bean's environment
            em = (EntityManager) ic.lookup(ENTITY_MANAGER_ENV_ENTRY);

        } catch (NamingException ne) {
            String err =
                "NamingException when looking up "
                        + HOME_INTERFACE_ENV_ENTRY;
            log.log(Level.SEVERE, err, ne);
            throw new RetrieverException(err, ne);
        } finally {
            // ic cannot be null here, because a failed InitialContext creation has already thrown;
            // close errors are ignored so they do not mask the result or the lookup exception.
            try { ic.close(); } catch (NamingException ignored) { }
        }
    }


    /**
     * Rejects null and non-String input with a SEVERE log and a RetrieverException, so only a
     * String ever reaches dynaQuery.
     */
    @Override
    public Object retrieve(Object query) throws RetrieverException {
        // make sure query isn't null
        if (query == null) {
            String err = "Unable to find entities via a null query";
            log.log(Level.SEVERE, err);
            throw new RetrieverException(err);
        }

        // make sure it's a query (otherwise bad things will happen).
        if (!(query instanceof String)) {
            String err =
                    "Expected a String, received a '"
                            + query.getClass().getName() + "'";
            log.log(Level.SEVERE, err);
            throw new RetrieverException(err);
        }

        String queryStr = (String) query;
        return dynaQuery(queryStr);
    }


    public Collection dynaQuery(String ejbQLQuery) 
        throws RetrieverException {
        // createQuery sits outside the try, so an exception it raises, such as for malformed query
        // text, reaches the caller unwrapped; only getResultList failures are logged and wrapped.
        Query query = em.createQuery(ejbQLQuery);
        try {
            return query.getResultList();
        } catch (Exception ex) {
            String err = "FinderException when executing query [" +
                ejbQLQuery + "] against home interface '"
                + HOME_INTERFACE_ENV_ENTRY + "'";
            log.log(Level.SEVERE, err, ex);
            throw new RetrieverException(err, ex);
        }
    }
}
