/*
 * Hands any non-null input to XMLFactory.createXML and returns its result unchanged. Null input
 * returns null, and an XMLInfoException is logged and rethrown as a TransformerException naming
 * the input's class.
 */
package org.dralevik.backbeat.transformer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.monk.XMLFactory;
import org.dralevik.monk.XMLInfoException;

public class MapToXMLTransformer implements Transformer {
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

    public Object transform(Object original) throws TransformerException {
        if (original == null) {
            return null;
        }

        try {
            // No type check happens here before createXML.
            return XMLFactory.createXML(original);
        } catch (XMLInfoException ex) {
            String err =
                    "XMLInfoException when processing object of type "
                            + original.getClass().getName();
            log.log(Level.SEVERE, err, ex);

            throw new TransformerException(err, ex);
        }
    }

}
