/*
 * Builds one Email from a collection of JavaBeans, or from a single object that it first wraps in
 * a one-element list. Each non-null bean is introspected, and every property whose getter is
 * declared in the bean's own class is written to a shared text buffer as a "name:  value" line.
 * That buffer becomes the body once all beans are done, and a non-null property named recipient
 * also sets the Email's recipient. Null beans and beans with no properties are skipped, while an
 * introspection or getter failure aborts the whole call with a TransformerException.
 */
package org.dralevik.backbeat.transformer;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.backbeat.io.Email;

/**
 * collection of Javabeans -> emailable string
 */
public class JavaBeanCollectionToEmail implements Transformer {
    private static Logger log = Logger.getLogger("org.dralevik.backbeat");

    public Object transform(Object inRawData) throws TransformerException {
        if (inRawData == null) {
            return null;
        }

        Collection input = null;
        if (!(inRawData instanceof Collection)) {
            String warn =
                    "Expected a java.util.Collection, got a "
                            + inRawData.getClass().getName()
                            + ".  Wrapping it in a Collection on your behalf.";
            log.log(Level.WARNING, warn);

            // A single bean becomes a one-element list, so the loop below handles both shapes of
            // input the same way.
            input = new ArrayList(1);
            input.add(inRawData);
        } else {
            input = (Collection) inRawData;
        }

        Email answer = new Email();

        // All beans write into this one buffer with no separator, so their lines follow one
        // another in iteration order.
        StringBuffer output = new StringBuffer();

        for (Iterator inputIter = input.iterator(); inputIter.hasNext();) {
            Object currBean = inputIter.next();
            if (currBean == null) {
                continue; // bad object in list, ignore it
            }

            try {
                BeanInfo beanInfo = Introspector.getBeanInfo(currBean.getClass());
                if (beanInfo == null) {
                    continue; // bad object in list, ignore it
                }

                PropertyDescriptor[] properties =
                        beanInfo.getPropertyDescriptors();
                if ((properties == null) || (properties.length == 0)) {
                    continue; // bad object in list, ignore it
                }

                for (int propIdx = 0; propIdx < properties.length; propIdx++) {
                    PropertyDescriptor currProperty = properties[propIdx];

                    String propertyName = currProperty.getName();
                    // Every object has a getClass read method, so without this skip each bean
                    // would add a class line.
                    if (propertyName.equals("class")) {
                        // skip the "class" property, we really don't need it
                        continue;
                    }

                    Method getter = currProperty.getReadMethod();
                    if (getter == null) {
                        // A property with no read method gets the literal text "[null]", while a
                        // readable property whose value is null prints "null" via String.valueOf.
                        output.append(propertyName + ":  [null]\n");
                    } else {
                        Class declaredIn = getter.getDeclaringClass();
                        // Only getters whose declaring class is exactly the bean's class are read;
                        // a getter inherited from a superclass is logged and produces no line at
                        // all.
                        if (!declaredIn.equals(currBean.getClass())) {
                            String info =
                                    getter.getName() + " not declared in "
                                            + currBean.getClass().getName()
                                            + ", skipping....";
                            log.info(info);
                        } else {
                            try {
                                // Passing null as the argument array is accepted for a getter that
                                // takes no parameters.
                                Object propertyValue =
                                        getter.invoke(currBean, (Object[]) null);

                                // For example, a property count returning 3 appends "count:  3"
                                // and a newline.
                                output.append(propertyName + ":  "
                                        + String.valueOf(propertyValue) + "\n");
                                // a bean's recipient property addresses the email
                                if (propertyName.equals("recipient") && propertyValue != null) {
                                    // setRecipient is called for each bean, in iteration order,
                                    // whose recipient is non-null, so with several such beans the
                                    // last one's value is passed last.
                                    answer.setRecipient(String.valueOf(propertyValue));
                                }
                            } catch (InvocationTargetException ex1) {
                                Throwable orig = ex1.getCause();
                                String err =
                                        "Method " + getter.getName()
                                                + " of class "
                                                + currBean.getClass().getName()
                                                + " threw an exception:  "
                                                + orig;
                                log.log(Level.SEVERE, err, orig);

                                // Any getter failure stops the whole transform; no partial Email
                                // is returned.
                                throw new TransformerException(err, ex1);
                            } catch (IllegalArgumentException ex1) {
                                String err =
                                        "IllegalArgumentException when invoking "
                                                + currBean.getClass().getName()
                                                + "." + getter.getName();
                                log.log(Level.SEVERE, err, ex1);

                                throw new TransformerException(err, ex1);
                            } catch (IllegalAccessException ex1) {
                                String err =
                                        "IllegalArumentException when invoking "
                                                + currBean.getClass().getName()
                                                + "." + getter.getName();
                                log.log(Level.SEVERE, err, ex1);

                                throw new TransformerException(err, ex1);
                            }
                        }
                    }
                } // end of loop for properties
            } catch (IntrospectionException ex) {
                String err =
                        "Unable to introspect object of class "
                                + currBean.getClass().getName();
                log.log(Level.SEVERE, err, ex);

                throw new TransformerException(err, ex);
            }
        } // end of loop for objects in list

        // An empty collection, or one holding only skipped beans, still yields an Email with an
        // empty body and no setRecipient call.
        answer.setBody(output);

        return answer;
    }
}
