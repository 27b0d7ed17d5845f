package org.dralevik.ellington;

import java.util.Map;
import java.util.logging.Logger;

import org.dralevik.DralevikException;

/**
 * <p>
 * An <code>Arranger</code> provides a mechanism for initializing component
 * information with values chosen from some source.
 * </p>
 */
public abstract class Arranger
{
  /**
   * Shared by every subclass, so all arrangers in this package log under one logger name.
   */
  protected static final Logger log = Logger.getLogger( "org.dralevik.ellington" );

  /**
   * Look up the values of the named properties.
   *
   * @param propertyNames the names of the properties of interest
   * @return a map from each requested property name to its value
   */
  public abstract Map<String,Object> arrange( String[] propertyNames ) throws DralevikException;


}
