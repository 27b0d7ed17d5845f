package org.dralevik.miles;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * An <code>ActivatorFactory</code> creates <code>Activator</code> instances.
 * </p>
 */
public class ActivatorFactory
{
  private static final Logger log = Logger.getLogger( "org.dralevik.miles" );

  /**
   * <p>
   * Create an <code>Activator</code> instance.
   * </p>
   * @param activatorClassName the name of the <code>Activator</code> subclass to instantiate.
   * @param inSubject the subject class.
   * @return the <code>Activator</code> instance.
   */
  public static Activator create( String activatorClassName, Class inSubject )
  throws IllegalStateException
  {
    // Rejects a null class name up front rather than letting Class.forName fail on it.
    if( null == activatorClassName )
    {
      String ixnay = "you must supply a non-null activator class name";
      log.log( Level.WARNING, ixnay );
      throw new IllegalStateException( ixnay );
    }

    Activator answer = null;

    Class answerClass = null;

    // resolve the activator's className into a class
    try
    {
      answerClass = Class.forName( activatorClassName );
    }
    catch( ClassNotFoundException ex )
    {
      String err = "ClassNotFoundException from Class.forName(\"" + activatorClassName + "\")";
      log.log( Level.SEVERE, err, ex );
      throw new IllegalStateException( err, ex );
    }

    // now create new answer instance
    try
    {
      // Needs a public no-argument constructor. A class that is not an Activator fails here with
      // ClassCastException, which is reported as the check below would.
      answer = (Activator) answerClass.newInstance();
      // Runs subject interrogation, so a null subject makes the factory throw
      // IllegalStateException.
      answer.setSubject( inSubject );
    }
    catch( IllegalAccessException ex )
    {
      String err = "IllegalAccessException when invoking '" + answerClass.getName() + ".newInstance()'";
      log.log( Level.SEVERE, err, ex );
      throw new IllegalStateException( err, ex );
    }
    catch( InstantiationException ex )
    {
      String err = "InstantiationException when invoking '" + answerClass.getName() + ".newInstance()'";
      log.log( Level.SEVERE, err, ex );
      throw new IllegalStateException( err, ex );
    }
    catch( ClassCastException ex )
    {
      String no = "Expected an Activator subclass, but you supplied a '" + answerClass.getName() + "'";
      log.log( Level.WARNING, no );
      throw new IllegalStateException( no, ex );
    }

    if( !( answer instanceof Activator ) )
    {
      String no = "Expected an Activator subclass, but you supplied a '" + answer.getClass().getName() + "'";
      log.log( Level.WARNING, no );
      throw new IllegalStateException( no );
    }

    return answer;
  }


}
