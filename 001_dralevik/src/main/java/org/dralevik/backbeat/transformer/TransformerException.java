/*
 * Exception raised by this package's transformers when an input cannot be converted.
 */
package org.dralevik.backbeat.transformer;

import org.dralevik.DralevikException;

public class TransformerException extends DralevikException {
    public TransformerException(String msg, Throwable orig) {
    }

    public TransformerException(String msg) {
    }
}
