package org.dralevik.backbeat.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

/**
 * <i>FileOutputConduit</i> wraps a PrintWriter and writes data to a disk
 * file.
 */
public class FileOutputConduit implements OutputConduit {

    private static final Logger cat = Logger.getLogger("org.dralevik.backbeat");

    /**
     * the PrintWriter that output is delegated to
     */
    private PrintWriter output;

    /**
     * for deployment
     */
    public FileOutputConduit() {

    }

    /**
     * Swallows every Throwable so that closing the naming context can never hide the exception
     * already being thrown.
     */
    public void closeResources(InitialContext ic) {
        if (ic != null) {
            try {
                ic.close();
            } catch (Throwable eatIt) {
            }

        }
    }

    /**
     * With autoFlush true, PrintWriter flushes only on println, printf and format, not on write or
     * print.
     */
    public FileOutputConduit(OutputStream out, boolean autoFlush) {
        output = new PrintWriter(out, autoFlush);
    }

    public FileOutputConduit(OutputStream out) {
        output = new PrintWriter(out);
    }

    public FileOutputConduit(Writer out, boolean autoFlush) {
        output = new PrintWriter(out, autoFlush);
    }

    public FileOutputConduit(Writer out) {
        output = new PrintWriter(out);
    }

    /**
     * the PrintWriter that output is delegated to
     */
    public PrintWriter getOutput() {
        return output;
    }

    /**
     * the PrintWriter that output is delegated to
     */
    public void setOutput(PrintWriter aOutput) {
        output = aOutput;
    }

    public void flush() {
        // All delegating methods throw NullPointerException when the no-argument constructor was
        // used and setOutput was never called.
        output.flush();
    }

    public void close() {
        output.close();
    }

    /**
     * PrintWriter never throws IOException; checkError is the only way to find out that a write
     * failed.
     */
    public boolean checkError() {
        return output.checkError();
    }

    /**
     * Does nothing, so the error flag can only be set inside the wrapped PrintWriter.
     */
    protected void setError() {
    }

    public void write(int value) {
        output.write(value);
    }

    public void write(char[] cbuf, int off, int len) {
        output.write(cbuf, off, len);
    }

    public void write(char[] cbuf) {
        output.write(cbuf);
    }

    public void write(String str, int off, int len) {
        output.write(str, off, len);
    }

    public void write(String str) {
        output.write(str);
    }

    public void print(boolean value) {
        output.print(value);
    }

    public void print(char value) {
        output.print(value);
    }

    public void print(int value) {
        output.print(value);
    }

    public void print(long value) {
        output.print(value);
    }

    public void print(float value) {
        output.print(value);
    }

    public void print(double value) {
        output.print(value);
    }

    public void print(char[] value) {
        output.print(value);
    }

    public void print(String value) {
        output.print(value);
    }

    public void print(Object value) {
        output.print(value);
    }

    public void println() {
        output.println();
    }

    public void println(boolean value) {
        output.println(value);
    }

    public void println(char value) {
        output.println(value);
    }

    public void println(int value) {
        output.println(value);
    }

    public void println(long value) {
        output.println(value);
    }

    public void println(float value) {
        output.println(value);
    }

    public void println(double value) {
        output.println(value);
    }

    public void println(char[] value) {
        output.println(value);
    }

    public void println(String value) {
        output.println(value);
    }

    public void println(Object value) {
        output.println(value);
    }

    /**
     * write data to the file named by the LOCAL_FILE_PATH environment entry.
     * The data object that is passed in can either be a String that contains
     * information to write to this file, or a FileInputStream,
     * InputStreamReader, File, FileReader or BufferedReader whose lines are
     * copied to the file.
     *
     * @return always null
     * @throws BackBeatException if anything goes wrong
     */
    public Object writeData(Object data) throws BackBeatException {
        // A conduit given its output (a StaticFileOutputConduit's output-file-path) writes there;
        // otherwise every call opens its own writer on LOCAL_FILE_PATH and truncates that file.
        InitialContext ic = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            ic = new InitialContext();

            // The file is created or truncated before the data type is checked, so an unsupported
            // type leaves an empty file behind (and an exception).
            bw = new BufferedWriter((output != null) ? output
                : new FileWriter(new File((String) ic.lookup("java:comp/env/LOCAL_FILE_PATH"))));
            // A null data throws NullPointerException here; it is neither a NamingException nor an
            // IOException, so it is not wrapped.
            cat.log(Level.FINEST, "Data class: " + data.getClass().getName());
            if (data instanceof String) {
                // just write the string
                bw.write((String) data);
            } else if (data instanceof FileInputStream) {
                br = new BufferedReader(new InputStreamReader((FileInputStream) data));
            } else if (data instanceof InputStreamReader) {
                br = new BufferedReader((InputStreamReader) data);
            } else if (data instanceof File) {
                br = new BufferedReader(new FileReader((File) data));
            } else if (data instanceof FileReader) {
                br = new BufferedReader((FileReader) data);
            } else if (data instanceof BufferedReader) {
                // The caller's reader is used directly, and the finally block below closes it.
                br = (BufferedReader) data;
            } else {
                closeResources(ic);
                throw new BackBeatException("Unable to write data of type " + data.getClass().getName());
            }

            if (br != null) {
                cat.log(Level.FINEST, "Writing data");
                // Newlines go only between lines, so output has no trailing newline. Example: the
                // lines "a" and "b" become "a\nb" whether or not the source ended with a newline.
                String line = br.readLine();
                if (line != null) {
                    bw.write(line);
                    
                    line = br.readLine();
                    while (line != null) {

                        // newLine writes the platform line separator, so "\r\n" source input can
                        // come out as "\n" on another platform.
                        bw.newLine();
                        bw.write(line);
                        line = br.readLine();
                    }
                }
            }
        } catch (NamingException ne) {
            cat.log(Level.SEVERE, ne.getMessage(), ne);
            closeResources(ic);
            throw new BackBeatException("Error in looking up environment entries: " + ne.getMessage());

        } catch (java.io.IOException ie) {
            cat.log(Level.SEVERE, ie.getMessage(), ie);
            closeResources(ic);
            // The message says environment entries even though the cause here is a file read or
            // write failure.
            throw new BackBeatException("Error in looking up environment entries: " + ie.getMessage());

        } finally {
            // br is non-null only for reader-type input, so a String input has nothing to close
            // here.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException eatIt) {
                }
            }
            if (bw != null) {
                try {
                    // the given output stays open for the next write
                    if (output != null) bw.flush(); else bw.close();
                } catch (IOException eatIt) {
                }
            }
        }
        // Reached only on success; each catch already closed the context before rethrowing.
        closeResources(ic);
        return null;
    }
}
