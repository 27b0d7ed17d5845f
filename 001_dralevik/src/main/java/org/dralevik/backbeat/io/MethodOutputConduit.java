package org.dralevik.backbeat.io;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

/**
 * <i>MethodOutputConduit</i> is an output end of a Conduit that invokes a
 * specific method.  It will invoke a predetermined method on a predetermined
 * object; the method must accept a single java.lang.Object parameter.
 */
public class MethodOutputConduit implements OutputConduit {

    private static final String TARGET_METHOD_NAME_KEY = "java:comp/env/target-method-name";
    private static final String TARGET_CLASS_NAME_KEY = "java:comp/env/target-class-name";
    /**
     * Lookups below treat a missing value as false; only "true", ignoring case, turns either flag
     * on.
     */
    private static final String TARGET_OBJECT_IS_TRANSIENT_KEY = "java:comp/env/target-object-is-transient";
    private static final String DATA_OBJECT_IS_TARGET_KEY = "java:comp/env/data-object-is-target";
    /**
     * indicates whether or not to preserve the target object after calling it.
     * If true, a new object will be instantiated, otherwise the existing
     * target will be used.
     */
    private boolean targetObjectIsTransient = false;
    private static Logger log = Logger.getLogger("org.dralevik.backbeat");
    /**
     * the Method held as output
     */
    private Method output;
    /**
     * the Object who dispenses output
     */
    private Object target;
    /**
     * when true, this indicates that the data object is used as the target
     * object.  The method invoked here is expected to accept the data object as
     * the only parameter.
     */
    private boolean dataObjectIsTarget = false;
    /**
     * targetMethod, targetClass and targetObject are the state writeData uses; output and target
     * are separate accessor-only fields.
     */
    private Method targetMethod = null;
    private Class targetClass = null;
    private Object targetObject = null;

    public void closeResources(InitialContext ic) {
        if (ic != null) {
            try {
                ic.close();
            } catch (Throwable eatIt) {
            }

        }
    }

    /**
     * use the given object as the target
     *
     * @param inTargetObject the object whose method is invoked
     * @throws BackBeatException if the method name cannot be looked up or the
     *                           method is not found
     */
    public MethodOutputConduit(Object inTargetObject) throws BackBeatException {

        String targetMethodName;
        InitialContext ic = null;

        try {
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = "Unable to obtain JNDI initial context -- probably means that App Server is down";
            log.log(Level.SEVERE, err, ne);
            throw new BackBeatException(err, ne);
        }

        try {
            targetMethodName = (String) ic.lookup(TARGET_METHOD_NAME_KEY);
        } catch (NamingException ne) {
            String err = "no " + TARGET_METHOD_NAME_KEY + " found in JNDI context.  Please check your deployment descriptor";
            log.log(Level.SEVERE, err, ne);
            closeResources(ic);
            throw new BackBeatException(err, ne);
        }


        // This constructor always keeps the given object and never creates a new instance per
        // call, and dataObjectIsTarget stays false.
        setTargetObjectIsTransient(false);
        // A null inTargetObject throws NullPointerException here, which is not wrapped, and the
        // context stays open.
        setTargetClass(inTargetObject.getClass());

        setTargetObject(inTargetObject);

        try {
            // getDeclaredMethod finds only methods declared on that exact class, not inherited
            // ones, and the parameter type must be Object exactly.
            setTargetMethod(getTargetClass().getDeclaredMethod(targetMethodName, Object.class));
        } catch (SecurityException ex1) {
            String err = "SecurityException when trying to find method " + targetMethodName + " in class " + getTargetClass().getName();
            log.log(Level.SEVERE, err, ex1);
            closeResources(ic);
            throw new BackBeatException(err, ex1);
        } catch (NoSuchMethodException ex1) {
            String err = "no method " + targetMethodName + "(java.lang.Object) found in class " + getTargetClass().getName();
            log.log(Level.SEVERE, err, ex1);
            closeResources(ic);
            throw new BackBeatException(err, ex1);
        }
        closeResources(ic);

    }

