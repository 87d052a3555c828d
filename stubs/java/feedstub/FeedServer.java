/*
 * A stand-in for the podcast's feed host, which the machines here cannot reach: a small HTTP
 * server on 127.0.0.1 that serves the files of one folder (stubs/site: the feed and its episode
 * files). The runs point the JVM's HTTP proxy at it, so requests for the feed host arrive here in
 * absolute form ("GET http://host/podcast/feed.xml"); plain origin-form requests work too. The
 * request's path names a file under the folder, whatever the host.
 */
package feedstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FeedServer {

    private final HttpServer server;
    private final Path root;

    private FeedServer(HttpServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    /** Serves root on 127.0.0.1 at port (0 = a free port). */
    public static FeedServer start(Path root, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        FeedServer feed = new FeedServer(server, root.toAbsolutePath().normalize());
        server.createContext("/", feed::handle);
        server.start();
        return feed;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // getPath() is the decoded path of origin-form and absolute-form requests alike.
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = Files.size(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file));
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            if ("HEAD".equals(exchange.getRequestMethod()) || length == 0) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    /** Arguments: the folder to serve and the port (0 = a free port). Prints the port. */
    public static void main(String[] args) throws IOException {
        FeedServer feed = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println(feed.port());
    }
}
