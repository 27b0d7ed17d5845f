package example;

import org.dralevik.backbeat.validation.ValidationException;
import org.dralevik.backbeat.validation.Validator;

/** The deployer's validator: a response must be an order line. */
public class OrderLineValidator implements Validator
{
    public Object validate(Object input) throws ValidationException
    {
        // Any input whose text contains "<order-line" passes unchanged; null becomes "null" and
        // fails.
        if (!String.valueOf(input).contains("<order-line")) throw new ValidationException("not an order line: " + input);
        return input;
    }
}
