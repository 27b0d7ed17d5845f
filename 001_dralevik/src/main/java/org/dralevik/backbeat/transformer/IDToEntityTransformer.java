/*
 * Turns a primary-key object into the entity it identifies. The constructor builds an
 * EntityBeanRetriever and reads the expected key class name from a JNDIArranger. It fails with
 * IllegalStateException if either step fails or the name is missing. transform then checks each
 * input's class against that name and hands matching keys to the retriever.
 */
package org.dralevik.backbeat.transformer;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.DralevikException;
import org.dralevik.chambers.EntityBeanRetriever;
import org.dralevik.chambers.RetrieverException;
import org.dralevik.ellington.Arranger;
import org.dralevik.ellington.JNDIArranger;

public class IDToEntityTransformer implements Transformer {
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");
    /**
     * Created once in the constructor and reused by every transform call.
     */
    private EntityBeanRetriever retriever = null;
    private Arranger arranger = new JNDIArranger();

    /**
     * Index 0 holds the key under which the arranger supplies the primary-key class name.
     */
    private static final String[] propertyNames = { "entity-retriever-pk-class-name" };
    private String pkClassName = null;

    public IDToEntityTransformer() {
        super();

        try {
            retriever = new EntityBeanRetriever();
        } catch (RetrieverException ex) {
            String err =
                    "RetrieverException when trying to create a new EntityBeanRetriever";
            log.log(Level.SEVERE, err, ex);

            throw new IllegalStateException(err, ex);
        }

        Map<String, Object> properties = null;

        try {
            properties = arranger.arrange(propertyNames);
        } catch (DralevikException ex) {
            String err = "Unable to read properties from JNDIArranger";
            log.log(Level.SEVERE, err);

            throw new IllegalStateException(err, ex);
        }

        // The value must be a String; any other type fails this cast with ClassCastException.
        pkClassName = (String) properties.get(propertyNames[0]);
        if (null == pkClassName) {
            String err = "Unable to find a value for property \""
                    + propertyNames[0] + "\"";
            log.log(Level.SEVERE, err);

            throw new IllegalStateException(err);
        }
    }

    public Object transform(Object inRawData) throws TransformerException {
        if (null == inRawData) {
            String warn = "Unable to transform raw objects, returning null.";
            log.log(Level.WARNING, warn);

            return null;
        }

        // The comparison is on the exact runtime class name, so a subclass is rejected: with
        // "java.lang.Long" configured, an Integer key of 5 throws rather than being looked up.
        if (!inRawData.getClass().getName().equals(pkClassName)) {
            String err = "Expected a \"" + pkClassName + "\", found a \""
                    + inRawData.getClass().getName() + "\"";
            log.log(Level.SEVERE, err);

            throw new TransformerException(err);
        }

        try {
            return retriever.retrieve(inRawData);
        } catch (RetrieverException ex) {
            String err =
                    "RetrieverException when trying to retrieve object with PK \""
                            + inRawData.toString() + "\"";
            log.log(Level.SEVERE, err);

            throw new TransformerException(err, ex);
        }
    }

}
