package org.dralevik.monk;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/* ------------------------------------------------------ 
   Blueprints.java
    
    purpose: represent a class created from an XML stream

 */

public class Blueprints implements Map {

  private Map impl = new HashMap();

  /** we provide a factory to factories for default use
      but this can be overriden after loading */
  private static Monk bootstrapFactory = null;

  protected static final Logger log =
    Logger.getLogger("org.dralevik.monk");

  static {

    try {

      // Created once when the class loads; every buildBlueprints call parses its input with this
      // Monk unless setBootstrapFactory replaces it.
      bootstrapFactory = Monk.createMonk();

    }
    catch (MonkException ofe) {

      String ow = "Unable to create bootstrap Monk";
      log.log(Level.SEVERE,ow,ofe);
      // An Error here makes any later use of this class fail with NoClassDefFoundError, since a
      // failed static initializer is never retried.
      throw new Error (ow,ofe);  // this is really bad

    }

  } // end of static initializer

  public static Monk getBootstrapFactory() {return bootstrapFactory;};
  public static void setBootstrapFactory(Monk aBootstrapFactory)
  { bootstrapFactory=aBootstrapFactory; }

  // this must be accessible to Java binary builder classes
  // that create us, so the builders can set us attribute
  // by attribute
  protected Map getImpl() { 

    // Recreates the map if a subclass or builder has set it to null, so the Map methods never see
    // a null backing map.
    if (impl==null) impl = new HashMap();
    return impl;
  }
  protected void setImpl(java.util.Map inImpl) { impl=inImpl; }

  /**
     The driver method to build an instance of blueprints
     from an input stream of class metadata wrapped in an
     XML <blueprints> element.
   */
  public static Blueprints buildBlueprints(InputStream blueprintsFile)
    throws MonkException {
    Blueprints blueprints = new Blueprints();

    Collection blueprintsCollection =
      (Collection) bootstrapFactory.create(blueprintsFile);

    // A null or empty result is an error, so the returned Blueprints always holds at least one
    // entry.
    if (null == blueprintsCollection || 0 == blueprintsCollection.size()) {

      String err = ":no blueprints available";
      log.log(Level.SEVERE,err);
      throw new MonkException (err);

    }

    Iterator blueprintIter = blueprintsCollection.iterator();

    while (blueprintIter.hasNext()) {
      ClassMetaData blueprint = (ClassMetaData) blueprintIter.next();

      // --- get the key for this entry
      String xmlName = blueprint.getXmlName();

      Builder b = blueprint.getBuilder();
      Class[] argClasses = b.getFormalArgumentClasses();

      // --- resolve class or factory instance
      Object targetObj = null;

      // Constructor builders only need their class resolved; deferred builders are stored
      // unresolved and resolved later from the context stack.
      if (b.isCtor()) {

	if (!b.getIsDeferred()) {

	  try {
	    
	    Class targetClass = Class.forName(b.getTargetName());
	    b.setTarget(targetClass);

	  } catch (java.lang.ClassNotFoundException CNFE) {

	    String err = ":Unable to find class mentioned in blueprints:" +
	      b.getTargetName() + ":" + CNFE;
	    log.log(Level.SEVERE, err);
	    throw new MonkException(err,CNFE);

	  }

	}
      }
      else {
      
        Class factoryClass = null;
      
        if (!b.getIsDeferred()) {

          try {
        
            factoryClass = Class.forName(b.getTargetName());
        
	    int factoryClassModifiers = factoryClass.getModifiers();
	    // An abstract class cannot be instantiated, so the Class object itself becomes the target
	    // and its factory method must be static.
	    if (Modifier.isAbstract(factoryClassModifiers)) {
	      log.info(b.getTargetName() +
		       " is abstract, therefore its method must be static");
	      b.setAbstractFactoryClass(true);
	      b.setStaticMethod(true);
	      targetObj = factoryClass;
	    }
	    else {
	      
	      // instantiated factory class, NOT the abstract factory
	      targetObj = factoryClass.newInstance();
	      
	    }
          } catch (IllegalAccessException ex1) {
        
            String err = ":ERROR:IllegalAccessException when trying to instantiate a " +
              b.getTargetName() + ":" + ex1;
            log.log(Level.SEVERE, err);
            throw new MonkException(err,ex1);
        
          } catch (InstantiationException ex1) {
        
            String err = ":ERROR:InstantiationException when trying to instantiate a " +
              b.getTargetName() + ":" + ex1;
            log.log(Level.SEVERE,err);
            throw new MonkException(err,ex1);
        
          } catch (ClassNotFoundException ex) {
        
             String err =  ":ERROR:unable to find factory class " + b.getTargetName() + ":" + ex;
             log.log(Level.SEVERE, err);
             throw new MonkException(err,ex);
        
  	  }
  
          b.setTarget(targetObj);
  
          /** get access to the constructor if we are creating instances like =this ;
              get access to the factory method if we are creating factories like =that */
          try {

	    if (b.getAbstractFactoryClass()) {                                               // must be a static method
	      // Looked up on the class itself so static methods declared there are found; getClass()
	      // would give java.lang.Class.
	      Method ctor = ((Class) targetObj).getMethod(b.getFactoryMethodName(), argClasses);  // on our factoryClass 
	      b.setFactoryMethod(ctor);
	      b.setStaticMethod(true);
	    } else {                                            // not an abstract class
	      Method ctor = targetObj.getClass().getMethod(b.getFactoryMethodName(), argClasses);
	      b.setFactoryMethod(ctor);
	      // A static method found on a concrete factory is flagged so callers can invoke it
	      // without the instance.
	      if (Modifier.isStatic(ctor.getModifiers())) {
	        b.setStaticMethod(true);
	      }
	    } // if (abstract) {} else {}
          }  // end of lookup method code
          catch (SecurityException ex2) {

             String err = ":unable to find method named " + b.getFactoryMethodName() +
               " in class " + targetObj.getClass() + ":" + ex2;
             log.log(Level.SEVERE, err);
  	   log.log(Level.SEVERE, ex2.toString());
             throw new MonkException(err);

          }              
          catch (NoSuchMethodException ex2) {

             String err = ":unable to find method named " + b.getFactoryMethodName() +
               " in class " + targetObj.getClass() + ":" + ex2;
             log.log(Level.SEVERE, err);
	     log.log(Level.SEVERE, ex2.toString());
             throw new MonkException(err);
          }

        } // end of !deferred

      } // if not a ctor
      // save the completed cmd
      log.log(Level.FINE, "blueprint entry: " + " " + xmlName + "==>" + blueprint.getSubjectName());
      // A later entry with the same xmlName replaces the earlier one.
      blueprints.put(xmlName,blueprint);
    }

    return blueprints;
 
  }    

