// Stand-in for the HTTP bridge to the HNL card reader (not the real one): GET /hnlReader/open, /hnlReader/saleData and
// /hnlReader/close answer {ecode}; the sale result is then POSTed as JSON to the callback that open gave. A sale is
// approved only when a card is presented (presentCard); no card in time gives a result that is not "00".
package payments;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static java.nio.charset.StandardCharsets.UTF_8;

public class HnlBridge {
    private final long cardWaitMs;
    private final Cards cards = new Cards();
    private HttpServer server;
    private String callback; // set by open, null while closed
    private boolean selling;
    private int invoice;

    /** cardWaitMs: how long a sale waits for a card. */
    public HnlBridge(long cardWaitMs) {
        this.cardWaitMs = cardWaitMs;
    }

    public HnlBridge start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/hnlReader/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        cards.cancel();
        server.stop(0);
    }

    /** A card is held to the reader; true when a sale was waiting for it. */
    public boolean presentCard(String pan) {
        return cards.present(pan);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        JSONObject answer;
        synchronized (this) {
            answer = switch (ex.getRequestURI().getPath()) {
                case "/hnlReader/open" -> open(p);
                case "/hnlReader/saleData" -> sale(p);
                case "/hnlReader/close" -> close();
                default -> JSONObject.of("ecode", 9, "emsg", "unknown action");
            };
        }
        byte[] out = answer.toJSONString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject open(Map<String, String> p) {
        String cb = p.getOrDefault("callback", "");
        if (!cb.startsWith("http://") || p.getOrDefault("port", "").isEmpty()) {
            return JSONObject.of("ecode", 1, "emsg", "open needs a callback and the reader's port");
        }
        callback = cb;
        System.out.println("HNL bridge: reader open on " + p.get("port") + " at " + p.get("buadrate") + ", results to " + cb);
        return JSONObject.of("ecode", 0, "emsg", "open");
    }

    private JSONObject close() {
        callback = null;
        cards.cancel();
        return JSONObject.of("ecode", 0, "emsg", "closed");
    }

    private JSONObject sale(Map<String, String> p) {
        if (callback == null) {
            return JSONObject.of("ecode", 1, "emsg", "reader not open");
        }
        if (selling) {
            return JSONObject.of("ecode", 2, "emsg", "a sale is in progress");
        }
        long amount, tax;
        try {
            amount = Long.parseLong(p.getOrDefault("amount", ""));
            tax = Long.parseLong(p.getOrDefault("taxAmount", "0"));
        } catch (NumberFormatException e) {
            return JSONObject.of("ecode", 3, "emsg", "bad amount");
        }
        if (amount <= 0 || tax < 0 || tax > amount) {
            return JSONObject.of("ecode", 3, "emsg", "bad amount");
        }
        selling = true;
        String to = callback;
        CompletableFuture<String> sale = cards.await();
        System.out.println("HNL bridge: sale of " + amount / 100.0 + " (tax " + tax / 100.0 + ") waiting for a card");
        Thread thread = new Thread(() -> result(to, sale, amount, tax), "HnlBridge-sale");
        thread.setDaemon(true);
        thread.start();
        return JSONObject.of("ecode", 0, "emsg", "sale started");
    }

    // AMOUNT is the sum charged less its tax, TAX_AMOUNT that tax: together they are the sum charged.
    private void result(String to, CompletableFuture<String> sale, long amount, long tax) {
        String pan = cards.card(sale, cardWaitMs);
        JSONObject r;
        synchronized (this) {
            selling = false;
            if (pan == null && callback == null) {
                return; // closed while waiting: the sale was cancelled
            }
            boolean ok = pan != null && Cards.approved(pan);
            r = JSONObject.of("RESULT", pan == null ? "TO" : ok ? "00" : "05", "AMOUNT", String.valueOf(amount - tax),
                    "TAX_AMOUNT", String.valueOf(tax), "TERMINAL", "6000000000");
            if (pan != null) {
                r.put("MASK_PAN", Cards.mask(pan));
            }
            if (ok) {
                invoice++;
                r.put("APPR_CODE", Cards.digits((long) (Math.random() * 1_000_000), 6));
                r.put("RRN", Cards.digits(System.currentTimeMillis() / 1000, 6) + Cards.digits(invoice, 6));
                r.put("INVNO", Cards.digits(invoice, 6));
            }
        }
        System.out.println("HNL bridge: result " + r);
        post(to, r.toJSONString());
    }

    // The bridge runs beside the kiosk: a callback host that is an address of this machine is reached on loopback.
    private static void post(String url, String json) {
        try {
            URI uri = URI.create(url);
            InetAddress host = InetAddress.getByName(uri.getHost());
            if (NetworkInterface.getByInetAddress(host) != null) {
                uri = new URI("http", null, InetAddress.getLoopbackAddress().getHostAddress(), uri.getPort(), uri.getPath(), null, null);
            }
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(UTF_8));
            }
            c.getInputStream().readAllBytes();
            c.disconnect();
        } catch (Exception e) {
            System.out.println("HNL bridge: callback to " + url + " failed: " + e);
        }
    }
}
