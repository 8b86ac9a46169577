// Stand-in for the ingest service, an outside server: on 127.0.0.1 at the port given, it takes a
// POSTed JSON array of events, prints each event as one line of JSON and answers 202; any other
// body gets 400 and prints nothing.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class IngestStandIn {
    private IngestStandIn() {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status = 400;
            try {
                JsonElement body = JsonParser.parseString(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (body.isJsonArray()) {
                    body.getAsJsonArray().forEach(System.out::println);
                    status = 202;
                }
            } catch (JsonParseException ignored) {
                // Not JSON: answered 400.
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.err.println("Ingest stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
