package org.dralevik.chambers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.DralevikException;
import org.dralevik.ellington.Arranger;
import org.dralevik.ellington.JNDIArranger;

/**
 * The ObjectUnwrapperRetriever is an EntityRetriever which extracts an object
 * out of the wrapper object it is bound to, by invoking a configured
 * no-argument method on the wrapper.  Configure the ObjectUnwrapperRetriever
 * with the name of the class of the wrapper objects which you expect to be
 * passed in, the name of the method which extracts the wrapped object, and
 * the name of that method's return type.
 *
 */
public class ObjectUnwrapperRetriever implements EntityRetriever
{
  /**
   * The log we'll use for this class and all of its subclasses.
   * 
   */
  private static final Logger                         log                    = Logger.getLogger("org.dralevik.backbeat");

  /**
   * The class we expect to find.  Note that this class must be
   * available on the classpath at runtime.
   * 
   */
  private Class                                       targetClass            = null;

  /**
   * The method which we will use to extract the wrapped object out of
   * the wrapper.  Note that this method must be publicly available.
   * 
   */
  private Method                                      extractor              = null;

  /**
   * Creates a new ObjectUnwrapperRetriever, pulling in its configuration info from
   * the following properties:<ul>
   * 
   * <li><strong>our-target-class-name</strong>:  The fully qualified name of the 
   * wrapper class which is expected to be passed in.</li>
   * 
   * <li><strong>our-extraction-method-name</strong>:  The name of the method which
   * we will use to extract the correct type out of the wrapper.  Note that this
   * method is expected to take no arguments (e.g. <em>getId()</em>).</li>
   * 
   * <li><strong>our-extraction-method-return-class-name</strong>:  The name of the
   * return type of the extraction method.  This class must be loadable using
   * Class.forName().</li></ul>
   * 
   */
  public ObjectUnwrapperRetriever ()
    {
      // The order here is also the lookup key order used below: index 0 is the wrapper class, 1
      // the method name, 2 the return type name.
      String                         propNames[] =
        {
          "our-target-class-name",
          "our-extraction-method-name",
          "our-extraction-method-return-class-name"
        };
      // Configuration comes from JNDI; any DralevikException from it makes construction fail with
      // IllegalStateException, so a half-built retriever is never returned.
      Arranger                      arranger                = new JNDIArranger();
      Map<String, Object>           properties              = null;
      String                        targetClassName         = null;

      try
        {
          properties = arranger.arrange(propNames);
        }
      catch (DralevikException ex)
        {
          String                     err = ex.getClass().getName()
                                        + " when trying to configure a "
                                        + getClass().getName();
          
          log.log(Level.SEVERE, err, ex);
          throw new IllegalStateException(err, ex);
        }

      try
        {
          // A missing class name is rejected before Class.forName, which would otherwise be handed
          // null.
          targetClassName = (String)properties.get(propNames[0]);

          if (targetClassName == null)
            {
              String             err = "Unable to find a property named \""
                                        + propNames[0]
                                        + "\"";
              
              log.log(Level.SEVERE, err);
              throw new IllegalStateException(err);
            }
          
          // The wrapper class must load at construction time; retrieve() relies on targetClass
          // being non-null.
          targetClass = Class.forName(targetClassName);
        }
      catch (ClassNotFoundException cnfe)
        {
          String                     err = "Unable to find a class named \""
                                         + targetClassName
                                         + "\" in your Classpath.";
            
          log.log(Level.SEVERE, err, cnfe);
          throw new IllegalStateException(err, cnfe);         
        }
      
      // The return type is only loaded to check it exists on the classpath and to word the error
      // message; it is never compared with the extractor's actual return type.
      String returnTypeName = (String)properties.get(propNames[2]);

      if (returnTypeName == null)
        {
          String                     err = "unable to find a property "
                                         + "named \""
                                         + propNames[2]
                                         + "\"";

          log.log(Level.SEVERE, err);
          throw new IllegalStateException(err);
        }

      try
        {
          // Failing to load the return type aborts construction even though the extractor lookup
          // below does not use it.
          Class.forName(returnTypeName);
        }
      catch (ClassNotFoundException cnfe)
        {
          String                err = "Unable to find a class named \""
                                      + returnTypeName
                                      + " in your classpath.";
                
          log.log(Level.SEVERE, err, cnfe);
          throw new IllegalStateException(err, cnfe);         
        }

      String                    extractorMethodName = null;

      try
        {
          // This name is not checked for null the way the other two properties are.
          extractorMethodName = (String)properties.get(propNames[1]);
          // A null parameter-type array asks for the no-argument overload; getMethod only finds
          // public methods, including inherited ones.
          extractor = targetClass.getMethod(extractorMethodName, (Class[])null);
        }
      catch (NoSuchMethodException nsme)
        {
          String                err = "Unable to find a method with signature "
                                      + "\""
                                      + targetClass.getName()
                                      + "."
                                      + extractorMethodName
                                      + "():"
                                      + returnTypeName
                                      + "\"";
          
          log.log(Level.SEVERE, err, nsme);
          throw new IllegalStateException(err, nsme);       }
    }

  /* (non-Javadoc)
   * @see org.dralevik.chambers.EntityRetriever#retrieve(java.lang.Object)
   */
  public Object retrieve (Object inRawData)
    throws RetrieverException
    {
      // A null input is logged and yields null rather than an exception, so callers must handle a
      // null result.
      if (null == inRawData)
        {
          String                    err = "Unable to extract anything from a "
                                        + "null object";
          
          log.log(Level.WARNING, err);
          return null;
        }

      Class                         inClass = inRawData.getClass();

      // This is an exact class match: subclasses of the wrapper class are rejected even though the
      // extractor would work on them.
      if (!inClass.equals(targetClass))
        {
          String                    err = "Expected an instance of \""
                                        + targetClass.getName()
                                        + "\", found an instance of \""
                                        + inClass.getName()
                                        + "\"";
          
          log.log(Level.WARNING, err);
          throw new RetrieverException(err);
        }

      try
        {
          // A null argument array invokes the method with no arguments, matching the no-argument
          // lookup in the constructor.
          Object                    extracted
                                       = extractor.invoke(inRawData,
                                                          (Object[])null);
          return extracted;
        }
      catch (InvocationTargetException ex)
        {
          // The wrapped method's own exception is unwrapped so the log and the RetrieverException
          // carry the real cause rather than the reflection wrapper.
          Throwable                 cause = ex.getCause();
          String                    err = cause.getClass().getName()
                                        + " when invoking "
                                        + targetClass.getName()
                                        + "."
                                        + extractor.getName()
                                        + "()";

          log.log(Level.SEVERE, err, cause);
          throw new RetrieverException(err, cause);
        }
      catch (IllegalArgumentException cause)
        {
          String                    err = cause.getClass().getName()
                                        + " when invoking "
                                        + targetClass.getName()
                                        + "."
                                        + extractor.getName()
                                        + "()";

          log.log(Level.SEVERE, err, cause);
          throw new RetrieverException(err, cause);
        }
      catch (IllegalAccessException cause)
        {
          String                    err = cause.getClass().getName()
                                        + " when invoking "
                                        + targetClass.getName()
                                        + "."
                                        + extractor.getName()
                                        + "()";

          log.log(Level.SEVERE, err, cause);
          throw new RetrieverException(err, cause);
        }
    }
}
