/*
 * Resolves, once at construction, a local EJB home, a one-argument finder method on it and an
 * entity manager, all through JNDI environment entries. It then uses them to fetch entities by
 * primary key and to run ad hoc EJB-QL. The constructor must succeed before retrieve or dynaQuery
 * are called, since both rely on the fields it fills. retrieve calls the reflected finder on the
 * home for each key, while dynaQuery hands its query text to the entity manager. The
 * InitialContext is closed on every constructor exit, including each failure path.
 */
package org.dralevik.chambers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBLocalHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Use JNDI to look up a local EJB home interface and invoke
 * its finder (findByPrimaryKey, or the one configured) to retrieve entities, given their PK.
 * <P>
 * An instance of this class is resolved at construction time by consulting
 * the environment of the hosting container.  The following
 * environment entries are consulted:
 * <ol>
 *  <li>java:comp/env/ejb/home-interface-name</li>
 *  <li> java:comp/env/entity-retriever-finder-interface-name</li>
 *  <li> java:comp/env/entity-retriever-pk-class-name</li>
 *  <li> java:comp/env/persistence/entity-manager (for dynaQuery)</li>
 * </ol>
 */
public class EntityBeanRetriever implements EntityRetriever {

    private final static Logger log =
	      Logger.getLogger ("org.dralevik.chambers");
	
    /**
     * JNDI names read by the constructor; the finder-name and PK-class entries hold plain strings,
     * which are then resolved by reflection.
     */
    private static String HOME_INTERFACE_ENV_ENTRY =
            "java:comp/env/ejb/home-interface-name";
    private static String FINDER_METHOD_ENV_ENTRY =
            "java:comp/env/entity-retriever-finder-interface-name";
    private static String PK_CLASS_NAME_ENV_ENTRY =
            "java:comp/env/entity-retriever-pk-class-name";
    /**
     * Filled only by the constructor; finder is always invoked on homeInterface, so both must come
     * from the same lookup.
     */
    private EJBLocalHome homeInterface = null;
    Method               finder = null;
    EntityManager        em = null;

    /**
     * Swallows any Throwable from close, so closing the context just before a throw never replaces
     * the exception being raised.
     */
    public void closeResources(InitialContext ic) {
        if (null != ic) {
            try {
                ic.close();
            } catch (Throwable eatIt) {}
        }
    }

    public EntityBeanRetriever() throws RetrieverException {
        InitialContext ic = null;
        try {
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = "Unable to obtain a JNDI InitialContext";
            log.log(Level.SEVERE, err, ne);
            throw new RetrieverException(err, ne);
        }
        Class homeInterfaceClass = null;
        try {
            this.homeInterface = (EJBLocalHome) ic.lookup(HOME_INTERFACE_ENV_ENTRY);
            // The runtime class of the looked-up home, which is searched for the finder method
            // further down.
            homeInterfaceClass = this.homeInterface.getClass();
            // made by class name, not by the container: the entity manager comes from the bean's environment
            this.em = (EntityManager) ic.lookup(DynaQueryRetriever.ENTITY_MANAGER_ENV_ENTRY);
        } catch (NamingException ne) {
            // A failure of either lookup above, the home or the entity manager, is reported under
            // the home-interface entry name.
            String err = "NamingException when looking up "+HOME_INTERFACE_ENV_ENTRY;
            log.log(Level.SEVERE, err, ne);
            this.closeResources(ic);
            throw new RetrieverException(err, ne);
        }    		
        String finderMethodName = null;
        try {
            finderMethodName = (String) ic.lookup (FINDER_METHOD_ENV_ENTRY);
        } catch (NamingException ne) {
           String err = "Unable to lookup finder method via key '"+
                 FINDER_METHOD_ENV_ENTRY+"'";
           log.log(Level.SEVERE, err, ne);
           this.closeResources(ic);
           throw new RetrieverException(err, ne);
        }
        String pkClassName = null;
        try {
            pkClassName = (String) ic.lookup (PK_CLASS_NAME_ENV_ENTRY);
            // getMethod matches parameter types exactly, so the finder must be public and declare
            // exactly one parameter of this class, not a supertype of it.
            Class pkClass = Class.forName (pkClassName);
            this.finder = homeInterfaceClass.getMethod(finderMethodName, new
                    Class[]{pkClass});
        } catch (NamingException ne) {
            String err = "Unable to find JNDI entry '"+PK_CLASS_NAME_ENV_ENTRY+"'";
            log.log(Level.SEVERE, err, ne);
            this.closeResources(ic);
            throw new RetrieverException(err, ne);
        } catch (ClassNotFoundException cnfe) {
            String err = "Unable to find class '"+pkClassName;
            log.log(Level.SEVERE, err, cnfe);
            this.closeResources(ic);
            throw new RetrieverException(err, cnfe);
        } catch (NoSuchMethodException NSME) {
            String err = "unable to find method "+homeInterfaceClass.getName()+
                         "."+finderMethodName;
            log.log(Level.SEVERE, err, NSME);
            this.closeResources(ic);
            throw new RetrieverException(err, NSME);
        }
        this.closeResources(ic);
    }

