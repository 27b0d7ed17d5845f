/*
 * Registers Counter for the XML element count, with groupBy and description attributes and a
 * groups element.
 */
package org.dralevik.miles;

public class CounterXMLInfo extends org.dralevik.monk.XMLInfo
{
    public CounterXMLInfo() throws org.dralevik.monk.XMLInfoException
    {
	setElementName("count");
	setObjectClass(org.dralevik.miles.Counter.class);
	addAttribute("groupBy");
	addAttribute("description");
	setTreatAsCollection(false);
	addElement("groups");
    }
}
