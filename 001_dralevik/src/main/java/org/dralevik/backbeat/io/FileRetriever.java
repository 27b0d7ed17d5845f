package org.dralevik.backbeat.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.chambers.EntityRetriever;
import org.dralevik.chambers.RetrieverException;

/**
 * An EntityRetriever that provides a FileInputStream when given a File object.
 * This can be used to provide a Stream to the BackBeat framework as a means of
 * communicating Files round the system.
 *
 */
public class FileRetriever implements EntityRetriever {

    private static Logger log = Logger.getLogger("org.dralevik.backbeat");

    /**
     * a FileRetriever knows how to retrieve:  <br>    1.  Files  <br>    2.
     * InputStreams  <br>  <br> It can accept a File, a String, or an
     * InputStream as the input pk.  The output will be a Stream.
     *
     * @throws RetrieverException if the pk has an unsupported type or the
     *                            file cannot be opened
     */
    public Object retrieve(Object pk) throws RetrieverException {

        try {
            // A null pk is logged and returned as null, not treated as an error.
            if (pk == null) {
                String warn = "Precondition 1 failed -- PK IS NULL";
                log.log(Level.WARNING, warn);

                // we can accept "null" as an answer
                return pk;
            } else if (pk instanceof File) {

                FileInputStream answer = new FileInputStream((File) pk);
                return answer;
            } else if (pk instanceof String) {

                // A String is taken as a file path, not as the content itself.
                FileInputStream answer = new FileInputStream((String) pk);
                return answer;
            } else if (pk instanceof InputStream) {

                // The stream is returned unchanged; the caller owns it and must close it.
                return (InputStream) pk;
            } else {
                String err = "Expected a String, File, or InputStream, received a " + pk.getClass().getName();
                log.log(Level.SEVERE, err);
                throw new RetrieverException(err);
            }
        } catch (IOException ioe) {

            // Only the File and String branches can throw IOException, so pk is never null here.
            String err = "Unable to open a file named \"" + pk.toString() + "\"";
            log.log(Level.SEVERE, err, ioe);
            throw new RetrieverException(err, ioe);
        }
    }
}
