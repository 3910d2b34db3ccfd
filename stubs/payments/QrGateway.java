// Stand-in for the QR payment gateway that AmpersAndPayAPI's requests go to (not the real one): one URL, the operation
// in header apifx (txnRequest, txnQuery, txnVoid), header hashKey = uppercase hex SHA-256(body + paykey). A requested
// transaction stays unpaid until its payer pays (pay); txnRequest answers when it is paid, or "not paid" after holdMs.
package payments;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class QrGateway {
    public static final String PATH = "/qrpay/services/api/txn";

    private final String mid, tid, paykey;
    private final long holdMs;
    private final Map<String, JSONObject> txns = new LinkedHashMap<>(); // by refNum; state UNPAID, PAID, EXPIRED, VOIDED
    private HttpServer server;
    private long rrn;

    public QrGateway(String mid, String tid, String paykey, long holdMs) {
        this.mid = mid;
        this.tid = tid;
        this.paykey = paykey;
        this.holdMs = holdMs;
    }

    public QrGateway start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(PATH, this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The refNums of the transactions waiting for their payer. */
    public synchronized List<String> pending() {
        List<String> refs = new ArrayList<>();
        txns.forEach((ref, t) -> {
            if (t.getString("state").equals("UNPAID")) refs.add(ref);
        });
        return refs;
    }

    /** The payer pays the transaction; false when it is not waiting for payment. */
    public synchronized boolean pay(String refNum) {
        JSONObject t = txns.get(refNum);
        if (t == null || !t.getString("state").equals("UNPAID")) {
            return false;
        }
        t.put("state", "PAID");
        t.put("rrn", String.format("%012d", ++rrn));
        t.put("schemeId", "01");
        System.out.println("QR gateway: " + refNum + " paid, " + t.getString("txnAmt"));
        notifyAll();
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String op = String.valueOf(ex.getRequestHeaders().getFirst("apifx"));
        JSONObject in;
        try {
            in = JSON.parseObject(body);
        } catch (RuntimeException e) {
            in = null;
        }
        JSONObject out;
        if (!sha256(body + paykey).equals(ex.getRequestHeaders().getFirst("hashKey"))) {
            out = answer("2", "invalid hashKey");
        } else if (in == null || !mid.equals(in.getString("mid")) || !tid.equals(in.getString("tid"))) {
            out = answer("3", "unknown merchant or terminal");
        } else {
            out = switch (op) {
                case "txnRequest" -> request(in);
                case "txnQuery" -> query(in.getString("refNum"));
                case "txnVoid" -> voidTxn(in.getString("refNum"), in.getString("rrn"));
                default -> answer("9", "unknown apifx " + op);
            };
        }
        byte[] bytes = out.toJSONString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private synchronized JSONObject request(JSONObject in) {
        String ref = in.getString("refNum");
        BigDecimal amount;
        try {
            amount = new BigDecimal(in.getString("txnAmt"));
        } catch (RuntimeException e) {
            amount = BigDecimal.ZERO;
        }
        if (ref == null || ref.isEmpty() || txns.containsKey(ref)) {
            return answer("4", "missing or repeated refNum");
        }
        if (amount.signum() <= 0 || amount.stripTrailingZeros().scale() > 2 || in.getString("qrString") == null || in.getString("qrString").isEmpty()) {
            return answer("5", "bad amount or qrString");
        }
        JSONObject t = JSONObject.of("mid", mid, "tid", tid, "refNum", ref, "txnDt", in.getString("txnDt"),
                "txnCurrency", in.getString("txnCurrency"), "txnAmt", amount.setScale(2).toPlainString(), "state", "UNPAID");
        txns.put(ref, t);
        System.out.println("QR gateway: " + ref + " for " + t.getString("txnAmt") + " " + t.getString("txnCurrency") + " waits for its payer");
        long end = System.currentTimeMillis() + holdMs;
        try {
            while (t.getString("state").equals("UNPAID") && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (t.getString("state").equals("UNPAID")) {
            t.put("state", "EXPIRED");
        }
        return query(ref);
    }

    private synchronized JSONObject query(String ref) {
        JSONObject t = txns.get(ref);
        if (t == null) {
            return answer("4", "no such refNum");
        }
        switch (t.getString("state")) {
            case "PAID":
                JSONObject a = answer("0", "approved");
                a.putAll(t);
                a.remove("state");
                return a;
            case "UNPAID":
                return answer("1", "waiting for the payer").fluentPut("refNum", ref);
            default:
                return answer("1", "not paid (" + t.getString("state").toLowerCase() + ")").fluentPut("refNum", ref);
        }
    }

    private synchronized JSONObject voidTxn(String ref, String rrn) {
        JSONObject t = txns.get(ref);
        if (t == null || !t.getString("state").equals("PAID") || !t.getString("rrn").equals(rrn)) {
            return answer("6", "nothing to void");
        }
        t.put("state", "VOIDED");
        return answer("0", "voided").fluentPut("refNum", ref).fluentPut("rrn", rrn);
    }

    private static JSONObject answer(String code, String msg) {
        return JSONObject.of("respCode", code, "respMsg", msg);
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
