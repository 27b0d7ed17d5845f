package org.dralevik.backbeat.transformer;

/**
 * transformer that just passes through whatever gets sent to it -- essentially
 * does no processing
 */
public class NullTransformer implements Transformer {

    /**
     * @see org.dralevik.backbeat.transformer.Transformer#transform(java.lang.Object)
     */
    public Object transform(Object original) throws TransformerException {
        // Returns the input unchanged, including null.
        return original;
    }

}
