/*
 * Stub server: a small HTTPS server on this machine that stands in for the app's backends, which
 * can't be had here (the payment server's /coinage/ endpoints, the registration server's /xmpp/
 * look-ups, the spot-price API and block explorer, the services marketplace, and what later issues add). It
 * does their work for real from the formats the app sends and parses, with its own keys and
 * in-memory state. Started by stubs/start-servers.sh; the app reaches it through a hosts file
 * that points the backends' host names at 127.0.0.1.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** One request: its path (without the host), query parameters and raw body. */
    public static class Request {
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;

        Request(String path, String rawQuery, byte[] body) {
            this.path = path;
            this.body = body;
            if (rawQuery != null)
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
        }

        public String param(String name) {
            return query.getOrDefault(name, "");
        }
    }

    /** A reply: the status (200 or 403, the codes the app handles) and the body. */
    public static class Response {
        public final int status;
        public final byte[] body;

        public Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public static Response ok(byte[] body) {
            return new Response(200, body);
        }

        public static Response ok(String text) {
            return new Response(200, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String keystore = args[1];
        char[] password = args[2].toCharArray();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Blockchain chain = new Blockchain(args.length > 3 ? args[3] : "data/rates.properties");
        Coinage coinage = new Coinage(chain);
        server.createContext("/v2/", exchange -> serve(exchange, chain::handle));
        server.createContext("/rawtx/", exchange -> serve(exchange, chain::handle));
        server.createContext("/blocks/", exchange -> serve(exchange, chain::handle));
        server.createContext("/coinage/", exchange -> serve(exchange, coinage::handle));
        server.createContext("/stub/", exchange -> serve(exchange, coinage::handleControl));
        Market market = new Market(coinage.ratings);
        server.createContext("/function45806/", exchange -> serve(exchange, market::handle));
        Registry registry = new Registry();
        server.createContext("/xmpp/", exchange -> serve(exchange, registry::handle));
        Transfers transfers = new Transfers();
        server.createContext("/transfer/", exchange -> serve(exchange, transfers::handle));
        server.createContext("/oauth2/", exchange -> serve(exchange, transfers::handle));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stub server listening on 127.0.0.1:" + port);
    }

    static void serve(HttpExchange exchange, Handler handler) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    body.toByteArray());
            Response response;
            try {
                response = handler.handle(request);
            } catch (Exception e) {
                // a request the server can't read is refused as the app's servers refuse it
                response = Response.ok("no");
                System.err.println(request.path + ": " + e);
            }
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        } catch (Exception e) {
            System.err.println("stub server: " + e);
        } finally {
            exchange.close();
        }
    }
}
