package org.dralevik.miles;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.DralevikException;

/**
 * <p>
 * An <code>Activator</code> instance is used by an Aggregation's Getter method to
 * convert an ARL's domain name into a heterogeneous Collection.  An <code>Activator</code>
 * instance is assumed to stop at one level (in other words, the instance should not
 * attempt to recursively process the whole Domain Name).
 * </p>
 */
public abstract class Activator
implements Cloneable
{
  private static final Logger log = Logger.getLogger( "org.dralevik.miles" );

  /**
   * Rebuilds the map from dnName to annotation using only public methods of the subject, including
   * inherited ones. Two methods with the same dnName keep whichever is seen last, and entries from
   * an earlier subject are never removed.
   */
  private void interrogateSubject()
  throws IllegalStateException
  {
    // which field of the subject is the <code>AggregationAttribute</code>?
    Class subj = getSubject();

    // Thrown before the method scan, so a null subject leaves the existing map untouched.
    if( null == subj )
    {
      String err = "subject is null, therefore I cannot interrogate it for DN->attribute info";
      log.log( Level.SEVERE, err );
      throw new IllegalStateException( err );
    }

    Method[] subjectMethods = subj.getMethods();

    for( Method method : subjectMethods )
    {
      if( method.isAnnotationPresent( AggregationAttribute.class ) )
      {
        AggregationAttribute aa = method.getAnnotation( AggregationAttribute.class );
        String rhs = aa.dnName();
        dnAnnotations.put( rhs, aa );
      }
    }

  }

  private Map<String, AggregationAttribute> dnAnnotations = new HashMap<String, AggregationAttribute>();

  private Class subject = null;

  private String subjectName = null;

  /**
   * Getter for property subject.
   *
   * @return Value of property subject.
   */
  public Class getSubject()
  {
    return subject;
  }

  /**
   * Getter for property subjectName.
   *
   * @return Value of property subjectName.
   */
  public String getSubjectName()
  {
    return subjectName;
  }

  /**
   * Getter for property dnAnnotations.
   *
   * @return Value of property dnAnnotations.
   */
  public Map<String,AggregationAttribute> getDnAnnotations()
  {
    return dnAnnotations;
  }

  /**
   * Setter for property subject.
   *
   * @param inSubject New value of property subject.
   */
  public void setSubject( Class inSubject )
  {
    subject = inSubject;

    // Setting the subject always rescans it, so passing null throws IllegalStateException after
    // the field is already cleared.
    interrogateSubject();
  }

  /**
   * Setter for property subjectName.
   *
   * @param inSubjectName New value of property subjectName.
   * @throws java.lang.IllegalStateException
   */
  public void setSubjectName( String inSubjectName )
  throws IllegalStateException
  {
    subjectName = inSubjectName;
    try
    {
      // setSubject already interrogates the class, so the following call scans it a second time;
      // since the map is keyed by dnName the repeat only overwrites the same entries.
      setSubject( Class.forName( inSubjectName ) );

      interrogateSubject();
    }
    catch( ClassNotFoundException ex )
    {
      String err = "ClassNotFoundException from Class.forName(\"" + inSubjectName + "\")";
      log.log( Level.SEVERE, err, ex );
      throw new IllegalStateException( err, ex );
    }
  }

  /**
   * Setter for property dnAnnotations.
   *
   * @param dnAnnotations New value of property dnAnnotations.
   */
  public void setDnAnnotations( Map<String,AggregationAttribute> dnAnnotations )
  {
    // Replaces the map by reference; later interrogations write into the caller's map.
    this.dnAnnotations = dnAnnotations;
  }

  /**
   * Creates a new instance of Activator
   *
   * @param inSubjectName the name of the subject class.
   * @throws java.lang.IllegalStateException
   */
  public Activator( String inSubjectName )
  throws IllegalStateException
  {
    // A subject name that cannot be loaded makes construction fail with IllegalStateException.
    setSubjectName( inSubjectName );
  }

  /**
   * Creates a new instance of Activator without a subject.
   */
  public Activator( ) {  }

  /**
   * <p/>
   * Activate the specified DN by expanding it one level.
   * </p>
   *
   * @param dn the DN to be expanded one level.
   * @return a Collection of domain objects.
   */
  public abstract Collection activate( DN dn ) throws DralevikException;


  /**
   * <p>Create a shallow copy of this <code>Activator</code>.</p>
   * @return the new <code>Object</code>.
   * @throws java.lang.CloneNotSupportedException
   */
  @Override
  public Object clone()
  throws CloneNotSupportedException
  {
    // The copy shares the dnAnnotations map and subject with the original, so interrogating one
    // changes what the other sees.
    return super.clone();
  }

}
