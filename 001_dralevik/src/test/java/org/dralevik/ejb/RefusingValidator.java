package org.dralevik.ejb;

import org.dralevik.backbeat.validation.ValidationException;
import org.dralevik.backbeat.validation.Validator;

/** A deployer's validator: refuses responses that name the "refused" item, and counts them. */
public class RefusingValidator implements Validator
{
    public static final java.util.concurrent.atomic.AtomicInteger refusals = new java.util.concurrent.atomic.AtomicInteger();

    public Object validate(Object input) throws ValidationException
    {
        if (String.valueOf(input).contains("refused")) {
            refusals.incrementAndGet();
            throw new ValidationException("refused: " + input);
        }
        return input;
    }
}
