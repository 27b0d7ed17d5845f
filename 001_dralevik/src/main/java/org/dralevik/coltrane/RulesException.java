/*
 * Passes an optional message and cause on to DralevikException; RulesManager throws it for null
 * arguments.
 */
package org.dralevik.coltrane;

import org.dralevik.DralevikException;

public class RulesException extends DralevikException
{
  public RulesException() {}
  public RulesException( String inMsg )
  {
    super( inMsg );
  }
  public RulesException( String inMsg, Throwable cause )
  {
    super( inMsg, cause );
  }
}
