/*
 * Checks BarcodeServerService against a local HTTP server on a free loopback port that records
 * each request body and answers 200 with no body. Each test gets a fresh server from
 * startReceiver, and stopReceiver shuts it down. The server's thread fills bodies and the
 * handler's callbacks fill answers. The test thread reads both queues through blocking polls with
 * a timeout, so it never depends on which thread finishes first.
 */
package com.cybevex.barcodr.service;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.Header;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeServerServiceTest {

    /**
     * One entry per request the server took, in arrival order; a request with no body gives an
     * empty array.
     */
    private final BlockingQueue<byte[]> bodies = new LinkedBlockingQueue<>();
    /**
     * Holds status codes from the callbacks, positive on success and negated on failure.
     */
    private final BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
    private HttpServer receiver;

    @Before
    public void startReceiver() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress(); a
        // backlog of 0 takes the system default.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            bodies.add(exchange.getRequestBody().readAllBytes());
            // A length of -1 means no response body is sent.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
    }

    @After
    public void stopReceiver() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        receiver.stop(0);
    }

    private AsyncHttpResponseHandler handler() {
        // true makes the callbacks fire on the request's own pool thread rather than through a
        // Looper, so they run while the test thread blocks in poll.
        return new AsyncHttpResponseHandler(true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                answers.add(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The negation means a failure can never pass an assertEquals against 200.
                answers.add(-statusCode);
            }
        };
    }

    @Test
    public void sendDataPostsEncryptedContentsAndIsAliveReachesTheServer() throws Exception {
        BarcodeServerService service = new BarcodeServerService(RuntimeEnvironment.getApplication(),
                "127.0.0.1", receiver.getAddress().getPort());

        service.sendData("4006381333931", handler());
        // poll gives null after 10 seconds, and unboxing that null throws, so a call that never
        // answers fails the test instead of hanging it.
        assertEquals(200, (int) answers.poll(10, TimeUnit.SECONDS));
        // The body must be Base64 without line wraps, holding RNCryptor-format data that decrypts
        // with the password to the scanned digits.
        byte[] body = Base64.decode(bodies.poll(10, TimeUnit.SECONDS), Base64.NO_WRAP);
        assertEquals("4006381333931", new String(new AES256JNCryptor().decryptData(body, "PASSWORD_PLACEHOLDER".toCharArray())));

        service.isAlive(handler());
        assertEquals(200, (int) answers.poll(10, TimeUnit.SECONDS));
        // isAlive sends a request with an empty body.
        assertEquals(0, bodies.poll(10, TimeUnit.SECONDS).length);

        // A service built without host and port is pointed at the same receiver by setServer.
        BarcodeServerService later = new BarcodeServerService(RuntimeEnvironment.getApplication());
        later.setServer("127.0.0.1", receiver.getAddress().getPort());
        later.isAlive(handler());
        assertEquals(200, (int) answers.poll(10, TimeUnit.SECONDS));
    }
}
