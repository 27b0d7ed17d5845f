/*
 * Applies an XSLT stylesheet to an XML input and returns the output as a String. The constructor
 * reads the stylesheet's file name from a JNDI environment entry and creates one
 * TransformerFactory. Each transform call opens the stylesheet file again and compiles a new javax
 * Transformer into a field. It then runs that transformer into an in-memory StringWriter, and its
 * finally block closes the readers and clears the field. Because the file is reopened each time, a
 * name changed through the setter takes effect on the next call.
 */
package org.dralevik.backbeat.transformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * A Transformer that applies an XSL Stylesheet to an
 * original XML document.
 * 
 */
public class XMLToXMLTransformer 
    implements Transformer
{
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");
    /**
     * Not checked at construction; a missing file only shows up in transform as a
     * FileNotFoundException.
     */
    private String styleSheetFileName;
    /**
     * Only its getter and setter use this; transform takes its document from the argument instead.
     */
    private String xmlDoc;
    /**
     * Recompiled on every call and set back to null in the finally block, so it holds nothing
     * between calls.
     */
    private javax.xml.transform.Transformer trans;
    /**
     * Created once and reused to compile the stylesheet on each call.
     */
    private TransformerFactory factory;
    private static final String STYLE_SHEET_ENV_ENTRY = 
        "java:comp/env/style-sheet-file-name";

    /**
     * Only NamingException is caught; a bound value that is not a String fails the cast uncaught.
     */
    public XMLToXMLTransformer()
        throws TransformerException
    {
        try
        {
            InitialContext ic = new InitialContext();
            setStyleSheetFileName((String)ic.lookup(STYLE_SHEET_ENV_ENTRY));
            log.finest("style sheet file is " + getStyleSheetFileName());
            // Resolved through the standard JAXP lookup for the XSLT implementation.
            factory = TransformerFactory.newInstance();
        }
        catch(NamingException ne)
        {
            String err =
                "NamingException when constructing a TransformerFactory " +
                "with JNDI entry \"" + STYLE_SHEET_ENV_ENTRY + "\" -- " +
                "check the deployment descriptor."
            ;
            log.log(Level.SEVERE,err,ne);
            throw new TransformerException(err,ne);
        }
    }

    /**
     * Property setter.
     *
     * @param sheet the name of the stylesheet.  It should have come
     * from an env-ref in the App Server environment.
     */
    public void setStyleSheetFileName(String sheet)
    { styleSheetFileName = sheet; }

    /** Property setter. */
    public void setXMLDocument(String doc)
    { xmlDoc = doc; }

    /** Property getter. */
    public String getStyleSheetFileName()
    { return styleSheetFileName; }

    /** Property getter. */
    public String getXMLDocument()
    { return xmlDoc; }

    /**
     * This method transforms inRawData.
     *
     * @param inRawData a Java object representing the input XML document.
     * May be a Reader, InputStream, File, or String.
     *
     * @throws TransformerException if anything goes awry.
     *
     * @return an object containing the output of the XSLT translation, or null
     */
    @Override
    public Object transform(Object inRawData)
        throws TransformerException
    {
        if (null == inRawData) { return null; }

        // All output is collected in memory and returned as one String.
        StringWriter stringWriter = new StringWriter();

        log.log(Level.FINEST,"pk is an instance of " + 
            inRawData.getClass().getName()
        );

        // Setup the original format from the raw data which presumably is XML:
        StreamSource originalFmt = null;
        FileReader styleFR = null;
        BufferedReader styleBR = null;
        StreamSource styleSource = null;
        StreamResult transformedFmt = null;
        try
        {
            // A String goes to StreamSource as a system identifier, so it must name where the
            // document is, not hold the XML text itself.
            if (inRawData instanceof String)
            { originalFmt = new StreamSource((String)inRawData); }
            else if (inRawData instanceof File)
            { originalFmt = new StreamSource((File)inRawData); }
            else if (inRawData instanceof Reader)
            { originalFmt = new StreamSource((Reader)inRawData); }
            else if (inRawData instanceof InputStream)
            { originalFmt = new StreamSource((InputStream)inRawData); }
            else
            {
                // The type is rejected before the stylesheet is opened, so the finally block finds
                // every resource still null.
                String err =
                    "Expected a File, Reader, or InputStream, got a " +
                     inRawData.getClass().getName();
                log.log(Level.WARNING,err);
                throw new TransformerException(err);
            }

            // setup the style sheet:
            styleFR = new FileReader(getStyleSheetFileName());
            styleBR = new BufferedReader(styleFR);
            styleSource = new StreamSource(styleBR);
            // Compiling from a newly opened reader means edits to the stylesheet file are picked
            // up on the next call.
            trans = factory.newTransformer(styleSource);

            // Use the writer to write the transformed XML to a StringWriter:
            transformedFmt = new StreamResult(stringWriter);

            // Do the transformation:
            trans.transform(originalFmt,transformedFmt);

            // Return a new String based on the StringWriter contents:
            StringBuffer answer = stringWriter.getBuffer();
            // The buffer of a StringWriter is not null, so a transform that writes nothing returns
            // an empty String.
            if (answer!=null) { return answer.toString(); }
            return null;
        }
        catch(FileNotFoundException ex)
        {
            // Raised by the FileReader when the stylesheet path does not exist.
            String err = "FileNotFoundException when using style sheet file \"" +
                         getStyleSheetFileName() + "\"" ;
            log.log(Level.SEVERE,err,ex);
            throw new TransformerException(err,ex);
        }
        catch(javax.xml.transform.TransformerException te)
        {
            // Covers errors both while compiling the stylesheet and while running it.
            String err =
                "javax.xml.transform.TransformerException when " +
                "transforming object via stylesheet \"" +
                getStyleSheetFileName()+"\""
            ;
            log.log(Level.SEVERE,err,te);
            throw new TransformerException(err,te);
        }
        finally
        {
            // The return value is computed before this block runs, so closing the writer does not
            // affect it.
            if (stringWriter!=null)
            {
                try
                {
                    stringWriter.close();
                    stringWriter = null;
                }
                catch(IOException ioe) {}
            }
            // The result was built on a writer, so getOutputStream yields null here and the branch
            // only drops the reference.
            if (transformedFmt!=null)
            {
                try
                {
                    OutputStream os = transformedFmt.getOutputStream();
                    if (os!=null)
                    { 
                        os.close();
                        os = null;
                    }
                    transformedFmt = null;
                }
                catch(IOException ioe) {}
            }
            // Dropping the compiled stylesheet keeps it from being retained between calls.
            if (trans!=null) { trans = null; }

            // This source was built on a Reader, so its InputStream is null; the stylesheet file
            // is actually closed through the two readers below.
            if (styleSource!=null)
            {
                try
                {
                    InputStream is = styleSource.getInputStream();
                    if (is!=null)
                    { is.close(); }
                }
                catch(IOException ioe) {}
            }

            if (styleBR!=null)
            {
                try{ styleBR.close(); }
                catch(IOException ioe) {}
            }

            // Closing the BufferedReader has already closed this reader, and closing it again has
            // no effect.
            if (styleFR!=null)
            {
                try{ styleFR.close(); }
                catch(IOException ioe) {}
            }

            // Only an InputStream argument is closed here, which means a caller's stream is
            // consumed and closed; Reader, File and String inputs are left alone.
            if (originalFmt!=null)
            {
                try
                {
                    InputStream is = originalFmt.getInputStream();
                    if (is!=null) { is.close(); }
                }
                catch(IOException ioe) {}
            }   
        }
    }
}