  public static Blueprints buildBlueprints(String fileName)
    throws MonkException {

    FileInputStream fis = null;
    try {

      fis = new FileInputStream(fileName);

      Blueprints answer = buildBlueprints(fis);
      return answer;

    }
    catch (FileNotFoundException ex) {

      String err = "unable to open blueprints file named '" + fileName + "'";
      log.log(Level.SEVERE, err, ex);
      throw new MonkException(err, ex);

    }
    finally {
      if (fis != null) {
        try {
          // Close failures are ignored so they never hide the result or the exception from the
          // parse.
          fis.close();
        }
        catch (Throwable t) {
          // do nothing.
        }
      } // end of if (!= null)
    } // end of finally block

  } // end of buildBlueprints()

  public static Blueprints buildBlueprints(Class forClass, String fileName)
    throws MonkException {

    InputStream stream = null;

    // getResourceAsStream returns null for a missing resource; a relative name is looked up next
    // to forClass's package.
    stream = forClass.getResourceAsStream(fileName);

    try {
      return buildBlueprints(stream);
    }
    finally {
      if (stream != null) {
        try { stream.close(); } catch (Throwable t) { /* as in buildBlueprints(String) */ }
      }
    }

  } // buildBlueprints (forClass, fileName)


  // Map implementation
  public int size() { return getImpl().size(); }
  public boolean isEmpty() { return getImpl().isEmpty(); }
  public boolean containsKey(Object key) { return getImpl().containsKey(key); }
  public boolean containsValue(Object value) {

    return getImpl().containsValue(value); 
  }

  public Object get(Object key) { return getImpl().get(key); }
  public Object put(Object key, Object value) {

    return getImpl().put(key,value); 
  }

  public Object remove(Object key) { return getImpl().remove(key); }

  public void putAll(Map map) {

    getImpl().putAll(map); 
  }

  public void clear() { getImpl().clear(); }

  public Set keySet() { return getImpl().keySet(); }
  public Collection values() { return getImpl().values(); }
  public Set entrySet() { return getImpl().entrySet(); }

  /**
   * Equality and hashCode follow the backing map, so a Blueprints equals any Map with the same
   * entries.
   */
  public boolean equals(Object other) {

    return getImpl().equals(other); 
  }

  public int hashCode() { return getImpl().hashCode(); }
}
