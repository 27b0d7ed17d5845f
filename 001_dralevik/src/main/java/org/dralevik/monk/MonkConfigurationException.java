/*
 * A MonkException subtype for configuration failures; each constructor passes message and cause
 * straight up, adding no state.
 */
package org.dralevik.monk;

public class MonkConfigurationException extends MonkException {

  public MonkConfigurationException (String pMessage) {

    super(pMessage);

  }

  public MonkConfigurationException (String pMessage,Exception pPreviousException) {

    super(pMessage,pPreviousException);

  }

  public MonkConfigurationException () {}

} // end of MonkConfigurationException
