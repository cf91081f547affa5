/*
 * Stand-in for a remote HTTP Maven repository, what a repository manager such as Nexus or
 * Artifactory would be for a user of the library. It serves one folder over HTTP on 127.0.0.1:
 * GET and HEAD answer with the file at the request's path, or 404 when there is none; PUT stores
 * the request's body at that path and answers 201. No other method is served.
 *
 * From a shell:  java stubs/HttpMavenRepository.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * A folder served as a remote Maven repository over HTTP.
 */
public class HttpMavenRepository {

    /** The server. */
    private final HttpServer server;

    /**
     * Starts serving the folder on 127.0.0.1 at the given port, or at a free one for port 0.
     *
     * @param port the port
     * @param folder the folder
     * @throws IOException if the port cannot be bound
     */
    public HttpMavenRepository(int port, final Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder.resolve(exchange.getRequestURI().getPath().substring(1)));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * Answers one request for the file at the given path.
     *
     * @param exchange the exchange
     * @param file the file the request's path names
     * @throws IOException if the file or the connection fails
     */
    private static void handle(HttpExchange exchange, Path file) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("PUT")) {
            Files.createDirectories(file.getParent());
            try (InputStream body = exchange.getRequestBody()) {
                Files.copy(body, file, StandardCopyOption.REPLACE_EXISTING);
            }
            exchange.sendResponseHeaders(201, -1);
        } else if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.sendResponseHeaders(405, -1);
        } else if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(Files.size(file)));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file, body);
            }
        }
    }

    /**
     * Port.
     *
     * @return the port it listens on
     */
    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Stops serving.
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * Serves the folder given as the second argument at the port given as the first.
     *
     * @param args the port and the folder
     * @throws IOException if the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        HttpMavenRepository repository = new HttpMavenRepository(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + args[1] + " at http://127.0.0.1:" + repository.port() + "/");
    }
}