    public MethodOutputConduit() throws BackBeatException {

        String targetMethodName;
        String targetClassName;
        InitialContext ic = null;

        try {
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = "Unable to obtain JNDI initial context -- probably means that App Server is down";
            log.log(Level.SEVERE, err, ne);
            throw new BackBeatException(err, ne);
        }

        try {
            targetMethodName = (String) ic.lookup(TARGET_METHOD_NAME_KEY);
        } catch (NamingException ne) {
            String err = "no " + TARGET_METHOD_NAME_KEY + " found in JNDI context.  Please check your deployment descriptor";
            log.log(Level.SEVERE, err, ne);
            closeResources(ic);
            throw new BackBeatException(err, ne);
        }

        try {
            targetClassName = (String) ic.lookup(TARGET_CLASS_NAME_KEY);
        } catch (NamingException ne) {
            String err = "no " + TARGET_CLASS_NAME_KEY + " found in JNDI context.  Please check your deployment descriptor.";
            log.log(Level.SEVERE, err, ne);
            closeResources(ic);
            throw new BackBeatException(err, ne);
        }

        String transientFlagAsString;
        try {
            transientFlagAsString = (String) ic.lookup(TARGET_OBJECT_IS_TRANSIENT_KEY);

        } catch (NamingException nexc) {
            String info = TARGET_OBJECT_IS_TRANSIENT_KEY + " not specified, setting to false";
            log.info(info);
            transientFlagAsString = "false";
        }

        if ("true".equalsIgnoreCase(transientFlagAsString)) {
            setTargetObjectIsTransient(true);
        } else {
            setTargetObjectIsTransient(false);
        }

        String dataObjectIsTargetString;
        try {
            dataObjectIsTargetString = (String) ic.lookup(DATA_OBJECT_IS_TARGET_KEY);

        } catch (NamingException ne) {
            String info = "data-object-is-target not found in JNDI, assuming 'false'";
            log.info(info);
            dataObjectIsTargetString = "false";
        }

        // Boolean parsing gives true only for "true", ignoring case; any other text, such as
        // "yes", means false.
        dataObjectIsTarget = (new Boolean(dataObjectIsTargetString)).booleanValue();

        try {
            setTargetClass(Class.forName(targetClassName));
        } catch (ClassNotFoundException ex) {
            String err = "No class named " + targetClassName + " found in CLASSPATH.  " + "Please check your CLASSPATH and your deployment descriptor and try again";
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        }

        try {
            setTargetMethod(getTargetClass().getDeclaredMethod(targetMethodName, Object.class));
        } catch (SecurityException ex1) {
            String err = "SecurityException when trying to find method " + targetMethodName + " in class " + targetClassName;
            log.log(Level.SEVERE, err, ex1);
            closeResources(ic);
            throw new BackBeatException(err, ex1);
        } catch (NoSuchMethodException ex1) {
            String err = "no method " + targetMethodName + "(java.lang.Object) found in class " + targetClassName;
            log.log(Level.SEVERE, err, ex1);
            closeResources(ic);
            throw new BackBeatException(err, ex1);
        }

        // A shared instance is created once, up front, only when it will be reused; the transient
        // and data-as-target modes supply the target per call in writeData.
        if (!targetObjectIsTransient && !dataObjectIsTarget) {
            try {
                // The class needs an accessible no-argument constructor, otherwise construction
                // fails here.
                setTargetObject(getTargetClass().newInstance());
            } catch (IllegalAccessException ex3) {
                String err = "IllegalAccessException when instantiating an object of type " + targetClassName;
                log.log(Level.SEVERE, err, ex3);
                closeResources(ic);
                throw new BackBeatException(err, ex3);
            } catch (InstantiationException ex3) {
                String err = "InstantiationException when instantiating an object of type " + targetClassName;
                log.log(Level.SEVERE, err, ex3);
                closeResources(ic);
                throw new BackBeatException(err, ex3);
            }
        } else {
            setTargetObject(null);
        }
        closeResources(ic);

    }

