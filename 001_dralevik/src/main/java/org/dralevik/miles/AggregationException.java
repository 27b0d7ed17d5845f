package org.dralevik.miles;

import org.dralevik.DralevikException;

/**
 * <p/>
 * An <code>AggregationException</code> signals problems resolving an object's attribute value.
 * This difference between this exception and an <code>DralevikException</code> is that
 * this exception does not signify that the data is necessarily <i>wrong</i>
 * (Aggregations can gracefully handler mis-installed objects), but rather
 * that an <code>Aggregation</code> instance cannot find the needed attributes
 * from a provided item.
 * </p>
 */
public class AggregationException
  extends DralevikException
{
  /**
   * Wraps the underlying cause so the original failure can still be read from it.
   */
  public AggregationException( String msg, Throwable orig )
  {
    super( msg, orig );
  }


  public AggregationException( String msg )
  {
    super( msg );
  }

  public AggregationException()
  {
  }

}
