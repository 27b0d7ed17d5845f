/*
 * Connects the conduit to a local session bean found through JNDI. The constructor looks up the
 * home interface, invokes its no-argument create method reflectively to get the bean, then
 * resolves the method named by the method-name entry, which must take one String. The bean and
 * that method are kept in fields, so each later forwardData or writeData call reuses the same bean
 * instance and does no lookups. Construction throws BackBeatException when any of these steps
 * fails.
 */
package org.dralevik.backbeat.io;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBLocalHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

/**
 * Obtain a reference to a local stateless session bean and invoke an interface
 * method, passing the data parameter along.
 *
 *
 */
public class LocalSessionBeanMethodConduit implements OutputConduit, ForwardConduit {

    private static Logger log = Logger.getLogger("org.dralevik.backbeat.io");
    private static String HOME_INTERFACE_ENV_ENTRY = "java:comp/env/ejb/home-interface-ref";
    private static String METHOD_ENV_ENTRY = "java:comp/env/method-name";
    /**
     * Filled by the constructor; after construction forwardData reads only target and
     * conduitMethod.
     */
    private EJBLocalHome homeInterface = null;
    private Object target = null;
    Method conduitMethod = null;
    Method createMethod = null;

    /**
     * Swallows any Throwable from close so that a cleanup failure never replaces the exception the
     * caller is about to throw.
     */
    public void closeResources(InitialContext ic) {
        if (ic != null) {
            try {
                ic.close();
            } catch (Throwable eatIt) {
            }

        }
    }

    public LocalSessionBeanMethodConduit() throws BackBeatException {
        Object homeInterfaceObj;
        InitialContext ic = null;

        try {
            // A failure here throws before any context exists, so nothing needs closing.
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = "unable to obtain initial context";
            log.log(Level.SEVERE, err, ne);
            throw new BackBeatException(err, ne);
        }


        try {
            homeInterfaceObj = ic.lookup(HOME_INTERFACE_ENV_ENTRY);
            homeInterface = (EJBLocalHome) homeInterfaceObj;
        } catch (NamingException ne) {
            String err = ":unable to find " + HOME_INTERFACE_ENV_ENTRY + " in JNDI:" + ne;
            log.log(Level.SEVERE, err, ne);
            closeResources(ic);
            throw new BackBeatException(err, ne);
        }

        // getMethod on the runtime class of the home object matches only a public create with no
        // parameters; a create overload that takes arguments is not chosen.
        Class homeInterfaceClass = homeInterface.getClass();
        try {
            createMethod = homeInterfaceClass.getMethod("create", (Class[]) null);

        } catch (SecurityException ex) {
            String err = "SecurityException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        } catch (NoSuchMethodException ex) {
            String err = "NoSuchMethodException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        }


        // The declared return type of create is used, not the bean's runtime class, so the later
        // lookup sees only methods that type declares or inherits.
        Class targetClass = createMethod.getReturnType();

        String conduitMethodName;

        try {
            target = createMethod.invoke(homeInterface, (Object[]) null);
            conduitMethodName = null;
        } catch (InvocationTargetException ex) {
            String err = ":InvocationTargetException:" + ex;
            log.log(Level.SEVERE, err, ex.getCause());
            closeResources(ic);
            throw new BackBeatException(err, ex);
        } catch (IllegalArgumentException ex) {
            String err = ":IllegalArgumentException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        } catch (IllegalAccessException ex) {
            String err = ":IllegalAccessException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        }


        try {
            conduitMethodName = (String) ic.lookup(METHOD_ENV_ENTRY);
        } catch (NamingException ex) {
            String err = ":unable to find JNDI entry " + METHOD_ENV_ENTRY;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        }

        try {
            // method will have a single parameter of java.lang.String, as this project's beans take
            conduitMethod = targetClass.getMethod(conduitMethodName, String.class);
        } catch (SecurityException ex) {
            String err = ":SecurityException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        } catch (NoSuchMethodException ex) {
            String err = ":NoSuchMethodException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        }
        // Closed on success as well; only the looked-up home, bean and Method objects outlive the
        // context.
        closeResources(ic);
    }

    /**
     * Behaves exactly like forwardData, so the class can be used wherever an OutputConduit is
     * expected.
     */
    public Object writeData(Object pk) throws BackBeatException {
        return forwardData(pk);
    }

    public Object forwardData(Object pk) throws BackBeatException {
        try {
            // pk may be null; it is passed through as the single String argument.
            return conduitMethod.invoke(target, pk);

        } catch (InvocationTargetException ite) {
            // getCause can return null, so the wrapper itself is logged and chained instead, which
            // keeps the message from failing on a null.
            Throwable orig = ite.getCause();
            if (orig == null) {
                orig = ite;
            }
            String err = "InvocationTargetException (wrapper around " + orig.getClass().getName() + ")";
            log.log(Level.SEVERE, err, orig);
            throw new BackBeatException(err, orig);

        } catch (IllegalAccessException iae) {
            // Unlike the other branch, this prints the stack trace rather than logging through
            // log, but it still chains the original exception.
            iae.printStackTrace();
            throw new BackBeatException("LocalSessionBeanMethodConduit:forwardData:IllegalAccessException:" + iae, iae);
        }


    }
}
