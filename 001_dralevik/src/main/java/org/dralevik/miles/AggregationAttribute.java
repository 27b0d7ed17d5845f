package org.dralevik.miles;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p/>
 * A field/method annotated with <code>@AggregationAttribute</code> is used as an attribute within Aggregation evalutions.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AggregationAttribute
{
  /**
   * <p>The associated DN name for the annotated member.</p>
   * @return the DN that references the annotated method/field.
   */
  public String dnName();

  /**
   * Every element except isTimeInMillis has no default and must be given at each use.
   */
  public String fromClauseName();

  public String whereClauseName();

  public boolean requiresQuotes();

  public boolean isTimeInMillis() default false;

}
