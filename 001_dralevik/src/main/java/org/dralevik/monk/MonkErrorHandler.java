/*
 * Receives SAX parser callbacks and turns each into a WARNING log message naming the exception
 * class, its message, and the line and column.
 */
package org.dralevik.monk;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MonkErrorHandler implements ErrorHandler {

  private static final Logger log = Logger.getLogger("org.dralevik.monk");

  public MonkErrorHandler() {
  }

  /**
   * Recoverable errors are only logged, never rethrown, so this handler by itself never aborts a
   * parse.
   */
  public void error(SAXParseException exception) 
  throws SAXException {
    // SAXParseException reports -1 when the position is unknown, and that value then appears in
    // the message as is.
    int lineNumber = exception.getLineNumber();
    int colNumber = exception.getColumnNumber();
      String info = "Encountered an error " + exception.getClass().getName() + ":  " +
       exception.getMessage() + ": line " + lineNumber +
       ": column " + colNumber;
      log.log(Level.WARNING,info);
  }

  /**
   * A fatal error is logged at the same WARNING level as the other callbacks, and the method
   * returns normally instead of throwing.
   */
  public void fatalError(SAXParseException exception) 
  throws SAXException {
    int lineNumber = exception.getLineNumber();
    int colNumber = exception.getColumnNumber();
      String info = "Encountered a fatal error " + exception.getClass().getName() + ":  " +
       exception.getMessage() + ": line " + lineNumber +
       ": column " + colNumber;
      log.log(Level.WARNING,info);
  }

  public void warning(SAXParseException exception)
  throws SAXException {
    int lineNumber = exception.getLineNumber();
    int colNumber = exception.getColumnNumber();
      String info = "Encountered a warning " + exception.getClass().getName() + ":  " +
       exception.getMessage() + ": line " + lineNumber + 
     ": column " + colNumber;
      log.log(Level.WARNING,info);
  }
}
