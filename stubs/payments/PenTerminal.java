// Stand-in for the PEN card terminal's HTTP API that PenReaderService calls (not the real terminal): POST
// /API_PPAD/login gives a token; /API_PPAD/procesarTransaccion with "Bearer <token>" runs 01 sale, 06 cancel,
// 11 reprint, 09/10 reports and 12 batch close on its own batch. A sale is approved only when a card is presented.
package payments;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PenTerminal {
    private final String user, password;
    private final long cardWaitMs;
    private final Cards cards = new Cards();
    private final Set<String> tokens = new HashSet<>();
    private final List<JSONObject> batch = new ArrayList<>(); // approved sales since the last close
    private HttpServer server;
    private boolean selling;
    private int trace, lot = 1;

    /** cardWaitMs: how long a sale waits for a card before the terminal cancels it. */
    public PenTerminal(String user, String password, long cardWaitMs) {
        this.user = user;
        this.password = password;
        this.cardWaitMs = cardWaitMs;
    }

    public PenTerminal start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/API_PPAD/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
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

    /** A card is held to the terminal; true when a sale was waiting for it. */
    public boolean presentCard(String pan) {
        return cards.present(pan);
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject in;
        try {
            in = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        } catch (RuntimeException e) {
            in = null;
        }
        int status = 200;
        JSONObject out;
        String path = ex.getRequestURI().getPath(), auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (in == null || !"POST".equals(ex.getRequestMethod())) {
            status = 400;
            out = JSONObject.of("status", 400, "response_code", "30", "message", "Formato invalido");
        } else if (path.equals("/API_PPAD/login")) {
            synchronized (this) {
                if (user.equals(in.getString("ecr_usuario")) && password.equals(in.getString("ecr_password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    out = JSONObject.of("resultado", "00", "mensaje", "OK", "token", token);
                } else {
                    status = 401;
                    out = JSONObject.of("status", 401, "resultado", "01", "mensaje", "Usuario o clave incorrecta");
                }
            }
        } else if (!path.equals("/API_PPAD/procesarTransaccion")) {
            status = 404;
            out = JSONObject.of("status", 404, "message", "No existe " + path);
        } else if (!auth.startsWith("Bearer ") || !valid(auth.substring(7))) {
            status = 401;
            out = JSONObject.of("status", 401, "message", "Token invalido");
        } else {
            out = transaction(in);
        }
        byte[] body = out.toJSONString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private synchronized boolean valid(String token) {
        return tokens.contains(token);
    }

    private JSONObject transaction(JSONObject in) {
        String type = String.valueOf(in.getString("ecr_transaccion"));
        System.out.println("PEN terminal: transaction " + type + " " + in);
        if (type.equals("01")) {
            return sale(in);
        }
        synchronized (this) {
            switch (type) {
                case "06": {
                    JSONObject s = find(in.getString("ecr_data_adicional"));
                    if (s == null || s.getBooleanValue("anulada")) {
                        return answer("25", "Transaccion no encontrada");
                    }
                    if (!s.getString("amount").equals(cents(in.getString("ecr_amount")))) {
                        return answer("13", "Monto no coincide");
                    }
                    s.put("anulada", true);
                    return answer("00", "ANULACION APROBADA").fluentPut("print_data", voucher(s, "ANULACION"));
                }
                case "11": {
                    JSONObject s = find(in.getString("ecr_data_adicional"));
                    return s == null ? answer("25", "Transaccion no encontrada")
                            : answer("00", "OK").fluentPut("print_data", voucher(s, "DUPLICADO"));
                }
                case "09": {
                    StringBuilder text = new StringBuilder(head("REPORTE DETALLADO"));
                    for (JSONObject s : batch) {
                        text.append(s.getString("trace_number")).append(' ').append(s.getString("card")).append(' ')
                                .append(money(s.getString("amount"))).append(s.getBooleanValue("anulada") ? " ANULADA" : "").append('\n');
                    }
                    return answer("00", "OK").fluentPut("print_data", text + totals());
                }
                case "10":
                    return answer("00", "OK").fluentPut("print_data", head("REPORTE TOTAL") + totals());
                case "12": {
                    String text = head("CIERRE DE LOTE " + Cards.digits(lot, 6)) + totals();
                    batch.clear();
                    lot++;
                    return answer("00", "CIERRE OK").fluentPut("print_data", text);
                }
                default:
                    return answer("12", "Transaccion invalida");
            }
        }
    }

    private JSONObject sale(JSONObject in) {
        String amount = cents(in.getString("ecr_amount"));
        if (amount == null || !"604".equals(in.getString("ecr_currency_code"))) {
            return answer("13", "Monto invalido");
        }
        CompletableFuture<String> card;
        synchronized (this) {
            if (selling) {
                return answer("91", "Terminal ocupado");
            }
            selling = true;
            card = cards.await();
        }
        System.out.println("PEN terminal: sale of " + money(amount) + " waiting for a card");
        String pan = cards.card(card, cardWaitMs);
        synchronized (this) {
            selling = false;
            if (pan == null) {
                return answer("77", "Operacion cancelada");
            }
            if (!Cards.approved(pan)) {
                return answer("05", "DENEGADA");
            }
            JSONObject s = JSONObject.of("approval_code", Cards.digits((long) (Math.random() * 1_000_000), 6), "amount", amount,
                    "card_id", pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : "DEBITO", "card", Cards.mask(pan),
                    "trace_number", Cards.digits(++trace, 6), "date", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
            batch.add(s);
            JSONObject a = answer("00", "APROBADO");
            a.putAll(s);
            return a;
        }
    }

    private JSONObject find(String trace) {
        for (int i = batch.size() - 1; i >= 0; i--) {
            if (trace == null || trace.isEmpty() || batch.get(i).getString("trace_number").equals(trace)) {
                return batch.get(i);
            }
        }
        return null;
    }

    private static JSONObject answer(String code, String message) {
        return JSONObject.of("response_code", code, "message", message);
    }

    private static String cents(String amount) {
        return amount != null && amount.matches("\\d{1,9}") && Long.parseLong(amount) > 0 ? String.valueOf(Long.parseLong(amount)) : null;
    }

    private static String money(String cents) {
        return String.format("S/ %d.%02d", Long.parseLong(cents) / 100, Long.parseLong(cents) % 100);
    }

    private String head(String title) {
        return title + "\nLOTE " + Cards.digits(lot, 6) + "  " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()) + "\n";
    }

    private String voucher(JSONObject s, String title) {
        return head(title) + "TARJETA " + s.getString("card") + " " + s.getString("card_id") + "\nREF " + s.getString("trace_number")
                + "  AUT " + s.getString("approval_code") + "\nTOTAL " + money(s.getString("amount")) + "\n";
    }

    private String totals() {
        long sales = 0, cancels = 0, n = 0, m = 0;
        for (JSONObject s : batch) {
            if (s.getBooleanValue("anulada")) {
                m++;
                cancels += s.getLongValue("amount");
            } else {
                n++;
                sales += s.getLongValue("amount");
            }
        }
        return "VENTAS " + n + "  " + money(String.valueOf(sales)) + "\nANULACIONES " + m + "  " + money(String.valueOf(cancels)) + "\n";
    }
}
