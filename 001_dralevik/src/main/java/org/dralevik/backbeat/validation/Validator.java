package org.dralevik.backbeat.validation;

/**
 * Classes implementing this interface check data for validity.
 * 
 */
public interface Validator {
    /**
     * Returns the checked value, which callers use in place of the input; failure is signalled
     * only by ValidationException.
     */
    public Object validate(Object input) throws ValidationException;
}
