/*
 * Starts a local HTTP server before each test and points both SPUtils' SERVER_IP and JsonAPI's
 * static server address at it. RequestManager then sends a GET query, a form POST and an internal
 * JSON request to it. The server queues every request it receives, so the assertions check the
 * method, the URI, the headers and the body as they arrived. Server, Req and listener() are also
 * used by AmpersAndPayAPITest.
 */
package com.aldezo.selfpay.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.http.internal.TaxPayerQueryRequest;
import com.aldezo.selfpay.util.SPUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** How RequestManager puts the parking server's GET and form requests and the internal API's JSON on the wire. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    /**
     * One received request: the method, the raw URI with its query, the headers and the body
     * decoded as UTF-8.
     */
    record Req(String method, String uri, Headers headers, String body) {}

    /** Local HTTP server that answers {} and hands over each request it got. */
    static final class Server implements AutoCloseable {
        /**
         * The handler runs on the server's thread and the test reads on its own, so a blocking
         * queue passes requests between them.
         */
        final BlockingQueue<Req> got = new LinkedBlockingQueue<>();
        final HttpServer http;

        Server() throws IOException {
            // Port 0 lets the system pick a free port; hostPort() reports the one chosen.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                got.add(new Req(ex.getRequestMethod(), ex.getRequestURI().toString(), ex.getRequestHeaders(),
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                // The declared length of 2 matches the "{}" body written next.
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("{}".getBytes());
                // Closing the exchange ends the response, so the client's call can complete.
                ex.close();
            });
            http.start();
        }

        String hostPort() {
            return "127.0.0.1:" + http.getAddress().getPort();
        }

        Req next() throws InterruptedException {
            // Waits up to 10 seconds for the next request; a null means none arrived, and the test
            // fails here.
            Req r = got.poll(10, TimeUnit.SECONDS);
            assertNotNull(r);
            return r;
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }

    /**
     * A listener that ignores every callback, so tests check only what went on the wire; its
     * constructor is given null in place of a context.
     */
    static BaseHttpListener<JSONObject> listener() {
        return new BaseHttpListener<JSONObject>(null) {
            public void onStart() {}
            public void onSuccess(JSONObject bean) {}
            public void onFail() {}
            public void onCompleted() {}
        };
    }

    private Server server;

    @Before
    public void start() throws IOException {
        server = new Server();
        // Both are set because the app reads the server address from preferences and from
        // JsonAPI's static field.
        SPUtils.getInstance().putString("SERVER_IP", server.hostPort());
        JsonAPI.setServerIp(server.hostPort());
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * The arguments are taken as key and value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Bundle bundle(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return b;
    }

    /** GET: action is the path under the API base, the other keys the query (a null value as "null"), appCode=1 last. */
    @Test
    public void getQuery() throws Exception {
        new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL, bundle("action", "cashOpt", "operator", "op1", "content", null), listener());
        Req r = server.next();
        assertEquals("GET", r.method());
        // The "action" key never appears in the query; it becomes the last part of the path.
        String[] pathQuery = r.uri().split("\\?");
        assertEquals("/selfpay/api/cashOpt", pathQuery[0]);
        List<String> query = Arrays.asList(pathQuery[1].split("&"));
        // Only the set of the first two parameters is compared, because their order follows the
        // Bundle and is not fixed.
        assertEquals(Set.of("operator=op1", "content=null"), new HashSet<>(query.subList(0, 2)));
        // appCode=1 is appended after all Bundle values.
        assertEquals(List.of("appCode=1"), query.subList(2, query.size()));
        new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL, bundle("action", "cfg"), listener());
        // With no other keys, the query holds appCode alone.
        assertEquals("/selfpay/api/cfg?appCode=1", server.next().uri());
        // a value with "&", "=" or "#" stays one parameter; JsonAPI's own URL-encoded invoiceQrCode is not encoded twice
        new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.checkPromoCode("A&B=1#2", "20555555551|01|F001|1 2"), listener());
        Set<String> decoded = new HashSet<>();
        // Splitting on '&' before decoding shows that "&", "=" and "#" inside a value were
        // encoded; one decode giving back the raw QR shows it was not encoded twice.
        for (String pair : server.next().uri().split("\\?")[1].split("&")) decoded.add(URLDecoder.decode(pair, StandardCharsets.UTF_8));
        assertEquals(Set.of("promoCode=A&B=1#2", "invoiceQrCode=20555555551|01|F001|1 2", "appCode=1"), decoded);
    }

    /** Form POST: action is the path, null values are left out, appCode=1 is added. */
    @Test
    public void postForm() throws Exception {
        // remarks is null here, unlike the GET case, where a null value is sent as "null".
        new RequestManager().doPostRequest(JsonAPI.BASE_REQUEST_URL, bundle("action", "chargeResult", "plate", "ABC1", "remarks", null), listener());
        Req r = server.next();
        assertEquals("POST", r.method());
        assertEquals("/selfpay/api/chargeResult", r.uri());
        assertTrue(r.headers().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // A set is compared because the form fields have no fixed order.
        assertEquals(Set.of("plate=ABC1", "appCode=1"), new HashSet<>(Arrays.asList(r.body().split("&"))));
    }

    /** Internal API: JSON posted to base + the method's URI, with the stored deviceId as remoteDeviceId and a 12-hex requestId. */
    @Test
    public void internalJson() throws Exception {
        // deviceId is stored as a long and must be echoed back as remoteDeviceId.
        SPUtils.getInstance().putLong("deviceId", 77L);
        TaxPayerQueryRequest query = new TaxPayerQueryRequest();
        query.setTaxPayerId("20123456789");
        // The request's own URI, /internal/invoice/queryTaxPayer, is appended to the internal base
        // URL.
        new RequestManager().doPostInternalRequest(JsonAPI.getInternalApiBaseUrl(), query, new InternalApiResponseListener<>(null));
        Req r = server.next();
        assertEquals("POST", r.method());
        assertEquals("/internal/invoice/queryTaxPayer", r.uri());
        assertTrue(r.headers().getFirst("Content-Type").startsWith("application/json"));
        JSONObject body = JSON.parseObject(r.body());
        assertEquals(77L, body.getLongValue("remoteDeviceId"));
        // requestId is a fresh value per request, so only its form is checked: twelve lowercase
        // hex digits.
        assertTrue(body.getString("requestId").matches("[0-9a-f]{12}"));
        assertEquals("20123456789", body.getString("taxPayerId"));
    }
}
