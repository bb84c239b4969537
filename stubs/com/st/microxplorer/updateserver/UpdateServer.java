// Stand-in for the update server on the internet: a small file server on 127.0.0.1 (JDK
// com.sun.net.httpserver) answering GET and HEAD with the files of a folder.
package com.st.microxplorer.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the files of a folder: GET answers the file, HEAD its headers only (with the
 * Content-Length), and a file that the folder lacks (or a path leaving it) gives 404.
 * Start: {@code java -cp <classes> com.st.microxplorer.updateserver.UpdateServer [folder [port]]}
 * (defaults stubs/server and 18080, the address of infos.properties); a folder that does not
 * exist yet is first filled with the {@link SampleContent}.
 */
public final class UpdateServer {

  private UpdateServer() {
  }

  /**
   * Starts serving a folder on 127.0.0.1.
   *
   * @param folder the folder whose files are served
   * @param port the port to listen on
   * @return the running server; {@code stop(0)} ends it
   * @throws IOException when the port cannot be bound
   */
  public static HttpServer start(Path folder, int port) throws IOException {
    Path root = folder.toAbsolutePath().normalize();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try (exchange) {
        answer(exchange, root);
      }
    });
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, Path root) throws IOException {
    String method = exchange.getRequestMethod();
    if (!method.equals("GET") && !method.equals("HEAD")) {
      exchange.getResponseHeaders().set("Allow", "GET, HEAD");
      exchange.sendResponseHeaders(405, -1);
      return;
    }
    Path file = root.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
    if (!file.startsWith(root) || !Files.isRegularFile(file)) {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    long size = Files.size(file);
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    if (method.equals("HEAD")) {
      exchange.getResponseHeaders().set("Content-Length", Long.toString(size));
      exchange.sendResponseHeaders(200, -1);
    } else {
      // -1 (no body) for an empty file: 0 would mean a chunked body
      exchange.sendResponseHeaders(200, (size == 0) ? -1 : size);
      try (OutputStream body = exchange.getResponseBody()) {
        Files.copy(file, body);
      }
    }
  }

  /**
   * @param args [folder [port]], defaults stubs/server and 18080
   * @throws IOException when the port cannot be bound
   */
  public static void main(String[] args) throws IOException {
    Path folder = Paths.get((args.length > 0) ? args[0] : "stubs/server");
    int port = (args.length > 1) ? Integer.parseInt(args[1]) : 18080;
    if (!Files.exists(folder)) {
      SampleContent.write(folder);
    }
    start(folder, port);
    System.out.println("Serving " + folder.toAbsolutePath() + " on http://127.0.0.1:" + port + "/");
  }
}