    @Override
    public Object retrieve(Object pk) throws RetrieverException {
        if (null == pk) {
           String err = "Unable to find entities via a null primary key";
           log.log(Level.SEVERE, err);
           throw new RetrieverException(err);
        }
        Collection pks = null;
        // A single-element collection is treated like a bare key: pk 7 and the collection [7] both
        // end as one finder call.
        if (!(pk instanceof Collection)) {
            log.fine ("Received a single PK, wrapping it in a collection");
            pks = new ArrayList(1);
            pks.add (pk);
        } else {
            pks = (Collection) pk;
        }
        Collection answers = new ArrayList(pks.size());
        Iterator pkIter = pks.iterator();
        // Keys are looked up in iteration order; the first failure aborts the whole call and any
        // entities already found are dropped.
        while (pkIter.hasNext()) {
            try {
                Object currAnswer = this.finder.invoke(this.homeInterface, new Object[]{pkIter.next()});
                answers.add(currAnswer);
            } catch (InvocationTargetException ite) {
                // Unwraps the finder's own exception so the log and the RetrieverException carry
                // it, falling back to the wrapper when it has no cause.
                Throwable orig = ite.getCause();
                if (orig == null) {
                    orig = ite;
                }
                 String err = "InvocationTargetException (wrapping a "+
                              orig.getClass().getName()+")";
                 log.log(Level.SEVERE, err, orig);
                 throw new RetrieverException(err, orig);
            } catch (IllegalAccessException iae) {
                String err = "IllegalAccessException";
                log.log(Level.SEVERE, err, iae);
                throw new RetrieverException (err, iae);
            }
        }
        // A single answer is returned bare, otherwise the list itself: [7] gives the entity, [7,8]
        // a list of two, and an empty collection an empty list.
        if (answers.size() == 1) {
            return answers.iterator().next();
        } else {
            return answers;
        }
    }

    /**
     * Run a dynamic query.
     *
     * @param ejbQLQuery is the EJB-QL query (it is the job of the CALLER to
     * make sure this supplied query is legal; we have no way of checking the
     * validity or legality of the query -- caveat emptor!)
     * @return the result list of the query
     */
    public Collection dynaQuery (String ejbQLQuery) throws RetrieverException {
        // Created outside the try, so a failure while building the query propagates unwrapped;
        // only getResultList failures become a RetrieverException.
        Query query = this.em.createQuery(ejbQLQuery);
        try {
            return (Collection)query.getResultList();
        } catch (Exception ex) {
            String err = "FinderException when executing query ["+ejbQLQuery+
                    "] against home interface '"+HOME_INTERFACE_ENV_ENTRY+"'";
            log.log(Level.SEVERE, err, ex);
            throw new RetrieverException (err, ex);
        }
    }

}
