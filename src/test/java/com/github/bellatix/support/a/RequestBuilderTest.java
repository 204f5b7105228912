/*
 * Starts a local HTTP server on a free loopback port that answers every request with status 201
 * and the body "created". It then checks that a request accepting only 200 fails with an
 * IOException, while one accepting both 200 and 201 returns that body.
 */
package com.github.bellatix.support.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

/** A request succeeds only with a status it was told to accept. */
public class RequestBuilderTest {

    @Test
    public void statusNotAcceptedIsRefused() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back through getAddress
        // when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "created".getBytes("UTF-8");
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            try {
                new RequestBuilder().get(url).acceptStatus(new Integer[]{200}).execute();
                // Reaching this line means the 201 response got through although only 200 was
                // accepted.
                fail("201 was not accepted");
            } catch (IOException expected) {
            }
            assertEquals("created", new RequestBuilder().get(url).acceptStatus(new Integer[]{200, 201}).execute().getString());
        } finally {
            server.stop(0);
        }
    }
}
