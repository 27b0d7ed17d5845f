package org.dralevik.backbeat.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.backbeat.BackBeatException;

/**
 * An InputConduit that reads character data from a file, a file descriptor
 * or an InputStream through a BufferedReader.
 */
public class FileInputConduit implements InputConduit {

    /**
     * CLASS is assigned exactly once, in the static block below, and is always null.
     */
    private static final String CLASS;
    private static Logger cat = Logger.getLogger("org.dralevik.backbeat");

    static {
        CLASS = null;
    }

    /**
     * the BufferedReader to read data from TODO:  change to Reader
     */
    private BufferedReader input;

    /**
     * for deployment
     */
    public FileInputConduit() {
    }

    /**
     * reads from an already open file descriptor.  This is really a hook
     * for testing.
     */
    public FileInputConduit(FileDescriptor fileDescriptor) {
        // No exception is declared here, unlike the File and String constructors, because a
        // FileReader on a descriptor does not look the file up.
        input = new BufferedReader(new FileReader(fileDescriptor));
    }

    /**
     * file must exist or will throw a FileNotFoundException
     */
    public FileInputConduit(File file) throws FileNotFoundException {
        input = new BufferedReader(new FileReader(file));
    }

    /**
     * file must exist or will throw a FileNotFoundException
     */
    public FileInputConduit(String fileName) throws FileNotFoundException {
        input = new BufferedReader(new FileReader(fileName));
    }

    /**
     * the BufferedReader to read data from
     */
    public BufferedReader getInput() {
        return input;
    }

    /**
     * the BufferedReader to read data from
     */
    public void setInput(BufferedReader aInput) {
        // Replaces the reader without closing the old one; the caller owns whatever was there
        // before.
        input = aInput;
    }

    /**
     * obtain the next character from the underlying BufferedReader
     */
    public int read() throws IOException {
        // Every read method throws NullPointerException if the no-argument constructor was used
        // and neither setInput nor getData has run yet.
        return input.read();
    }

    /**
     * read len characters from the underlying BufferedReader
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
        return input.read(cbuf, off, len);
    }

    /**
     * read a line from the underlying BufferedReader
     */
    public String readLine() throws IOException {
        return input.readLine();
    }

    /**
     * skip n characters in the underlying BufferedReader
     */
    public long skip(long n) throws IOException {
        return input.skip(n);
    }

    /**
     * returns true if there is data available on the underlying BufferedReader
     */
    public boolean ready() throws IOException {
        return input.ready();
    }

    /**
     * returns true if the underlying BufferedReader supports the mark()
     * function
     */
    public boolean markSupported() {
        return input.markSupported();
    }

    /**
     * mark a position in the underlying BufferedReader
     */
    public void mark(int readAheadLimit) throws IOException {
        input.mark(readAheadLimit);
    }

    /**
     * reset the underlying BufferedReader
     */
    public void reset() throws IOException {
        input.reset();
    }

    /**
     * close the underlying BufferedReader
     */
    public void close() throws IOException {
        // Closing also closes the stream or file that the reader wraps, including an InputStream
        // handed to getData.
        input.close();
    }

    /**
     * open a reader on the given data.  The data object that is passed in can
     * be a String that contains the name of the file to be read, a File or
     * FileDescriptor that represents the file, or an InputStream.
     *
     * @return the BufferedReader reading the data, or null if data is null
     * @throws BackBeatException if the data is of an unsupported type or the
     *                           file cannot be found
     */
    public Object getData(Object data) throws BackBeatException {

        // A null input is logged and handed back unchanged rather than rejected, so callers must
        // check for a null result.
        if (null == data) {
            // Precondition 1 violated -- data is null
            String err = "Precondition 1 failed -- data IS NULL";
            cat.log(Level.WARNING, err);
            return data;
        }

        try {
            if (data instanceof String) {
                // Each branch overwrites the input field, so the reader returned is also the one
                // the read methods use afterwards; a previous reader is dropped without being
                // closed.
                input = new BufferedReader(new FileReader((String) data));
            } else if (data instanceof File) {
                input = new BufferedReader(new FileReader((File) data));
            } else if (data instanceof FileDescriptor) {
                input = new BufferedReader(new FileReader((FileDescriptor) data));
            } else if (data instanceof InputStream) {
                // The stream is decoded with the platform default charset, the same as FileReader
                // in the branches above.
                input = new BufferedReader(new InputStreamReader((InputStream) data));
            } else {
                // Any other type is rejected here; a Reader, for example, is not accepted.
                String err = "expected a String, File, FileDescriptor, or InputStream, found a \"" + data.getClass().getName() + "\"";
                cat.log(Level.SEVERE, err);
                throw new BackBeatException(err);
            }

            return input;
        } catch (FileNotFoundException fe) {
            // Only the String and File branches can reach this point; the message shows the name
            // or path that failed.
            String err = "FileNotFoundException:  " + data.toString();
            cat.log(Level.WARNING, err, fe);
            throw new BackBeatException(err, fe);
        }
    }
}
