// Stand-in for the engine's release server (https://packages.example/flow-downloader/), which
// can't be had here: a small static HTTPS server that serves a folder's files as they are, a
// single byte range included. The tests also serve their clips with it.
// Run: java stubs/release-server/ReleaseServer.java FOLDER KEYSTORE PASSWORD [PORT, 443]
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
  private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]*)");

  public static void main(String[] args) throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress(args.length > 3 ? Integer.parseInt(args[3]) : 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls(new File(args[1]), args[2].toCharArray())));
    serve(server, new File(args[0])).start();
  }

  /** The TLS context of the server's key and certificate in a PKCS12 keystore. */
  private static SSLContext tls(File keystore, char[] password) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(keystore)) { store.load(input, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    return context;
  }

  /** Answers each path with the file under folder, or 404; "Range: bytes=a-b" gets 206. */
  public static <T extends HttpServer> T serve(T server, File folder) {
    Path root = folder.toPath().toAbsolutePath().normalize();
    server.createContext("/", exchange -> {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!file.startsWith(root) || !Files.isRegularFile(file)) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
      byte[] body = Files.readAllBytes(file);
      int from = 0, to = body.length - 1, code = 200;
      Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
      if (range.matches()) {
        from = Integer.parseInt(range.group(1));
        if (!range.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(range.group(2)));
        code = 206;
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
      }
      exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
      exchange.sendResponseHeaders(code, to - from + 1);
      try (OutputStream output = exchange.getResponseBody()) { output.write(body, from, to - from + 1); }
    });
    return server;
  }
}
