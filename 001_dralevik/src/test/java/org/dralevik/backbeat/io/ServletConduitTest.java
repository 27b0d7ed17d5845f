package org.dralevik.backbeat.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

/** ServletConduit against a small HTTP server on 127.0.0.1 that echoes the query it gets. */
public class ServletConduitTest
{
    @Test
    public void mapGoesAsAQueryAndTheBodyComesBack() throws Exception
    {
        // Port 0 lets the system pick a free port, read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/servlet", exchange -> {
            // The raw query is echoed so the test sees the encoding as sent.
            byte[] body = ("got " + exchange.getRequestURI().getRawQuery()).getBytes();
            // Any query holding "fail" is answered with status 500.
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery().contains("fail") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/servlet";
            ServletConduit conduit = new ServletConduit(base, "ann", "md5");
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("item", "pen & ink");
            params.put("count", "2");
            // "pen & ink" goes as pen+%26+ink, the parameters in map order, then loginid=ann is
            // appended.
            assertEquals("got item=pen+%26+ink&count=2&loginid=ann", new String((byte[])conduit.getData(params)));
            // A 500 answer comes back as null, not as the body.
            assertNull(conduit.getData(Map.of("state", "fail")));
        } finally {
            server.stop(0);
        }
    }
}
