package org.dralevik.backbeat.transformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransformerUtils {
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

    /**
     * Reads the stream to its end; available() only sizes the buffer, so a stream that is still
     * arriving is read whole and an empty stream gives "".
     */
    public static String getStringFromInputStream(InputStream is)
            throws TransformerException {
        StringBuffer answer = new StringBuffer();

        // Uses the platform default charset.
        InputStreamReader isr = new InputStreamReader(is);

        int numBytes = 0;

        try {
            numBytes = is.available();
        } catch (IOException ioe) {
            String err = "IOException when invoking is.available()";
            log.log(Level.SEVERE, err, ioe);

            throw new TransformerException(err, ioe);
        }

        try {
            char[] contents = new char[Math.max(numBytes, 1024)];
            // append only what each read gave, until the end of the stream
            for (int numChars; (numChars = isr.read(contents)) >= 0; ) {
                answer.append(contents, 0, numChars);
            }
        } catch (IOException ioe) {
            String err = "IOException when invoking isr.read(char[])";
            log.log(Level.SEVERE, err, ioe);

            throw new TransformerException(err, ioe);
        }

        return answer.toString();
    }

}
