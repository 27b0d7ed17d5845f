/*
 * Signals that data failed validation; each constructor passes its message and cause, when given,
 * straight to the matching superclass constructor.
 */
package org.dralevik.backbeat.validation;

import org.dralevik.backbeat.BackBeatException;

/**
 * Thrown when data fails validation.
 * 
 */
@SuppressWarnings("serial")
public class ValidationException extends BackBeatException {
    static final long serialVersionUID = 200501001L;

    public ValidationException(String inMsg, Throwable inOriginal) {
        super(inMsg, inOriginal);
    }

    public ValidationException() {
        super();
    }

    public ValidationException(String inMsg) {
        super(inMsg);
    }
}
