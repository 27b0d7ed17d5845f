package org.dralevik.monk;

/**
 * The entries of a HashMap are HashMap$Node objects on current JVMs (HashMap$Entry before):
 * they are written as map-entry elements too.
 */
public class HashMap$NodeXMLInfo extends HashMap$EntryXMLInfo {

   /**
    * Adds nothing: a Node is written exactly as a HashMap$Entry.
    */
   public HashMap$NodeXMLInfo() throws XMLInfoException {
      super();
   }
}
