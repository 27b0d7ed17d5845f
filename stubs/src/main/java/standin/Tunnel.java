// Stand-in for the application server's HTTP tunnel (see README): an HTTP server on 127.0.0.1
// that speaks the tunnel protocol of part 002's TunneledSocketImpl and relays its GIOP bytes to
// and from the stand-in's ORB over a loopback connection each.
//   GET  /bea_wls_internal/iiop/ClientLogin/a.tun  opens a connection: WL-Result OK, Conn-Id
//   POST /bea_wls_internal/iiop/ClientSend/a.tun?connectionID=id  sends the body to the ORB
//   GET  /bea_wls_internal/iiop/ClientRecv/a.tun?connectionID=id  answers what the ORB sent
//        (WL-Type 1, a reply to the client), or WL-Result RETRY when nothing came for a while
// It sets a session cookie, as servers do, under the header name its HTTP server writes
// ("Set-cookie"), and answers NO_SESSION to sends and receives that do not carry it back.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class Tunnel
{
    private final HttpServer http;
    private final String orbHost;
    private final int orbPort;
    private final Map<String, Socket> connections = new ConcurrentHashMap<String, Socket>();
    private final AtomicInteger ids = new AtomicInteger();

    /**
     * Serves the tunnel on host:port (over HTTPS with the JVM's key store when secure),
     * relaying to the ORB at orbHost:orbPort.
     */
    public Tunnel(String host, int port, String orbHost, int orbPort, boolean secure) throws Exception
    {
        this.orbHost = orbHost;
        this.orbPort = orbPort;
        if (secure) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(host, port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            http = https;
        } else {
            http = HttpServer.create(new InetSocketAddress(host, port), 0);
        }
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-tunnel");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/bea_wls_internal/iiop/", this::handle);
        http.start();
    }

    public void stop()
    {
        http.stop(0);
        for (Socket socket : connections.values()) {
            try { socket.close(); } catch (IOException ignore) { }
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String id = null;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("connectionID=")) id = pair.substring("connectionID=".length());
            }
        }
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=standin!" + orbPort + "; path=/");
        try {
            if (path.contains("/ClientLogin")) {
                String newId = String.valueOf(ids.incrementAndGet());
                Socket socket = new Socket(orbHost, orbPort);
                socket.setSoTimeout(2000);
                connections.put(newId, socket);
                AppServer.say("tunnel connection " + newId);
                answer(exchange, "OK", newId, null, new byte[0]);
                return;
            }
            Socket socket = (id == null) ? null : connections.get(id);
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies == null || !cookies.contains("JSESSIONID=standin!")) {
                // the session cookie routes a connection's requests to its server
                answer(exchange, "NO_SESSION", null, null, new byte[0]);
            } else if (socket == null) {
                answer(exchange, "UNKNOWN_CONNECTION", null, null, new byte[0]);
            } else if (path.contains("/ClientSend")) {
                socket.getOutputStream().write(exchange.getRequestBody().readAllBytes());
                socket.getOutputStream().flush();
                answer(exchange, "OK", null, null, new byte[0]);
            } else if (path.contains("/ClientRecv")) {
                byte[] buffer = new byte[8192];
                InputStream in = socket.getInputStream();
                int read;
                try {
                    read = in.read(buffer);
                } catch (SocketTimeoutException nothingYet) {
                    answer(exchange, "RETRY", null, null, new byte[0]);
                    return;
                }
                if (read < 0) {
                    connections.remove(id);
                    answer(exchange, "CLOSED", null, null, new byte[0]);
                    return;
                }
                byte[] body = new byte[read];
                System.arraycopy(buffer, 0, body, 0, read);
                answer(exchange, "OK", null, "1", body);
            } else {
                answer(exchange, "UNKNOWN_REQUEST", null, null, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, String result, String connectionId, String type, byte[] body)
        throws IOException
    {
        exchange.getResponseHeaders().add("WL-Result", result);
        if (connectionId != null) exchange.getResponseHeaders().add("Conn-Id", connectionId);
        if (type != null) exchange.getResponseHeaders().add("WL-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
