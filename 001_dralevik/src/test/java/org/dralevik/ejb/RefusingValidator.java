package org.dralevik.ejb;

import org.dralevik.backbeat.validation.ValidationException;
import org.dralevik.backbeat.validation.Validator;

/** A deployer's validator: refuses responses that name the "refused" item. */
public class RefusingValidator implements Validator
{
    public Object validate(Object input) throws ValidationException
    {
        // String.valueOf turns a null input into "null", so null passes through rather than
        // throwing.
        if (String.valueOf(input).contains("refused")) throw new ValidationException("refused: " + input);
        return input;
    }
}
