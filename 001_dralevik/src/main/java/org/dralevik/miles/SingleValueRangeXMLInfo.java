package org.dralevik.miles;

/**
 * Maps SingleValueRange to the "single-value-range" element, with its exact value and
 * description as attributes and members as a child element.
 */
public class SingleValueRangeXMLInfo extends org.dralevik.monk.XMLInfo
{
    public SingleValueRangeXMLInfo() throws org.dralevik.monk.XMLInfoException
    {
	// Documents are matched by this element name; renaming it leaves earlier single-value-range
	// elements unread.
	setElementName("single-value-range");
	setObjectClass(org.dralevik.miles.SingleValueRange.class);
	addAttribute("exactValue");
	addAttribute("description");
	addElement("members");
    }
}
