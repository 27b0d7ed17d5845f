package org.dralevik.backbeat.transformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransformerUtils {
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

    /**
     * Reads only as much as available() reports at this moment, so a stream that is still arriving
     * is cut short and an empty stream gives "".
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
            char[] contents = new char[numBytes];
            isr.read(contents);

            answer.append(contents);
        } catch (IOException ioe) {
            String err = "IOException when invoking isr.read(char[])";
            log.log(Level.SEVERE, err, ioe);

            throw new TransformerException(err, ioe);
        }

        return answer.toString();
    }

}
