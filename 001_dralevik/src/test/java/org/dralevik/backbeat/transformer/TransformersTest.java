package org.dralevik.backbeat.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dralevik.backbeat.io.BlobAsStreamRetriever;
import org.dralevik.ejb.OrderLine;
import org.junit.Test;

/** The transformers and retriever that need no container. */
public class TransformersTest
{
    @Test
    public void beansBecomeMapsAndMapsBecomeXml() throws Exception
    {
        OrderLine line = new OrderLine("7");
        line.setItem("pen");
        Collection maps = (Collection)new JavaBeanCollectionToMapCollection().transform(List.of(line));
        Map map = (Map)maps.iterator().next();
        // Only the bean's properties id and item become keys.
        assertEquals(Map.of("id", "7", "item", "pen"), map);

        // Runs of whitespace collapse to one space, so the checks do not depend on line breaks or
        // indentation.
        String xml = ((String)new MapToXMLTransformer().transform(map)).replaceAll("\\s+", " ");
        assertTrue(xml, xml.contains("<key value = \"item\"/>"));
        assertTrue(xml, xml.contains("<value value = \"pen\"/>"));
    }

    @Test
    public void blobsAreRetrievedAsStreams() throws Exception
    {
        // A String comes back as a stream of its bytes; other objects, such as 3, come back as
        // they are.
        InputStream blob = (InputStream)new BlobAsStreamRetriever().retrieve("<a/>");
        assertEquals("<a/>", new String(blob.readAllBytes()));
        assertEquals(Integer.valueOf(3), new BlobAsStreamRetriever().retrieve(3));
    }

    @Test
    public void streamsAreReadToTheirEnd() throws Exception
    {
        // available() counts only the first part, which holds a two-byte character
        InputStream parts = new java.io.SequenceInputStream(
            new java.io.ByteArrayInputStream("<a>\u00e9</a>".getBytes("UTF-8")),
            new java.io.ByteArrayInputStream("<b/>".getBytes("UTF-8")));
        assertEquals("<a>\u00e9</a><b/>", TransformerUtils.getStringFromInputStream(parts));
    }
}
