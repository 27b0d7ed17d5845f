/*
 * Registers BinaryRange for the XML element binary-range, with earliestTime, latestTime and
 * description attributes and a members element.
 */
package org.dralevik.miles;

public class BinaryRangeXMLInfo extends org.dralevik.monk.XMLInfo
{
    public BinaryRangeXMLInfo() throws org.dralevik.monk.XMLInfoException
    {
	setElementName("binary-range");
	setObjectClass(org.dralevik.miles.BinaryRange.class);
	addAttribute("earliestTime");
	addAttribute("latestTime");
	addAttribute("description");
	addElement("members");
    }
}
