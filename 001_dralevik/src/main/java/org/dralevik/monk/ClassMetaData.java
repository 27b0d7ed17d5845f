package org.dralevik.monk;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/* ------------------------------------------------------ 
   ClassMetaData.java

    purpose: represent a class created from an XML stream

 */

public class ClassMetaData implements Serializable {

  // --- member data
  private static final Logger log =
    Logger.getLogger("org.dralevik.monk");

  private String subjectName = null;
  private String xmlName;

  private String exceptionDestinationName = null;

  /** Class of the bean-like object to be created */
  private java.lang.Class subjectClass;

  private Builder builder;

  private Collection constructorArgNames = new ArrayList();

  private Collection attributes = new ArrayList();

  public ClassMetaData () {}
  
  public String getXmlName () { return xmlName; }
  public void setXmlName (String aXmlName) { xmlName = aXmlName; }
  
  public java.lang.Class getSubjectClass () {

    // The lookup is retried on every call while the class stays unresolved, and each retry logs a
    // warning.
    if (null==subjectClass) {

      String warn = "I told you that I would try later, and I will now do so";
      log.warning(warn);

      // --- nothing to look up without a subject name
      if (null == getSubjectName()) return null;
  
      try {
  
        // Uses the same class loading as setSubjectName so a class that appears later can still be
        // found.
        setSubjectClass(Class.forName(getSubjectName()));

      } catch (ClassNotFoundException ex) {

        String err = "Still unable to do forName() on '" + getSubjectName() + "'";
        log.log(Level.SEVERE,err,ex);

        return null;

      }   

    }

    return subjectClass;

  }

  public void setSubjectClass (java.lang.Class aSubjectClass) {  subjectClass = aSubjectClass; }
  
  public Builder getBuilder () { return builder; }
  public void setBuilder (Builder aBuilder) { builder = aBuilder; }

  public Collection getAttributes () { return attributes; }
  public void setAttributes (Collection aAttributes) { attributes = aAttributes; }

  /**
   * Fetch a list of the constructor argument names for the subject class.
   * <p>
   * This utility method assumes that the Builder and Arguments are configued
   * as Java constructor arguments.
   * <p>
   * An alternate, more general approach is to search the ArrayList of Argument
   * instances and construct a list of their java names.
   * 
   * @return An ordered collection of constructor argument names.
   */
  public Collection getConstructorArgNames() {

    // Returns the builder's formal arguments, not the constructorArgNames field; throws
    // NullPointerException if no builder is set.
    return builder.getFormalArguments();

  }
 
  public Method getFactoryMethod() {

    return getBuilder().getFactoryMethod();

  }

  public Object getFactoryMethodTarget() {

    return getBuilder().getTarget();

  }

  public void setSubjectName(String inName) {

    subjectName = inName;
    try {

      // A missing class is only logged so blueprints can be read before the class is available;
      // getSubjectClass tries again.
      setSubjectClass(Class.forName(inName));

    } catch (java.lang.ClassNotFoundException CNFE) {

      String fatal = "ClassNotFoundException when performing Class.forName() on '" +
        inName + "'.  Will try again later.";
      log.log(Level.SEVERE,fatal,CNFE);

    }

  } // end of setSubjectName()

  public String getSubjectName() {

    return subjectName;

  } // end of getSubjectName()

  public void setConstructorArgNames(Collection aConstructorArgNames) {
    constructorArgNames = aConstructorArgNames; }

  public String getExceptionDestinationName() {
    return exceptionDestinationName; }

  public void setExceptionDestinationName(String inValue) {
    exceptionDestinationName = inValue; }



  /** two ClassMetaData are equal when they address the same
      subject class (or when neither subject class can be resolved) */
  public boolean equals (Object inOther) {

    if (inOther instanceof ClassMetaData) {

      ClassMetaData that = (ClassMetaData) inOther;
      Class thisClass = this.getSubjectClass();
      Class thatClass = that.getSubjectClass();

      // --- could be another metaData with a broken class
      if (thisClass == null && thatClass == null) return true;  // we could both be broken and messed up
      // --- following two by themselves are enough if
      // --- each blue-print instance addresses just one
      // --- Java class
      if (thisClass == null && thatClass != null) return false;
      if (thisClass != null && thatClass == null) return false;
      return thisClass.equals(thatClass);

    }

    return false;

  } // end of equals()

  /**
      the hashCode of a ClassMetaData is the hashCode of
      its Class, as suggested by 'equals()' */
  public int hashCode () {

    Class thisClass = this.getSubjectClass();
    // Zero for unresolved classes keeps hashCode consistent with equals.
    if (thisClass == null) return 0;
    return thisClass.hashCode();

  } // end of hashCode()

  /**
      fetch a specified attribute by name
   */
  public Attribute getAttribute (String inAttributeName) {

    if (inAttributeName == null) return null;

    // fetch the current attribute collection
    Collection attrs = getAttributes();

    if (null==attrs || 0==attrs.size()) return null;

    Iterator attrIter = attrs.iterator();

    while (attrIter.hasNext()) {

      Attribute currAttr = (Attribute) attrIter.next();
      String currAttrName = currAttr.getXmlName();

      // Returns the first match in iteration order; entries without an XML name are skipped.
      if (currAttrName != null && currAttrName.equals(inAttributeName)) return currAttr;

    } // end of while()

    return null;

  } // end of getAttribute()


} // end of ClassMetaData
