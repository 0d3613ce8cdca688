/*
 * Stand-in for the outside score server, which is not rebuilt. Run as
 * `java stubs/ScoreServer.java <port>`; the game's JVM reaches it as its HTTP proxy, so the
 * request line carries the whole URL. A GET whose path ends in /score.php is answered 200 with a
 * short text, and its query value "a" is appended as it came, one a line, to received-scores.txt
 * in the working directory. Anything else gets 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class ScoreServer {
    public static void main(String[] args) throws Exception {
        Path file = Path.of("received-scores.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String value = null;
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/score.php")
                    && query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("a=")) {
                        value = pair.substring(2);
                    }
                }
            }
            byte[] body = (value == null ? "not found" : "score received").getBytes(StandardCharsets.UTF_8);
            if (value != null) {
                Files.writeString(file, value + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            exchange.sendResponseHeaders(value == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + args[0] + ", writing " + file.toAbsolutePath());
    }
}
