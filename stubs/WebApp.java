// Stand-in for the web app at the `domain` setting (src/main/res/values/strings.xml): it serves no pages,
// answers every request with 200 and prints what it got, so that location reports, registration ids and
// crash reports can be seen arriving. Run it with: java stubs/WebApp.java
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class WebApp {
  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
    server.createContext("/", exchange -> {
      String query = exchange.getRequestURI().getRawQuery();
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
          + (query == null ? "" : " query: " + URLDecoder.decode(query, StandardCharsets.UTF_8)));
      try (InputStream body = exchange.getRequestBody()) {
        String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
          if (!field.isEmpty()) {
            System.out.println("  form " + URLDecoder.decode(field, StandardCharsets.UTF_8));
          }
        }
      }
      byte[] page = "<html><body>info-radar web app stand-in</body></html>".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, page.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(page);
      }
    });
    server.start();
    System.out.println("Web app stand-in listening on http://localhost:8080/");
  }
}
