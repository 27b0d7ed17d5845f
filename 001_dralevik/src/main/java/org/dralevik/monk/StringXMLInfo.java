package org.dralevik.monk;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * Writes a String as the element Monk reads one from: java-lang-string, its text in the value
 * attribute.
 */
public class StringXMLInfo extends XMLInfo {

   public StringXMLInfo() throws XMLInfoException {
      super();
      setObjectClass(String.class);
      setElementName("java-lang-string");
      try {
	// String has no value getter, so toString serves as the getter.
	Method getter = getObjectClass().getMethod("toString",(Class[])null);
	// The null setter makes value read-only on this description.
	addAttribute(new PropertyDescriptor("value",getter,null));
      }
      catch (NoSuchMethodException | IntrospectionException ex) {
	throw new XMLInfoException("Unable to describe String's value",ex);
      }
   }
}
