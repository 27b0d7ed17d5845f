/*
 * Wraps each input object in a new instance of a configured wrapper class by passing it to one
 * setter on that instance. The constructor reads three java:comp/env entries from a JNDI
 * InitialContext in this order: the wrapper class name, the setter's parameter class name, and the
 * setter's method name. Each class is loaded before the method lookup that needs it. Any lookup or
 * loading failure is logged, the context is closed and an IllegalStateException is thrown; on
 * success the context is closed at the end. transform checks the input against the parameter
 * class, creates the wrapper with its no-argument constructor, calls the setter and returns the
 * wrapper.
 */
package org.dralevik.backbeat.transformer;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * If adding a new TransformerPlan, this makes it easier to get property
 * information, etc. from JNDI.  Doing strict coding using constants, etc. makes
 * maintenance a little bit painful.  Sometimes it's easier to let the app server
 * manage the config.  So here's an example.  In your TransformerPlan, just do:
 * 
 * TransformerPlan tp = new BasicTransformerPlan(new ObjectWrapperTransformer(), null);
 * 
 * then, in your ejb-jar.xml, add these env-entries:
 * 
 * <pre>
 * &lt;env-entry&gt;
 *      &lt;env-entry-name&gt;wrapper-class-name&lt;/env-entry-name&gt;
 *      &lt;env-entry-type&gt;java.lang.String&lt;/env-entry-type&gt;
 *      &lt;env-entry-value&gt;com.example.type.ThrowableWrapper&lt;/env-entry-value&gt;
 *  &lt;/env-entry&gt;
 *  
 *  &lt;env-entry&gt;
 *      &lt;env-entry-name&gt;wrapper-class-setter-method-name&lt;/env-entry-name&gt;
 *      &lt;env-entry-type&gt;java.lang.String&lt;/env-entry-type&gt;
 *      &lt;env-entry-value&gt;setThrowable&lt;/env-entry-value&gt;
 *  &lt;/env-entry&gt;
 *  
 *  &lt;env-entry&gt;
 *      &lt;env-entry-name&gt;wrapper-class-setter-arg-class-name&lt;/env-entry-name&gt;
 *      &lt;env-entry-type&gt;java.lang.String&lt;/env-entry-type&gt;
 *      &lt;env-entry-value&gt;java.lang.Throwable&lt;/env-entry-value&gt;
 *  &lt;/env-entry&gt;
 * </pre>
 */
public class ObjectWrapperTransformer implements Transformer {
    /**
     * This logger name differs from the "org.dralevik.backbeat" name used by the other
     * transformers, so its output goes to a separate logger.
     */
    private static final Logger log =
            Logger.getLogger("org.quintent.backbeat");

    /**
     * Set in the constructor and used by transform to create a new wrapper per call.
     */
    private Class wrapperClass = null;
    /**
     * Public one-parameter method of wrapperClass that receives the input object.
     */
    private Method wrapperClassSetter = null;
    /**
     * The type the input must be assignable to, and the exact parameter type used to find
     * wrapperClassSetter.
     */
    private Class wrapperSetterArgClass = null;

    /**
     * Closes the context if one was opened and swallows any Throwable, so a failure while closing
     * never replaces the exception the caller is about to throw.
     */
    public void closeResources(InitialContext ic) {
        if (ic != null) {
            try {
                ic.close();
            } catch (Throwable eatIt) {
                // eat it, man
            }
        }
    }

