package org.dralevik.monk;

import java.util.Map;

public class HashMap$EntryXMLInfo extends XMLInfo {

   public HashMap$EntryXMLInfo() throws XMLInfoException {
      super();

      /*
	"<map-entry>
	<key>
	[key]
	</key>
	<value>
	[value]
	</value>
	</map-entry>"
      
      */

      // <map-entry>...</map-entry>

      setElementName("map-entry");
      // Elements map to the Map.Entry interface, so the object class is not one that can be
      // instantiated.
      setObjectClass(Map.Entry.class);

      // << key />
      // << value />
      addElement("key");
      addElement("value");

    } // end of constructor
   } // end of class HashMap$EntryXMLInfo
