package org.dralevik.backbeat.transformer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;

/**
 * A Transformer that creates an instance of an object based on the contents of
 * XML passed into its transform(Object) method.
 *
 * This calls Monk.createMonk(...) internally, with the blueprints file named by
 * the App Server-based environment variable ENTITY_BLUEPRINTS_KEY.  The Monk
 * is loaded once here, and therefore doesn't need to be loaded again later.
 * 
 */
public class XMLToPOJOTransformer 
    implements Transformer
{
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");
    private static final String ENTITY_BLUEPRINTS_KEY =
        "java:comp/env/entity-blueprints-file";
    private Monk monk = null;

    /**
     * Failures here throw the unchecked IllegalStateException, so the constructor declares no
     * checked exception.
     */
    public XMLToPOJOTransformer()
    {
        InitialContext  ic = null;

        try { ic = new InitialContext(); }
        catch(NamingException ne)
        {
            String err =
                "Unable to obtain a JNDI InitialContext.  " +
                "Either the App Server is down or (more likely) you " +
                "are trying to use XMLToPOJOTransformer outside the App Server, " +
                "which is not possible.  If you wish to transform XML into " +
                "POJO instances outside an App server then " +
                "just use Monk (org.dralevik.monk.Monk) directly."
            ;
            log.log(Level.SEVERE,err,ne);
            throw new IllegalStateException(err,ne);
        }
        String blueprintsFileName = null;
        try
        { 
            // The context is needed only for this lookup. The finally block closes it whether or
            // not the lookup succeeds.
            blueprintsFileName = (String)(ic.lookup(ENTITY_BLUEPRINTS_KEY));
        }
        catch(NamingException ne)
        {
            String err =
                "Unable to find an env-ref named '" + ENTITY_BLUEPRINTS_KEY + 
                " in my JNDI context.  Please check the deployment descriptor.";
            log.log(Level.SEVERE,err,ne);
            throw new IllegalStateException(err,ne);
        }
        finally
        {
            if (ic!=null) 
            { 
                try  { ic.close(); } 
                catch( Throwable eatIt ) { }
            }
        }
        // The Monk is built once per instance and reused by every transform call.
        try { monk = Monk.createMonk(blueprintsFileName); }
        catch(MonkException me)
        {
            String err =
                "Unable to create a Monk via Monk.createMonk(\"" +
                blueprintsFileName + 
                "\")"
            ;
            log.log(Level.SEVERE,err,me);
            throw new IllegalStateException(err,me);
        }
    }

    /**
     * Takes in XML (either a String containing a filename or an InputStream),
     * transcribes it into a POJO.
     *
     * @param inRawData (must be an InputStream or String)
     * @return An Object
     */
    @Override
    public Object transform(Object inRawData)
        throws TransformerException
    {
        if (inRawData==null)
        {
            String warn = ":null input, therefore returning null";
            log.info(warn);
            return null;
        }

        String xmlFileString = null;
        InputStream xmlStream = null;
        // Tracks ownership: streams opened here are closed here, while a stream supplied by the
        // caller is left open for the caller.
        boolean iShouldCloseIt = false;
        // A String is treated as a file name, not as XML text.
        if (inRawData instanceof String)
        {
            xmlFileString = (String)inRawData;
            iShouldCloseIt = true;

            // If it is a String, then assume it is an XML file and open
            // up a stream.
            try { xmlStream = new FileInputStream(xmlFileString); }
            catch(IOException ioe)
            {
                String err =
                    "Unable to create a FileInputStream from the file name \"" +
                    inRawData + 
                    "\".  Returning Null to the caller."
                ;
                log.log(Level.WARNING,err,ioe);
                // The open failure is rethrown as TransformerException.
                throw new TransformerException(err,ioe);
            }
        }
        else if (inRawData instanceof InputStream)
        {
            xmlStream = (InputStream)inRawData;
            iShouldCloseIt = false;
        }
        else
        {
            String err =
                ":expected an InputStream or a String containing a " +
                "file name, received a " + inRawData.getClass().getName();
            log.log(Level.SEVERE,err);
            throw new TransformerException(err);
        }
        Object answer = null;
        try
        {
            answer = monk.create(xmlStream);
            return answer;
        }
        catch(MonkException me)
        {
            String err = "MonkException when transcribing XML to POJO";
            log.log(Level.WARNING,err,me);
            throw new TransformerException(err,me);
        }
        finally
        {
            // Closes only the FileInputStream opened above, never the caller's stream.
            if (iShouldCloseIt)
            {
                if (xmlStream!=null)
                { 
                    try { xmlStream.close(); }
                    catch(IOException eatIt) {}
                }
            }
        }
    }
}
