/*
 * Turns a String key into an input stream over its characters and passes any other key through
 * unchanged.
 */
package org.dralevik.backbeat.io;

import java.io.StringBufferInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.chambers.EntityRetriever;
import org.dralevik.chambers.RetrieverException;

public class BlobAsStreamRetriever implements EntityRetriever {

    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");


    /** constructor */
    public BlobAsStreamRetriever() {
        super();
    }

    /**
     * @see org.dralevik.chambers.EntityRetriever#retrieve(Object)
     */
    public Object retrieve(Object pk) throws RetrieverException  {
        // A null key yields null, logged only at FINE level.
        if (pk == null) {
            String err = "pk is null, therefore returning a null";
            log.log(Level.FINE, err);
            return null;
        }
        // Example: the key "abc" yields a stream of three bytes, since StringBufferInputStream
        // keeps only the low eight bits of each char.
        if (pk instanceof String) {
            String blob = (String)pk;
            StringBufferInputStream answer = new StringBufferInputStream(blob);
            return answer;
        }
        // A key that is not a String is not an error: it is logged as a warning and returned as it
        // came.
        String warn = "expected a String, got a " + pk.getClass().getName();
        log.log(Level.WARNING, warn);
        return pk;
    }

    public static void main(String args[]) {

    }
}
