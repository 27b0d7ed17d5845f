/*
 * Converts a collection of JavaBeans, or a single object wrapped into a one-element list, into a
 * list of HashMaps in the same order. Each map holds the bean's properties whose getters are
 * declared in its own class and whose values are Serializable; a property with no getter maps to
 * null. Null beans and beans without properties yield an empty map, so output positions still
 * match input positions. An introspection or getter failure aborts the call with a
 * TransformerException and returns no partial list.
 */
package org.dralevik.backbeat.transformer;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * collection of Javabeans -> collection of Maps of their Serializable
 * properties
 */
public class JavaBeanCollectionToMapCollection implements Transformer {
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
            log.warning(warn);

            input = new ArrayList(1);
            input.add(inRawData);
        } else {
            input = (Collection) inRawData;
        }

        // Sized to the input because each element that gets through adds exactly one map, so
        // element i of the input corresponds to map i of the output.
        Collection output = new ArrayList(input.size());

        for (Iterator inputIter = input.iterator(); inputIter.hasNext();) {
            Object currBean = inputIter.next();
            if (currBean == null) {
                // An empty map rather than a skip keeps the one-to-one position match with the
                // input.
                output.add(new HashMap()); // bad object in list, add empty map
                continue;
            }

            try {
                BeanInfo beanInfo = Introspector.getBeanInfo(currBean.getClass());
                if (beanInfo == null) {
                    output.add(new HashMap()); // bad object in list, add empty map
                    continue;
                }

                PropertyDescriptor[] properties =
                        beanInfo.getPropertyDescriptors();
                if ((properties == null) || (properties.length == 0)) {
                    output.add(new HashMap()); // bad object in list, add empty map
                    continue;
                }

                Map propertyAsMap = new HashMap(properties.length + 1);
                for (int propIdx = 0; propIdx < properties.length; propIdx++) {
                    PropertyDescriptor currProperty = properties[propIdx];

                    String propertyName = currProperty.getName();
                    // Every object has a getClass read method, so without this skip each map would
                    // hold a class entry.
                    if (propertyName.equals("class")) {
                        // skip the "class" property, we really don't need it
                        continue;
                    }

                    Method getter = currProperty.getReadMethod();
                    if (getter == null) {
                        // A null value here marks a property with no getter; a readable property
                        // returning null never gets a key, so containsKey tells the two apart.
                        propertyAsMap.put(propertyName, null);
                    } else {
                        Class declaredIn = getter.getDeclaringClass();
                        // Logged at info level for every getter of every bean, before the
                        // declaring-class check.
                        log.info("method " + getter.getName() + "declared in "
                                + declaredIn.getName());

                        // A getter inherited from a superclass is skipped and leaves no key at
                        // all, unlike a write-only property.
                        if (!declaredIn.equals(currBean.getClass())) {
                            String info =
                                    getter.getName() + " not declared in "
                                            + currBean.getClass().getName()
                                            + ", skipping....";
                            log.info(info);
                        } else {
                            try {
                                Object propertyValue =
                                        getter.invoke(currBean, (Object[]) null);

                                // Null fails instanceof, so a getter returning null is dropped: an
                                // Integer 7 is stored under its property name, while a returned
                                // null or a non-Serializable object leaves no key.
                                if (propertyValue instanceof Serializable) {
                                    propertyAsMap.put(propertyName,
                                            propertyValue);
                                } else { // skip it
                                    // The message concatenates the value itself, so a null value
                                    // logs "object of class null".
                                    log.info("object of class " + propertyValue
                                            + " is not Serializable, skipping");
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

                                // Any getter failure stops the whole transform, and the maps
                                // already built are discarded.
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

                // Added only after every property of this bean is processed, so each map is
                // complete when it enters the list.
                output.add(propertyAsMap);
            } catch (IntrospectionException ex) {
                String err =
                        "Unable to introspect object of class "
                                + currBean.getClass().getName();
                log.log(Level.SEVERE, err, ex);

                throw new TransformerException(err, ex);
            }
        } // end of loop for objects in list

        return output;
    }

}
