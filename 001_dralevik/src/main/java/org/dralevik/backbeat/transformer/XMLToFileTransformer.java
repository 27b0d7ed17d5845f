package org.dralevik.backbeat.transformer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * An example Transformer.  It receives a String object
 * containing XML and dumps it to a file.
 * <p/>
 * This is just for illustration.
 * 
 */
public class XMLToFileTransformer 
    implements Transformer
{
    public XMLToFileTransformer() throws TransformerException
    { }

    /**
     * <pre>
     * (String) - >  (null)
     *
     * Takes XML and writes it to a file.  
     *  (1) The file name is supplied by the input object (cast it to a String).
     *  (2) The data to write is supplied by the input object (cast it to a String).
     *  (3) It always returns null
     * </pre>
     *
     * This method writes inRawData to a file.
     * 
     * @param inRawData A String containing the XML to write.
     *
     * @throws TransformerException if the input is not a String or an IOException occurs.
     *
     * @return always null
     */
    @Override
    public Object transform(Object inRawData)
        throws TransformerException
    {
        // Null input returns null before any file is created.
        if (null == inRawData) { return null; }
        PrintWriter         writer = null;
        FileOutputStream    fos    = null;

        try 
        {
            if (!(inRawData instanceof String))
            {
                throw new TransformerException(
                    "Expected a String, got a " + inRawData.getClass().getName()
                );
            }
            // The input is used both as the path and as the text written. The file ends up holding
            // its own name plus a line separator, and any existing file is truncated.
            fos    = new FileOutputStream((String)inRawData);
            writer = new PrintWriter( fos );
            writer.println((String)inRawData);
            writer.flush();
            writer.close();
            return null;
        }
        catch (IOException ioe)
        {
            throw new TransformerException(
                "XMLToFileTransformer:transform:ERROR:IOException:"+ioe,ioe
            );
        }
        finally
        {
            // Repeat closes after the close in the try block have no further effect. They only
            // matter when an exception left the streams open.
            if (null!=writer) 
            {
                try{ writer.close(); }catch( Throwable eatIt ){}
            }
            if (null!=fos)
            {
                try{ fos.close(); }catch( Throwable eatIt ){}
            }
        }
    }
}
