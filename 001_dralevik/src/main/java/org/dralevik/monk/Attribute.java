package org.dralevik.monk;

import java.util.logging.Level;
import java.util.logging.Logger;

/*  ------------------------------------------------------ 
    Attribute.java
    
    purpose: represent a Attribute to a Class or
    a formal argument to an XML-driven instance factory

 */

public class Attribute {
  // --- static members of the class
  private static final Logger log = Logger.getLogger("org.dralevik.monk");

  public Attribute () {}

  // --- member data

  private String xmlName = null;

  public String getXmlName () { return xmlName; }
  public void setXmlName (String aXmlName) { xmlName = aXmlName; }

  private String javaName = null;

  public String getJavaName () { return javaName; }
  public void setJavaName (String aJavaName) {
    javaName = aJavaName; }

  private String javaClassName = null;

  public String getJavaClassName () { return javaClassName; }
  public void setJavaClassName (String aJavaClassName) {
    javaClassName = aJavaClassName; 

    // --- update our java class
    try {

      // Loads the class right away, so a bad name fails at configuration time instead of at first
      // use; the class is loaded with this class's loader.
      Class it = Class.forName(javaClassName);
      setJavaClass(it);

    }
    catch (java.lang.ClassNotFoundException CNFE) {

      String err = "Class '"+aJavaClassName+"' not found";
      log.log(Level.SEVERE, err);
      // The name has already been stored before this throw, so after a failure javaName stays set
      // while javaClass keeps its old value.
      throw new IllegalStateException(err);

    }

  }

  private String setterName = null;
  public String getSetterName () { return setterName; }
  public void setSetterName (String aSetterName) {

    setterName = aSetterName; }

  // --- if the data is not a bean, there can be an associated literal
  private String literal = "false";
  public String getLiteral () { return literal; }
  public void setLiteral (String aLiteral) { 

    // --- this is nutty; we have a string with the literal
    // --- stored in it, _and_ we map the string still
    // --- to the literal in 'literal'.  This is stupid.
    literal = aLiteral;
    // A literal always gets String as its Java class, whatever class was set before, so call this
    // after setJavaClassName if both are given.
    setJavaClass(literal.getClass());
  }

  private Class javaClass = null;
  public Class getJavaClass () { return javaClass; }
  public void setJavaClass (Class aJavaClass) { javaClass = aJavaClass; }

  /**
      This is a convenience method.
      It says that an attribute is a literal.
      That is the case when the literal is not null
      and that value, interpreted case-insensitively,
      equalsIgnoreCase "true"
   */
  public boolean isLiteral () {
    // Only "true" in any case counts; null, "yes" or "1" all give false.
    return (literal != null && literal.equalsIgnoreCase("true")); }

  /**
   * Defaults to FALSE; setMandatory accepts null, so callers that unbox the result must allow for
   * it.
   */
  private Boolean mandatory = new Boolean("false");

  public Boolean isMandatory () { return getMandatory(); }

  public Boolean getMandatory () { return mandatory; }

  public void setMandatory (Boolean v) { mandatory = v; }


}
