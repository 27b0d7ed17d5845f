/*
 * Maps a unary-range XML element onto UnaryRange, with floor and description attributes and a
 * nested members element.
 */
package org.dralevik.miles;

import org.dralevik.monk.XMLInfo;
import org.dralevik.monk.XMLInfoException;

public class UnaryRangeXMLInfo extends XMLInfo
{
  public UnaryRangeXMLInfo()
  throws XMLInfoException
  {
    setElementName("unary-range");
    setObjectClass(org.dralevik.miles.UnaryRange.class);
    addAttribute("floor");
    addAttribute("description");

    addElement("members");
  }
}
