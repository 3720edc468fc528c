package com.dalravik.djsiulremixoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A small HTTP server on 127.0.0.1 that the download tests point their track addresses at.
 */
class TrackServer {

    private final HttpServer server;

    TrackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void serve(String path, int status, String contentType, byte[] body) {
        serve(path, status, contentType, body, body.length, null);
    }

    /** Sends the first part of the body, then waits for the gate before sending the rest. */
    void serve(String path, int status, String contentType, byte[] body, int firstPart, CountDownLatch gate) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // A zero-length body makes HttpServer send chunked encoding instead of a fixed length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, firstPart);
                // Flushing pushes the first part to the client before the wait, so a test can
                // observe a partly received track.
                out.flush();
                if (gate != null) {
                    // After ten seconds the rest is sent even if the gate never opens.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(body, firstPart, body.length - firstPart);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
    }

    void stop() {
        server.stop(0);
    }
}
