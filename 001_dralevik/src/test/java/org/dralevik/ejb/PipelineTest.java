package org.dralevik.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;

import javax.rmi.PortableRemoteObject;

import org.dralevik.backbeat.supplier.LocalSessionSupplier;
import org.dralevik.backbeat.supplier.LocalSessionSupplierHome;
import org.dralevik.backbeat.supplier.SessionSupplier;
import org.dralevik.backbeat.supplier.SessionSupplierHome;
import org.dralevik.backbeat.supplier.SupplierException;
import org.dralevik.chambers.EntityFactory;
import org.dralevik.chambers.EntityFactoryHome;
import org.junit.Test;

/** The beans of the shipped descriptor, in the embedded container. */
public class PipelineTest
{
    /**
     * Creates a fresh local supplier from the named bean's local home on each call.
     */
    private static LocalSessionSupplier local(String name) throws Exception
    {
        return ((LocalSessionSupplierHome)Container.lookup(name, LocalSessionSupplierHome.class)).create();
    }

    private static File request(String xml) throws Exception
    {
        // Written under Container.dir and passed by path; each call gets a distinct file name.
        File file = File.createTempFile("request", ".xml", Container.dir);
        // Files.writeString writes UTF-8.
        Files.writeString(file.toPath(), xml);
        return file;
    }

    @Test
    public void entityFactoryTurnsXmlIntoItsObject() throws Exception
    {
        // narrow rather than a plain cast, as for a remote home reached over RMI-IIOP.
        EntityFactoryHome home = (EntityFactoryHome)PortableRemoteObject.narrow(
            Container.lookup("EntityFactory", EntityFactoryHome.class), EntityFactoryHome.class);
        EntityFactory factory = home.create(Container.resource("blueprints.xml"));
        // The euro sign checks that non-ASCII text survives the conversion.
        OrderLine line = (OrderLine)factory.convertToEntity("<order-line id='7' item='pen \u20ac'/>");
        assertEquals("7", line.getId());
        assertEquals("pen \u20ac", line.getItem());
        // An element with no item still converts; only its id is checked.
        assertEquals("8", ((OrderLine)factory.convertToFullEntity("<order-line id='8'/>")).getId());
    }

    @Test
    public void supplierRunsItsPipelineAndItsValidatorCanRefuse() throws Exception
    {
        SessionSupplierHome home = (SessionSupplierHome)PortableRemoteObject.narrow(
            Container.lookup("XsltSupplier", SessionSupplierHome.class), SessionSupplierHome.class);
        SessionSupplier xslt = home.create();
        String answer = (String)xslt.acquireInformation(request("<order number='7' item='pen'/>").getPath());
        assertTrue(answer, answer.contains("<order-line id=\"7\" item=\"pen\"/>"));
        try {
            xslt.acquireInformation(request("<order number='8' item='refused'/>").getPath());
            // Reached only if no exception was thrown. The refusal must come as a
            // SupplierException whose message contains "validation failed".
            fail("the validator refused the response");
        } catch (SupplierException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("validation failed"));
        }
        // the shipped SessionSupplier: just its file retriever
        assertTrue(local("SessionSupplier").acquireInformation(request("<a/>").getPath()) instanceof java.io.InputStream);
    }

    @Test
    public void xmlBecomesObjectsByBlueprintsOrTranscription() throws Exception
    {
        OrderLine line = (OrderLine)local("PojoSupplier").acquireInformation(request("<order-line id='7' item='pen'/>").getPath());
        assertEquals("pen", line.getItem());
        OrderLine transcribed = (OrderLine)local("TranscriberSupplier").acquireInformation("<order-line id='9' item='ink \u20ac'/>");
        assertEquals("9", transcribed.getId());
        assertEquals("ink \u20ac", transcribed.getItem());
    }

    @Test
    public void staticFileConduitsUseTheirOwnFiles() throws Exception
    {
        BufferedReader response = (BufferedReader)local("FilePortalSupplier").acquireInformation("the request");
        assertEquals("the portal's response", response.readLine());
        // The request went to the portal's own output file, not to a temp file.
        assertEquals("the request", Files.readString(Container.portalOut.toPath()));
        // A second call reads the same response, so the first call did not consume the response
        // file.
        BufferedReader again = (BufferedReader)local("FilePortalSupplier").acquireInformation("the next request");
        assertEquals("the portal's response", again.readLine());
    }

    @Test
    public void wrappersPutTheRequestInAnEnvelopeAndTakeItOut() throws Exception
    {
        // "hello" travels in an Envelope through the pipeline and comes back upper-cased.
        assertEquals("HELLO", local("WrapperSupplier").acquireInformation("hello"));
    }
}
