/*
 * Passes a message and optional cause up to DralevikException and adds optional context about the
 * failure: the attribute name, class name, node text and ClassMetaData involved, each null until
 * set.
 */
package org.dralevik.monk;

import org.dralevik.DralevikException;
import org.w3c.dom.Node;

/**
   base exception class for use in Monk
 */
public class MonkException extends DralevikException {

  public MonkException (String pMessage) {

    super(pMessage);

  }

  public MonkException (String pMessage, Throwable pPreviousException) {

    super(pMessage,pPreviousException);

  }

  public MonkException () {}

  private String errantAttributeName = null;
  public String getErrantAttributeName () { return errantAttributeName; }
  public void setErrantAttributeName (String aErrantAttributeName) {
    errantAttributeName = aErrantAttributeName; }

  private String errantClassName = null;
  public String getErrantClassName () { return errantClassName; }
  public void setErrantClassName (String aErrantClassName) { errantClassName = aErrantClassName; }

  private ClassMetaData classMetaData = null;
  public ClassMetaData getClassMetaData () { return classMetaData; }

  private String errantNode = null;
  public String getErrantNode () { return errantNode; }
  /**
   * Only the node's toString text is kept, not the node itself; a null node throws
   * NullPointerException here.
   */
  public void setErrantNode (Node inValue) { errantNode = inValue.toString(); }
  public void setErrantNode (String inValue) { errantNode = inValue; }

  public void setClassMetaData(ClassMetaData inValue) { classMetaData = inValue; }


} // end of MonkException
