/*
 * Loopback HTTP server on localhost:8080 for the tests. Each request is queued as one line holding
 * the method, the URI and the URL-decoded body, and is answered with the current status and no
 * body. Tests read the queue with nextRequest. close() waits for pending AsyncTasks before
 * stopping the server, so no report is still being sent when the port is freed.
 */
package com.telbevan.info_radar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/** The web app at the domain setting, on loopback: records each request as "METHOD uri [decoded form]". */
class TestWebApp implements AutoCloseable {
  final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
  /**
   * volatile because the test thread sets it while server threads read it.
   */
  volatile int status = 200;
  private final HttpServer server;

  TestWebApp() throws IOException {
    // Binds port 8080, so a second instance open at the same time fails with an IOException.
    server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
    server.createContext("/", exchange -> {
      String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8);
      // trim() drops the trailing space left when the body is empty, as it is for a GET.
      requests.add((exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form).trim());
      // A length of -1 means the response has no body.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
  }

  String nextRequest() throws InterruptedException {
    // Returns null after ten seconds without a request.
    return requests.poll(10, SECONDS);
  }

  /** Waits until the AsyncTasks executed so far have run: they share one serial executor. */
  static void awaitAsyncTasks() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // A task on the serial executor runs only after everything queued before it, so this countdown
    // shows that those tasks have finished.
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    if (!done.await(10, SECONDS)) {
      throw new AssertionError("AsyncTasks still running");
    }
  }

  @Override
  public void close() throws InterruptedException {
    awaitAsyncTasks();
    server.stop(0);
  }
}
