/*
 * Local EJB home whose create returns a new LocalSessionSupplier or throws CreateException.
 */
package org.dralevik.backbeat.supplier;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface LocalSessionSupplierHome extends EJBLocalHome {
    
  LocalSessionSupplier create()
      throws CreateException;
    
}
