/*
 * Describes how a Long maps to an XML element named long-value. The object class is set first so
 * that Long's no-argument toString can be looked up on it. That method is then wrapped as a
 * property called value and registered as the element's attribute.
 */
package org.dralevik.monk;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class LongXMLInfo extends XMLInfo {

   public LongXMLInfo() throws XMLInfoException {
      super();
      setObjectClass(Long.class);

      // <long-value>...</long-value>
      setElementName("long-value");

      // << value />
      // for the attribute

      // create a kludgy PropertyDescriptor
      Method getter = null;
      try {

	getter = getObjectClass().getMethod("toString",(Class[])null);

      }
      catch (SecurityException ex) {

	throw new XMLInfoException (
	  "SecurityException when getting toString from Long",ex
	);

      }
      catch (NoSuchMethodException ex) {

	throw new XMLInfoException (
	  "NoSuchMethodException when getting toString from Long",ex
	);

      }

      try {

	// Passing null as the write method makes this a read-only property whose getter is toString.
	PropertyDescriptor kludge = new PropertyDescriptor("value",getter,null);
	addAttribute(kludge);

      }
      catch (IntrospectionException ex1) {

	throw new XMLInfoException (
	  "IntrospectionException when trying to create a 'toString' Property Descriptor",ex1
	);

      }

   }


}
