package org.dralevik.beans;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * A caching wrapper around java.beans.Introspector
 */
public class Introspector {
    /**
     * Safe for concurrent puts; entries are never removed, so every class introspected stays
     * cached.
     */
    private static Map<Class,BeanInfo> cache = new ConcurrentHashMap<Class,BeanInfo>();

    private static final Logger log = Logger.getLogger("org.dralevik.beans");

    /**
     * This is a class full of static things
     */
    private Introspector() {
    }

    /**
     * Look up the class in the cache, and if you find it, great. If not,
     * compute it, find the getters within the class, and set them
     * accessible (they always come in handy). Only do this once for each
     * class (assuming we don't have to be miserly with memory).
     * 
     * @param c the class to introspect
     * @return the BeanInfo corresponding to the passed Class
     */
    public static BeanInfo getBeanInfo(Class c) throws IntrospectionException {
        // A cached entry already has its getters made accessible, so this path skips all
        // reflection work.
        BeanInfo answer = cache.get(c);

        if (answer == null) {
            // Don't bother synchronizing here. If we
            // get a race condition, the answer will be the same
            // either way.
            answer = java.beans.Introspector.getBeanInfo(c);
            // The loop changes the descriptors inside the cached BeanInfo, so later callers see
            // accessible getters without repeating it.
            PropertyDescriptor[] properties = answer.getPropertyDescriptors();
            
            // This only happens once per class
            for (int idx=0;idx<properties.length;idx++) {
                Method getter = properties[idx].getReadMethod();

                // Write-only properties have no read method and are left alone.
                if (getter != null) {
                    // The getters have to be accessible.
                    getter.setAccessible(true);
                }
                // The result is discarded; the call only makes the descriptor resolve its type now
                // rather than on first use by a caller.
                properties[idx].getPropertyType();
            }
            // Two threads missing at once both compute and put; the last put wins.
            cache.put(c,answer);
        }
        return answer;
    }
}
