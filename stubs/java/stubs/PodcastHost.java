package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the remote podcast hosts (feeds, episode audio files, stream status pages), which
 * can't be reached here. A small HTTP file server on 127.0.0.1 that the JVM uses as its HTTP proxy:
 * a request for http://HOST/PATH is answered with the file stubs/podcasthost/HOST/PATH, or 404. A
 * host's file live is its live stream, sent whole as audio.
 */
public final class PodcastHost {
    /** The served folder: stubs/podcasthost, found from the working directory (the project root). */
    public static final Path ROOT = Paths.get(System.getProperty("podcasthost.dir", "stubs/podcasthost")).toAbsolutePath();

    private static HttpServer server;
    private static volatile Path root = ROOT;

    private PodcastHost() {
    }

    /** Starts the server once, on a free port of 127.0.0.1, and returns the port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", PodcastHost::serve);
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** Starts the server and points the JVM's HTTP proxy settings at it. */
    public static int startAsProxy() throws IOException {
        int port = start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    /** Serves the files of another folder (laid out like ROOT) from now on; null goes back to ROOT. */
    public static void setRoot(Path dir) {
        root = dir == null ? ROOT : dir.toAbsolutePath();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            // A proxied request carries the absolute URI; a direct one only the path.
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            Path base = root;
            Path file = base.resolve(host).resolve(uri.getPath().replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".mp3") || name.equals("live")) {
            return "audio/mpeg";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
