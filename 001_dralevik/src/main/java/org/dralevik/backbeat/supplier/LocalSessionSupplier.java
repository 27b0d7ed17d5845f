/*
 * Local EJB view through which in-JVM callers turn a request string into an Object.
 */
package org.dralevik.backbeat.supplier;

import javax.ejb.EJBLocalObject;

public interface LocalSessionSupplier extends EJBLocalObject {
    
    java.lang.Object acquireInformation(String inRequest) 
                     throws SupplierException;
    
}