    public boolean getTargetObjectIsTransient() {
        return targetObjectIsTransient;
    }

    public void setTargetObjectIsTransient(boolean aTargetObjectIsTransient) {
        targetObjectIsTransient = aTargetObjectIsTransient;
    }

    /**
     * the Method held as output
     */
    public Method getOutput() {
        return output;
    }

    /**
     * the Method held as output
     */
    public void setOutput(Method aOutput) {
        output = aOutput;
    }

    /**
     * the Object who dispenses output
     */
    public Object getTarget() {
        return target;
    }

    /**
     * the Object who dispenses output
     */
    public void setTarget(Object aTarget) {
        target = aTarget;
    }

    /**
     * the method to invoke in the output
     */
    public Method getTargetMethod() {
        return targetMethod;
    }

    /**
     * the method to invoke in the output
     */
    public void setTargetMethod(Method aTargetMethod) {
        targetMethod = aTargetMethod;
    }

    /**
     * the Class of the output method
     */
    public Class getTargetClass() {
        return targetClass;
    }

    /**
     * the Class of the output method
     */
    public void setTargetClass(Class aTargetClass) {
        targetClass = aTargetClass;
    }

    /**
     * the object that is the output target
     */
    public Object getTargetObject() {
        return targetObject;
    }

    /**
     * the object that is the output target
     */
    public void setTargetObject(Object aTargetObject) {
        targetObject = aTargetObject;
    }

    /**
     * always returns null; data is written to this Conduit through
     * writeData, which passes it to the predefined Method.
     */
    public Object writeObject(Object data) throws BackBeatException {
        // Returns null whatever the argument; it never invokes the target method.
        return null;
    }

    /**
     * does nothing; there is no underlying resource to close
     */
    public void close() {
    }

    /**
     * write data to a method.
     *
     * @return the result of the invoked method
     * @throws BackBeatException if the target cannot be created or the method
     *                           invocation fails
     */
    public Object writeData(Object data) throws BackBeatException {
        // A null data is only logged; with dataObjectIsTarget true it becomes a null target and
        // fails below.
        if (data == null) {
            String info = "MethodOutputConduit.writeData was passed a null data object";
            log.info(info);
        }


        // In transient mode every call gets a new instance, so nothing carries over between calls.
        if (targetObjectIsTransient && !dataObjectIsTarget) {
            try {
                setTargetObject(getTargetClass().newInstance());
            } catch (IllegalAccessException ex3) {
                String err = "IllegalAccessException when instantiating an object of type " + getTargetClass().getName();
                log.log(Level.SEVERE, err, ex3);
                throw new BackBeatException(err, ex3);
            } catch (InstantiationException ex3) {
                String err = "InstantiationException when instantiating an object of type " + getTargetClass().getName();
                log.log(Level.SEVERE, err, ex3);
                throw new BackBeatException(err, ex3);
            }
        } else if (dataObjectIsTarget) {
            // The data object is both the receiver and the argument, so the method runs as
            // data.method(data).
            setTargetObject(data);
        }

        Object target = getTargetObject();

        if (target == null) {
            String err = "Target object is null, cannot fulfill request";
            log.log(Level.SEVERE, err);
            throw new BackBeatException(err);
        }

        try {
            // For a non-public method invoke throws IllegalAccessException, because setAccessible
            // is never called.
            return getTargetMethod().invoke(target, data);
        } catch (IllegalAccessException iae) {
            String err = "IllegalAccessException when invoking method " + getTargetMethod().getName() + " of class " + getTargetClass().getName();
            log.log(Level.SEVERE, err, iae);
            throw new BackBeatException(err, iae);
        } catch (InvocationTargetException ite) {
            Throwable orig = ite.getCause();
            // The cause may be null, and then orig.toString() throws a NullPointerException
            // instead of the wrapped error.
            String err = "method " + getTargetMethod().getName() + " of class " + getTargetClass().getName() + " threw an exception: " + orig.toString();
            log.log(Level.SEVERE, err, orig);
            throw new BackBeatException(err, ite);
        }
    }
}
