package org.dralevik.ellington;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.DralevikException;

/**
 * <p>
 * A <code>JNDIArranger</code> instance attempts to find/initialize
 * properties within the <code>java:comp/env/</code> JNDI context.
 * </p>
 */
public class JNDIArranger
    extends Arranger
{
  /**
   * <p/>
   * Create a <code>JNDIArranger</code>.
   * </p>
   * <p/>
   * <p/>
   * Default constructor is all we have.
   * </p>
   */
  public JNDIArranger()
  {
  }

  /**
   * <p/>
   * Ask me for the value of any resolvable entity within a JNDI Context.
   * </p>
   *
   * @param propertyNames the entity names of interest.
   * @return a java.util.Map hash map that maps the requested property names to their values.
   * @throws DralevikException
   */
  @Override
  public Map<String,Object> arrange( String[] propertyNames ) throws DralevikException
  {
    InitialContext ic = null;

    // A missing context is fatal for the whole batch, unlike a failed lookup of a single name
    // below.
    try
    {
      ic = new InitialContext();
    }
    catch( NamingException ne )
    {
      String err = "Unable to obtain a JNDI InitialContext.  This class only works within the JVM of a J2EE app server.";
      log.log( Level.SEVERE, err, ne );
      throw new DralevikException( err, ne );
    }

    Map<String,Object> answers = new HashMap<String,Object>();

    for( String rawPropertyName : propertyNames )
    {
      // Names are looked up under the component environment prefix, but the map is keyed by the
      // raw name the caller passed.
      String propertyName = "java:comp/env/" + rawPropertyName;
      Object value = null;

      try
      {
        value = ic.lookup( propertyName );
      }
      catch( NamingException ne )
      {
        // An unresolvable name is not an error; it still appears in the result with a null value,
        // so every requested name is a key.
        value = null;
      }

      answers.put( rawPropertyName, value );
    }

    try
    {
      ic.close();
    }
    catch( NamingException ne )
    {
      // every answer is read already
    }

    return answers;
  }
}
