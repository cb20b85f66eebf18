/*
 * Every request goes through handle on one context at the root path, and the exchange is always
 * closed afterwards, even when handle throws.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Stand-in for the SDK's download and statistics servers: one small JDK-only HTTP server on
 * 127.0.0.1 that serves the files of one folder.
 * <ul>
 * <li>GET /NAME sends FOLDER/NAME with Content-Length and Content-MD5, the lower-case hex MD5 of
 * the whole file; with "Range: bytes=N-" it answers 206 with the bytes from N. A missing file
 * gives 404.</li>
 * <li>POST /PATH appends the request body as one line to FOLDER/PATH and answers 200.</li>
 * </ul>
 * It prints one line per request. Run: java stubs/StubServer.java PORT FOLDER
 */
public class StubServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Starts serving folder on port (0 takes a free one); stop it with stop(0). */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } catch (Exception e) {
                // The client went away before the answer was sent.
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, File folder) throws Exception {
        File file = new File(folder, exchange.getRequestURI().getPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " Range: " + range));
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(body);
                out.write('\n');
            }
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
        exchange.getResponseHeaders().set("Content-MD5", String.format("%032x", new BigInteger(1, md5)));
        // "bytes=N-": the digits are N
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        int length = data.length - from;
        exchange.sendResponseHeaders(range == null ? 200 : 206, length == 0 ? -1 : length);
        exchange.getResponseBody().write(data, from, length);
    }

}