    public ObjectWrapperTransformer() {
        super();

        InitialContext ic = null;

        try {
            // If this fails, ic stays null and the outermost catch throws without a close.
            ic = new InitialContext();

            final String WRAPPER_CLASS_NAME_ENTRY =
                    "java:comp/env/wrapper-class-name";
            String wrapperClassName = null;

            try {
                wrapperClassName =
                        (String) ic.lookup(WRAPPER_CLASS_NAME_ENTRY);
                // The wrapper class must be loaded first because the setter lookup below is done
                // on it.
                setWrapperClass(Class.forName(wrapperClassName));

                final String WRAPPER_CLASS_SETTER_ARG_CLASS_NAME_ENTRY =
                        "java:comp/env/wrapper-class-setter-arg-class-name";
                String setterArgClassName = null;

                try {
                    setterArgClassName =
                            (String) ic.lookup(WRAPPER_CLASS_SETTER_ARG_CLASS_NAME_ENTRY);
                    // Loaded before the method name lookup, since getMethod needs the parameter
                    // type.
                    setWrapperSetterArgClass(Class.forName(setterArgClassName));

                    final String WRAPPER_CLASS_SETTER_METHOD_NAME_ENTRY =
                            "java:comp/env/wrapper-class-setter-method-name";
                    String setterName = null;

                    try {
                        setterName = (String) ic.lookup(WRAPPER_CLASS_SETTER_METHOD_NAME_ENTRY);

                        Class o = getWrapperSetterArgClass();
                        // getMethod finds only public methods and matches parameter types exactly:
                        // with setThrowable(Throwable) declared, an arg class of
                        // java.lang.Throwable finds it, but java.lang.Exception raises
                        // NoSuchMethodException.
                        Method m = wrapperClass.getMethod(setterName, o);

                        setWrapperClassSetter(m);
                    } catch (NamingException ne) {
                        String err =
                                "Unable to find \""
                                        + WRAPPER_CLASS_SETTER_METHOD_NAME_ENTRY
                                        + "\" in JNDI.  Please check the deployment descriptor.";
                        log.log(Level.SEVERE, err, ne);

                        closeResources(ic);
                        // IllegalStateException is not a NamingException or
                        // ClassNotFoundException, so the enclosing catch blocks do not intercept
                        // it and it leaves the constructor directly, with the context closed only
                        // once.
                        throw new IllegalStateException(err, ne);
                    } catch (NoSuchMethodException cnfe) {
                        String err =
                                "Unable to load a method named \""
                                        + wrapperClass.getName() + "."
                                        + setterName
                                        + "\".  Please check your build script to make sure the class is "
                                        + "being included in the application's JAR/WAR/EAR.";
                        log.log(Level.SEVERE, err, cnfe);

                        closeResources(ic);
                        throw new IllegalStateException(err, cnfe);
                    }
                } catch (NamingException ne) {
                    String err =
                            "Unable to find \""
                                    + WRAPPER_CLASS_SETTER_ARG_CLASS_NAME_ENTRY
                                    + "\" in JNDI.  Please check the deployment descriptor.";
                    log.log(Level.SEVERE, err, ne);

                    closeResources(ic);
                    throw new IllegalStateException(err, ne);
                } catch (ClassNotFoundException cnfe) {
                    String err =
                            "Unable to load a classs named \""
                                    + setterArgClassName
                                    + "\".  Please check your build script to make sure the class is "
                                    + "being included in the application's JAR/WAR/EAR.";
                    log.log(Level.SEVERE, err, cnfe);

                    closeResources(ic);
                    throw new IllegalStateException(err, cnfe);
                }
            } catch (NamingException ne) {
                String err =
                        "Unable to find \"" + WRAPPER_CLASS_NAME_ENTRY
                                + "\" in JNDI.  Please check the deployment descriptor.";
                log.log(Level.SEVERE, err, ne);

                closeResources(ic);
                throw new IllegalStateException(err, ne);
            } catch (ClassNotFoundException cnfe) {
                String err =
                        "Unable to load a classs named \"" + wrapperClassName
                                + "\".  Please check your build script to make sure the class is "
                                + "being included in the application's JAR/WAR/EAR.";
                log.log(Level.SEVERE, err, cnfe);

                closeResources(ic);
                throw new IllegalStateException(err, cnfe);
            }
        } catch (NamingException ne) {
            String err =
                    "Unable to obtain a JNDI InitialContext -- either the app server is down or you "
                            + "are using this class outside a J2EE app server's JVM.  This class is "
                            + "only usable withing a J2EE app server.";
            log.log(Level.SEVERE, err, ne);

            throw new IllegalStateException(err, ne);
        }

        // Success path: the context is needed only during construction, so it is closed here.
        closeResources(ic);
    }

    public Object transform(Object inRawData) throws TransformerException {
        // preconditions
        if (null == inRawData) {
            // A null input is logged as a warning and yields null rather than an empty wrapper.
            String err = "Precondition 1 failed -- inRawData IS NULL";
            log.log(Level.WARNING, err);

            return null;
        }

        Class rawDataClass = inRawData.getClass();
        // Subclasses of the parameter class pass: with java.lang.Throwable configured, an
        // IOException is accepted, while a String throws TransformerException.
        if (!getWrapperSetterArgClass().isAssignableFrom(rawDataClass)) {
            String err =
                    "Precondition 2 failed -- expected a class that is assignable from "
                            + getWrapperSetterArgClass().getName()
                            + ", found a " + rawDataClass.getName();
            log.log(Level.WARNING, err);

            throw new TransformerException(err);
        }

        Object wrapper = null;

        try {
            // Needs an accessible no-argument constructor; each call returns a fresh wrapper, so
            // wrappers are never shared between inputs.
            wrapper = getWrapperClass().newInstance();
        } catch (Exception ex) {
            String err =
                    ex.getClass().getName() + " from "
                            + getWrapperClass().getName() + "::"
                            + getWrapperClass() + "()";
            log.log(Level.SEVERE, err, ex);

            throw new TransformerException(err, ex);
        }

        try {
            // The setter's return value is ignored; the caller gets the wrapper holding the input.
            getWrapperClassSetter().invoke(wrapper, inRawData);
        } catch (Exception ex) {
            // Any reflective failure, including an exception thrown inside the setter, ends here
            // and is rethrown as a TransformerException.
            String err =
                    ex.getClass().getName() + " from "
                            + getWrapperClass().getName() + "::"
                            + getWrapperClassSetter().getName() + "()";
            log.log(Level.SEVERE, err, ex);

            throw new TransformerException(err, ex);
        }

        return wrapper;
    }

    /**
     * These setters and getters expose the configuration so it can be replaced after construction.
     * transform checks inputs against the arg class but calls wrapperClassSetter, so the two agree
     * only while they describe the same parameter type.
     */
    public void setWrapperClass(Class wrapperClass) {
        this.wrapperClass = wrapperClass;
    }

    public void setWrapperClassSetter(Method wrapperClassSetter) {
        this.wrapperClassSetter = wrapperClassSetter;
    }

    public void setWrapperSetterArgClass(Class wrapperSetterArgClass) {
        this.wrapperSetterArgClass = wrapperSetterArgClass;
    }

    public Class getWrapperClass() {
        return wrapperClass;
    }

    public Method getWrapperClassSetter() {
        return wrapperClassSetter;
    }

    public Class getWrapperSetterArgClass() {
        return wrapperSetterArgClass;
    }

}
