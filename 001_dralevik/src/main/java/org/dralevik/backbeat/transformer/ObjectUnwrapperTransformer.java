package org.dralevik.backbeat.transformer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.DralevikException;
import org.dralevik.ellington.Arranger;
import org.dralevik.ellington.JNDIArranger;

/**
 * upon creation, this class takes in the name of an arbitrary class and the name of
 * a method (instance method of the other class) that takes no arguments and
 * returns a value of a configured class.  After that, it will use reflection to
 * invoke that method and returns its result to whoever invoked it.
 * 
 * This is useful for obtaining results when it's actually impractical to have
 * another class implement the Transformer interface (and thus, won't be able to
 * work with this framework).  This also makes code refactoring easier (such as
 * when the class/method names change, etc.  Just rebuild/redeploy, don't modify
 * any other code.
 * 
 * the constructor looks for 3 properties through a JNDIArranger:
 * 
 * target-class-name -- name of target class
 * extraction-method-name -- method to invoke on target
 * extraction-method-return-class-name -- return type of method
 */
public class ObjectUnwrapperTransformer implements Transformer {
    /**
     * Configuration is resolved once in the constructor, so a successfully built instance always
     * has targetClass and extractor set.
     */
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

    private Class targetClass = null;
    private Method extractor = null;

    public ObjectUnwrapperTransformer() {
        super();

        String[] propertyNames =
                new String[] { "target-class-name",
                        "extraction-method-name",
                        "extraction-method-return-class-name" };

        Arranger arranger = new JNDIArranger();

        Map<String, Object> properties = null;

        try {
            properties = arranger.arrange(propertyNames);
        } catch (DralevikException ex) {
            String err =
                    ex.getClass().getName() + " when trying to configure a "
                            + getClass().getName();
            log.log(Level.SEVERE, err, ex);

            throw new IllegalStateException(err, ex);
        }

        String targetClassName = null;

        try {
            // A non-String value under this property fails here with ClassCastException, which is
            // not caught below.
            targetClassName = (String) properties.get(propertyNames[0]);
            if (targetClassName == null) {
                String err =
                        "Unable to find a property named \"" + propertyNames[0]
                                + "\"";
                log.log(Level.SEVERE, err);

                throw new IllegalStateException(err);
            }

            targetClass = Class.forName(targetClassName);
        } catch (ClassNotFoundException cnfe) {
            String err =
                    "Unable to find a class named \"" + targetClassName
                            + "\" in your Classpath.";
            log.log(Level.SEVERE, err, cnfe);

            throw new IllegalStateException(err, cnfe);
        }

        Class returnType = null;
        String returnTypeName = (String) properties.get(propertyNames[2]);
        if (returnTypeName == null) {
            String err =
                    "unable to find a property named \"" + propertyNames[2]
                            + "\"";
            log.log(Level.SEVERE, err);

            throw new IllegalStateException(err);
        }

        String extractorMethodName = null;

        try {
            returnType = Class.forName(returnTypeName);
            // A missing method name is not checked separately; it reaches getMethod as null.
            extractorMethodName = (String) properties.get(propertyNames[1]);
            // the extraction method takes no arguments and must return returnType
            extractor = targetClass.getMethod(extractorMethodName);
            // The declared return type must be the configured class or a subtype; otherwise this
            // is reported as a missing method.
            if (!returnType.isAssignableFrom(extractor.getReturnType())) {
                throw new NoSuchMethodException(extractorMethodName);
            }
        } catch (ClassNotFoundException cnfe) {
            String err =
                    "Unable to find a class named \"" + returnTypeName
                            + " in your classpath.";
            log.log(Level.SEVERE, err, cnfe);

            throw new IllegalStateException(err, cnfe);
        } catch (NoSuchMethodException nsme) {
            String err =
                    "Unable to find a method with signature \""
                            + targetClass.getName() + "."
                            + extractorMethodName + "():" + returnTypeName
                            + "\"";
            log.log(Level.SEVERE, err, nsme);

            throw new IllegalStateException(err, nsme);
        }
    }

    /**
     * Null input logs a warning and yields null.
     */
    public Object transform(Object inRawData) throws TransformerException {
        if (null == inRawData) {
            String err = "Unable to extract anything from a null object";
            log.log(Level.WARNING, err);

            return null;
        }

        Class inClass = inRawData.getClass();
        // An exact class match is required; subclasses of the target class are rejected.
        if (!inClass.equals(targetClass)) {
            String err =
                    "Expected an instance of \"" + targetClass.getName()
                            + "\", found an instance of \"" + inClass.getName()
                            + "\"";
            log.log(Level.WARNING, err);

            throw new TransformerException(err);
        }

        Object extracted = null;

        try {
            extracted = extractor.invoke(inRawData, (Object[]) null);
        } catch (InvocationTargetException ex) {
            // The target's own exception is passed on as the cause, not the reflection wrapper.
            Throwable cause = ex.getCause();
            String err =
                    cause.getClass().getName() + " when invoking "
                            + targetClass.getName() + "."
                            + extractor.getName() + "()";
            log.log(Level.SEVERE, err, cause);

            throw new TransformerException(err, cause);
        } catch (IllegalArgumentException cause) {
            String err =
                    cause.getClass().getName() + " when invoking "
                            + targetClass.getName() + "."
                            + extractor.getName() + "()";
            log.log(Level.SEVERE, err, cause);

            throw new TransformerException(err, cause);
        } catch (IllegalAccessException cause) {
            String err =
                    cause.getClass().getName() + " when invoking "
                            + targetClass.getName() + "."
                            + extractor.getName() + "()";
            log.log(Level.SEVERE, err, cause);

            throw new TransformerException(err, cause);
        }

        return extracted;
    }

}
