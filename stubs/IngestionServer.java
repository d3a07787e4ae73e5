/*
 * A stand-in for the Application Insights ingestion service, for trying the library on this machine.
 * Run: java stubs/IngestionServer.java PORT. It listens on localhost, prints each telemetry item that
 * arrives (one JSON item a line) with its request path, and answers that all items were accepted.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class IngestionServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            String path = exchange.getRequestURI().getPath();
            int items = 0;
            BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    items++;
                    System.out.println(exchange.getRequestMethod() + " " + path + " " + line);
                }
            }
            // Every non-blank line is reported as accepted; the real ingestion service checks each
            // item and lists rejected ones in errors.
            byte[] answer = ("{\"itemsReceived\":" + items + ",\"itemsAccepted\":" + items + ",\"errors\":[]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Ingestion stand-in listening on localhost:" + args[0]);
    }
}
