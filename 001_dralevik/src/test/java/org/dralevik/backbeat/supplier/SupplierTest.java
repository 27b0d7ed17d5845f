package org.dralevik.backbeat.supplier;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The pipeline's steps, each a plain object. */
public class SupplierTest
{
    @Test
    public void aPortalThatAnswersLaterIsAskedAgainInItsOwnFormat() throws Exception
    {
        List<Object> asked = new ArrayList<Object>();
        Supplier supplier = new Supplier() {};
        supplier.setOutboundTransformer(request -> "<portal>" + request + "</portal>");
        // the first answer is null; the second asks with the same request
        supplier.setDataPortal(context -> {
            asked.add(context);
            return asked.size() == 1 ? null : "answer to " + context;
        });
        // The transformed request goes to the portal both times: a null answer brings one more
        // ask, not another transform.
        assertEquals("answer to <portal>7</portal>", supplier.acquireInformation("7"));
        assertEquals(List.of("<portal>7</portal>", "<portal>7</portal>"), asked);
    }
}
