/*
 * Signals failures while describing or writing objects as XML, carrying a message and optionally
 * the exception that caused it.
 */
package org.dralevik.monk;

import org.dralevik.DralevikException;

public class XMLInfoException extends DralevikException{

    public XMLInfoException(){ super(); }
    
    public XMLInfoException( String inMsg ){ super(inMsg); }
    
    public XMLInfoException( String inMsg, Exception inOriginal ){ 
        super(inMsg,inOriginal); 
    }
}
