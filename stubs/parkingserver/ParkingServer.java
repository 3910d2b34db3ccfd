// Stand-in for the parking server that the kiosk app calls (not the real one): /selfpay/api/<action>, the /internal
// invoice API and the advert/photo files, working from parking-data.json plus what the app sends (kept in memory).
package parkingserver;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ParkingServer {
    private static final String PICS = "/WORK/AUTOPAY/apmpic/";
    private static final long MINUTE = 60_000L, DAY = 1440 * MINUTE;

    private final Path picDir;
    private final JSONObject data;
    private final List<JSONObject> cars, cards;
    private final List<JSONObject> payments = new ArrayList<>(), recharges = new ArrayList<>(), cash = new ArrayList<>(),
            validations = new ArrayList<>(), invoices = new ArrayList<>();
    private final Map<String, JSONObject> kiosks = new HashMap<>();
    private final Map<String, String> kioskAt = new HashMap<>(); // remote address -> imei of its last heart
    private final Map<String, Long> counters = new HashMap<>();
    private HttpServer server;

    public ParkingServer(Path dataFile) throws IOException {
        picDir = dataFile.toAbsolutePath().resolveSibling("apmpic");
        data = JSON.parseObject(Files.readString(dataFile));
        long now = System.currentTimeMillis();
        cars = data.getJSONArray("cars").toList(JSONObject.class);
        cars.forEach(c -> c.put("inTime", now - c.getLongValue("minutesAgo") * MINUTE));
        cards = data.getJSONArray("monthlyCards").toList(JSONObject.class);
        cards.forEach(c -> {
            c.put("validStart", now - c.getLongValue("validStartDaysAgo") * DAY);
            c.put("validEnd", now + c.getLongValue("validEndDaysFromNow") * DAY);
        });
        counters.put("taxNo", cfg().getLongValue("taxNo") - 1);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/parkingserver/parking-data.json");
        ParkingServer ps = new ParkingServer(file);
        ps.start(port);
        System.out.println("Parking server stand-in listening on port " + ps.getPort() + " (SERVER_IP = <this host>:"
                + ps.getPort() + "), data " + file.toAbsolutePath() + "; state at /state");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> payments() { return new ArrayList<>(payments); }

    public synchronized List<JSONObject> cashOperations() { return new ArrayList<>(cash); }

    public synchronized List<JSONObject> validations() { return new ArrayList<>(validations); }

    public synchronized List<JSONObject> invoices() { return new ArrayList<>(invoices); }

    public synchronized Map<String, JSONObject> kiosks() { return new HashMap<>(kiosks); } // by imei: last heart's status, downloads

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json;charset=UTF-8";
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        byte[] out;
        int status = 200;
        synchronized (this) {
            if (path.startsWith(PICS) && path.indexOf('/', PICS.length()) < 0 && Files.isRegularFile(picDir.resolve(path.substring(PICS.length())))) {
                Path file = picDir.resolve(path.substring(PICS.length()));
                out = Files.readAllBytes(file);
                type = Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(file.toString()), "application/octet-stream");
            } else if (path.startsWith("/selfpay/api/")) {
                boolean form = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded");
                out = api(path.substring(13), ex.getRequestURI().getRawQuery() + "&" + (form ? body : ""),
                        ex.getRemoteAddress().getAddress().getHostAddress()).toJSONString().getBytes(UTF_8);
            } else if (path.startsWith("/internal/")) {
                out = internal(path.substring(9), body).toJSONString().getBytes(UTF_8);
            } else if (path.equals("/state")) {
                out = JSONObject.of("cars", cars, "monthlyCards", cards, "payments", payments, "recharges", recharges, "cash", cash,
                        "validations", validations, "invoices", invoices, "kiosks", kiosks).toJSONString().getBytes(UTF_8);
            } else {
                status = 404;
                out = fail("not found: " + path).toJSONString().getBytes(UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return p;
    }

    // ---- /selfpay/api: answers {"code":1,...}, or {"code":0,"msg":...} for input it cannot serve

    private JSONObject api(String action, String query, String remote) {
        try {
            Req p = new Req(params(query));
            if (!"1".equals(p.get("appCode"))) return fail("unknown appCode");
            switch (action) {
                case "heart": return heart(p, remote);
                case "cfg": case "chargeCfg": return download(action, remote);
                case "charge": return charge(p);
                case "chargeResult": return chargeResult(p);
                case "updateTax": return updateTax(p);
                case "login": return login(p);
                case "cardInfo": return cardInfo(p);
                case "rechargeResult": return rechargeResult(p);
                case "findCar": return findCar(p);
                case "findChangeBean": return findChange(p);
                case "changeResult": return changeResult(p);
                case "checkPromoCode": return checkPromoCode(p);
                case "validate": return validate(p);
                case "cashOpt": case "cashDetail": return keepCash(action, p);
                default: return fail("unknown action: " + action);
            }
        } catch (IllegalArgumentException e) {
            return fail(e.getMessage());
        } catch (RuntimeException e) {
            return fail(e.toString());
        }
    }

    private JSONObject heart(Req p, String remote) {
        String imei = p.need("imei");
        JSONObject kiosk = kiosks.computeIfAbsent(imei, k -> JSONObject.of("downloaded", new JSONArray()));
        kiosk.putAll(JSONObject.of("statuCode", p.get("statuCode"), "statuMsg", p.get("statuMsg"), "version", p.get("version"),
                "address", remote, "lastHeart", System.currentTimeMillis()));
        kioskAt.put(remote, imei);
        JSONArray done = kiosk.getJSONArray("downloaded");
        return JSONObject.of("time", System.currentTimeMillis(), "timeZone", data.getFloatValue("timeZone"),
                "downloadCfg", done.contains("cfg") ? 0 : 1, "downloadChargeCfg", done.contains("chargeCfg") ? 0 : 1);
    }

    // cfg and chargeCfg carry no kiosk id, so the download is booked to the kiosk whose heart came from that address.
    private JSONObject download(String kind, String remote) {
        JSONObject kiosk = kiosks.get(kioskAt.get(remote));
        if (kiosk != null && !kiosk.getJSONArray("downloaded").contains(kind)) kiosk.getJSONArray("downloaded").add(kind);
        return data.getJSONObject(kind);
    }

    private JSONObject charge(Req p) {
        JSONObject car = car(p.get("cardNo"), p.get("plate"));
        if (car == null) return fail("not parking");
        long now = System.currentTimeMillis(), inTime = car.getLongValue("inTime");
        String code = p.get("promoCode"), qr = p.get("invoiceQrCode"), failed = null;
        if (code.isEmpty()) code = qr.split("\\|")[0];
        JSONObject promo = null;
        if (!code.isEmpty()) {
            promo = promo(code);
            if (promo == null || !purchaseOk(promo, qr)) {
                failed = promo == null ? "Unknown promo code " + code : "The purchase is below " + promo.get("minPurchase");
                promo = null;
            }
        } else {
            JSONObject v = find(validations, x -> sameCard(x.getString("cardNo"), car.getString("cardNo")));
            if (v != null) promo = promo(v.getString("promoCode"));
        }
        boolean exclusive = cfg().getIntValue("doesItIncludeTaxes", 1) == 0;
        double settled = 0, payed = 0; // fee already covered (before tax) and money already paid by this stay's payments
        for (JSONObject pay : payments) {
            if (sameCard(pay.getString("cardNo"), car.getString("cardNo")) && pay.getLongValue("inTime") == inTime && pay.getIntValue("paymentstate") == 2) {
                settled += pay.getDoubleValue("needMoney") - (exclusive ? pay.getDoubleValue("taxMoney") : 0);
                payed += pay.getDoubleValue("amount");
            }
        }
        double fee = validCard(car, now) ? 0 : fee(inTime, now), need = Math.max(0, round(fee - settled, 2)), discount = 0;
        if (promo != null) {
            double value = promo.getDoubleValue("value");
            switch (promo.getString("type")) {
                case "percent": discount = need * value / 100; break;
                case "money": discount = value; break;
                case "minutes": discount = need - Math.max(0, fee(inTime + (long) value * MINUTE, now) - settled); break;
                default: break;
            }
        }
        discount = round(Math.min(discount, need), 2);
        double money = round(need - discount, 2), rate = cfg().getDoubleValue("taxRate"), tax = 0;
        if (rate > 0) { // same conventions as the app's ChargeService
            if (exclusive) {
                tax = round(rate * money / 100, 2);
                money = round(money + tax, 2);
                need = round(need + tax, 1);
            } else {
                tax = round(rate * money / (100 + rate), 2);
            }
        }
        double payMoney = round(money, 1);
        return JSONObject.of("code", 1, "plate", car.getString("plate"), "cardNo", car.getString("cardNo"), "photos", car.getString("photos"),
                "inTime", inTime, "paidTime", now, "needMoney", need, "discoutMoney", discount, "payedMoney", round(payed, 2),
                "payMoney", payMoney, "taxRate", rate, "taxMoney", tax, "rounding", round(money - payMoney, 2),
                "promoCode", promo == null ? "" : promo.getString("code"), "carType", car.getIntValue("carType"))
                .fluentPut("discountFailedI18nKey", failed == null ? null : "discount_failed")
                .fluentPut("discountFailedMessage", failed);
    }

    // First freeMinutes free; then each started hour of the stay costs pricePerHour, at most dailyCap per started day.
    private double fee(long from, long to) {
        JSONObject t = data.getJSONObject("tariff");
        long minutes = (to - from + MINUTE - 1) / MINUTE;
        if (minutes <= t.getIntValue("freeMinutes")) return 0;
        double cap = t.getDoubleValue("dailyCap");
        return round(minutes / 1440 * cap + Math.min(cap, (minutes % 1440 + 59) / 60 * t.getDoubleValue("pricePerHour")), 2);
    }

    private JSONObject chargeResult(Req p) {
        if (p.get("cardNo").isEmpty()) p.need("plate");
        long time = (long) p.num("time");
        JSONObject pay = find(payments, x -> x.getString("cardNo").equals(p.get("cardNo")) && x.getString("plate").equals(p.get("plate"))
                && x.getLongValue("time") == time); // the kiosk re-sends a record whose answer it missed
        if (pay == null) {
            p.num("inTime");
            p.num("amount");
            p.num("paymentstate");
            pay = new JSONObject(p.in).fluentPut("cardNo", p.get("cardNo")).fluentPut("plate", p.get("plate"));
            for (String k : new String[]{"inTime", "time", "carType", "chargeType", "paymentstate", "givechangestate", "taxMode", "payChannel", "taxType"})
                if (!p.get(k).isEmpty()) pay.put(k, (long) p.num(k));
            for (String k : new String[]{"amount", "needMoney", "discoutMoney", "payedMoney", "changeamount", "taxRate", "taxMoney", "rounding"})
                if (!p.get(k).isEmpty()) pay.put(k, p.num(k));
            pay.putAll(ids(pay.getDoubleValue("amount")));
            pay.put("chargeRecordId", counters.get("order"));
            payments.add(pay);
        }
        return JSONObject.of("code", 1, "chargeRecordId", pay.get("chargeRecordId"), "orderNo", pay.get("orderNo"), "taxNo", pay.get("taxNo"));
    }

    private JSONObject ids(double amount) {
        long n = counters.merge("order", 1L, Long::sum);
        long orderNo = Long.parseLong(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)) * 10000 + n;
        return JSONObject.of("orderNo", orderNo, "taxNo", amount > 0 ? counters.merge("taxNo", 1L, Long::sum) : 0);
    }

    private JSONObject updateTax(Req p) {
        JSONObject pay = order(p.need("orderNo"));
        if (pay == null) return fail("unknown order " + p.get("orderNo"));
        pay.putAll(JSONObject.of("taxNo", (long) p.num("taxNo"), "taxPrefix", p.get("taxPrefix"), "taxLen", p.get("taxLen"), "taxInfo", p.get("taxInfo")));
        return ok();
    }

    private JSONObject login(Req p) {
        String name = p.need("name"), password = p.get("password");
        boolean known = data.getJSONArray("operators").toList(JSONObject.class).stream()
                .anyMatch(o -> name.equals(o.getString("name")) && password.equals(o.getString("password")));
        return known ? ok() : fail("wrong name or password");
    }

    private JSONObject cardInfo(Req p) {
        JSONObject card = card(p.get("cardNo"), p.get("plate"));
        if (card == null) return fail("unknown monthly card");
        return JSONObject.of("code", 1, "cardNo", Long.parseLong(card.getString("cardNo")), "plate", card.getString("plate"),
                "carType", card.getIntValue("carType"), "chargeType", 2, "validStart", card.getLongValue("validStart"), "validEnd", card.getLongValue("validEnd"));
    }

    private JSONObject rechargeResult(Req p) {
        JSONObject card = card(p.get("cardNo"), p.get("plate"));
        if (card == null) return fail("unknown monthly card");
        long validEnd = (long) p.num("validEndDate");
        if (validEnd <= card.getLongValue("validEnd")) return fail("validEndDate does not extend the card");
        card.put("validEnd", validEnd);
        JSONObject recharge = new JSONObject(p.in);
        recharge.putAll(ids(p.num("payAmount")));
        recharges.add(recharge);
        return JSONObject.of("code", 1, "orderNo", recharge.get("orderNo"), "taxNo", recharge.get("taxNo"));
    }

    private JSONObject findCar(Req p) {
        String text = p.get("plate").isEmpty() ? p.need("cardNo") : p.get("plate");
        JSONArray found = new JSONArray();
        for (int i = 0; i < cars.size(); i++) {
            JSONObject c = cars.get(i);
            if (c.getString("plate").toUpperCase().contains(text.toUpperCase()) || sameCard(c.getString("cardNo"), p.get("cardNo")))
                found.add(JSONObject.of("id", i + 1, "plate", c.getString("plate"), "cardNo", c.getString("cardNo"), "carType", c.getIntValue("carType"),
                        "chargeType", c.getIntValue("chargeType"), "inTime", c.getLongValue("inTime"), "inPhoto", c.getString("photos"),
                        "subInTime", 0, "subOutTime", 0));
        }
        return JSONObject.of("code", found.isEmpty() ? 0 : 1, "msg", found.isEmpty() ? "no car found" : null, "data", found);
    }

    private static double owed(JSONObject pay) {
        return round(pay.getDoubleValue("payedMoney") - pay.getDoubleValue("amount") - pay.getDoubleValue("changeamount"), 2);
    }

    // By order number; the find-car screen sends a plate or card number instead, which finds that car's latest order still owing change.
    private JSONObject findChange(Req p) {
        String key = p.need("orderNo");
        JSONObject pay = order(key);
        for (int i = payments.size() - 1; pay == null && i >= 0; i--) {
            JSONObject x = payments.get(i);
            if (owed(x) > 0 && (key.equalsIgnoreCase(x.getString("plate")) || sameCard(x.getString("cardNo"), key))) pay = x;
        }
        if (pay == null || owed(pay) <= 0) return fail(pay == null ? "unknown order " + key : "no change owed");
        JSONObject car = car(pay.getString("cardNo"), pay.getString("plate"));
        return JSONObject.of("code", 1, "orderNo", pay.getString("orderNo"), "cardNo", pay.getString("cardNo"), "plate", pay.getString("plate"),
                "inTime", pay.getLongValue("inTime"), "time", pay.getLongValue("time"), "amount", pay.getDoubleValue("amount"),
                "paidAmount", pay.getDoubleValue("payedMoney"), "changeAmount", pay.getDoubleValue("changeamount"),
                "photos", car == null ? "" : car.getString("photos"));
    }

    private JSONObject changeResult(Req p) {
        JSONObject pay = order(p.need("orderNo"));
        if (pay == null) return fail("unknown order " + p.get("orderNo"));
        double returned = p.num("changeAmount");
        if (returned < 0 || returned > owed(pay) + 0.005) return fail("change amount " + returned + " does not match the " + owed(pay) + " owed");
        pay.put("changeamount", round(pay.getDoubleValue("changeamount") + returned, 2));
        if (owed(pay) <= 0) pay.put("givechangestate", 2);
        return ok();
    }

    private JSONObject checkPromoCode(Req p) {
        JSONObject promo = promo(p.need("promoCode"));
        if (promo == null) return fail("unknown promo code");
        if (!purchaseOk(promo, p.get("invoiceQrCode"))) return fail("the purchase is below " + promo.get("minPurchase"));
        return JSONObject.of("code", 1, "msg", promo.getString("code"));
    }

    private JSONObject validate(Req p) {
        JSONObject promo = promo(p.need("promoCode"));
        if (promo == null) return fail("unknown promo code");
        JSONObject car = car(p.get("cardNo"), p.get("plate"));
        if (car == null) return fail("not parking");
        long now = System.currentTimeMillis();
        validations.removeIf(v -> sameCard(v.getString("cardNo"), car.getString("cardNo")));
        validations.add(JSONObject.of("cardNo", car.getString("cardNo"), "plate", car.getString("plate"), "promoCode", promo.getString("code"),
                "merchantName", promo.getString("merchantName"), "time", now));
        String value = promo.getBigDecimal("value").stripTrailingZeros().toPlainString();
        String typeStr = switch (promo.getString("type")) {
            case "percent" -> value + "% off";
            case "minutes" -> value + " min free";
            default -> value + " off";
        };
        return JSONObject.of("code", 1, "cardNo", car.getString("cardNo"), "plate", car.getString("plate"), "inTime", car.getLongValue("inTime"),
                "time", now, "merchantName", promo.getString("merchantName"), "promoName", promo.getString("promoName"), "typeStr", typeStr,
                "photos", car.getString("photos"));
    }

    private JSONObject keepCash(String action, Req p) {
        p.need("type");
        p.need("cashOpt".equals(action) ? "opt" : "content");
        cash.add(new JSONObject(p.in).fluentPut("action", action).fluentPut("received", System.currentTimeMillis()));
        return ok();
    }

    // ---- /internal: answers the envelope {"ok":true,"data":..} or {"ok":false,"error":{"code":..,"errorMessage":..}}

    private JSONObject internal(String method, String body) {
        try {
            JSONObject req = JSON.parseObject(body);
            if (req == null) return error("MISSING_FIELD", "empty request");
            switch (method) {
                case "/invoice/issue": return issue(req);
                case "/invoice/queryTaxPayer": {
                    JSONObject payer = taxPayer(req.getString("taxPayerId"));
                    return payer == null ? error("NOT_FOUND", "Tax payer " + req.getString("taxPayerId") + " not found")
                            : JSONObject.of("ok", true, "data", payer);
                }
                default: return error("UNKNOWN_METHOD", "unknown method " + method);
            }
        } catch (RuntimeException e) {
            return error("BAD_REQUEST", Objects.toString(e.getMessage(), e.toString()));
        }
    }

    private JSONObject issue(JSONObject req) {
        long id = req.getLongValue("chargeRecordId");
        JSONObject pay = find(payments, x -> x.getLongValue("chargeRecordId") == id);
        if (pay == null) return error("NOT_FOUND", "Charge record " + id + " not found");
        JSONObject done = find(invoices, x -> x.getLongValue("chargeRecordId") == id);
        if (done != null) return JSONObject.of("ok", true, "data", done); // one invoice per charge record
        JSONObject in = req.getJSONObject("invoiceInputParam");
        if (in == null) return error("MISSING_FIELD", "invoiceInputParam missing");
        int type = in.getIntValue("documentTypeCode");
        String buyerId = Objects.toString(in.getString("buyerId"), "").trim();
        if (type == 1 ? !buyerId.matches("\\d{11}") : type != 2 || !buyerId.matches("(\\d{8})?"))
            return error("INVALID_BUYER", type == 1 ? "RUC must have 11 digits" : type == 2 ? "DNI must have 8 digits" : "unknown documentTypeCode " + type);
        JSONObject payer = Objects.requireNonNullElse(taxPayer(buyerId), new JSONObject()), seller = data.getJSONObject("invoice");
        String prefix = seller.getString(type == 1 ? "invoicePrefix" : "slipPrefix");
        long no = counters.merge(prefix, 1L, Long::sum), now = System.currentTimeMillis();
        double amount = pay.getDoubleValue("amount"), tax = pay.getDoubleValue("taxMoney");
        JSONObject inv = JSONObject.of("id", (long) invoices.size() + 1, "invoiceProviderCode", "NONE", "invoiceId", String.valueOf(no),
                "invoiceType", type, "invoiceNoPrefix", prefix, "invoiceNo", prefix + "-" + String.format("%08d", no), "buyerId", buyerId);
        inv.put("buyerName", blank(in.getString("buyerName")) ? Objects.toString(payer.getString("name"), "") : in.getString("buyerName"));
        inv.put("buyerAddress", blank(in.getString("buyerAddress")) ? Objects.toString(payer.getString("address"), "") : in.getString("buyerAddress"));
        inv.putAll(JSONObject.of("buyerEmail", "", "sellerId", seller.getString("sellerId"), "sellerName", seller.getString("sellerName"),
                "amountTaxable", amount, "amountExcludeTax", round(amount - tax, 2), "taxAmount", tax, "taxRate", pay.getDoubleValue("taxRate"),
                "submitTime", now, "invoicedTime", now, "lastEditTime", now, "status", 1));
        inv.putAll(JSONObject.of("chargeRecordIdn", String.valueOf(id), "chargeRecordId", id, "deviceName", pay.getString("chargeChannel"), "operatorName", ""));
        inv.put("summeryValue", digest(inv.getString("sellerId") + "|" + inv.getString("invoiceNo") + "|" + amount + "|" + tax + "|" + buyerId));
        invoices.add(inv);
        return JSONObject.of("ok", true, "data", inv);
    }

    // ---- helpers

    private JSONObject cfg() {
        return data.getJSONObject("cfg");
    }

    private static JSONObject ok() {
        return JSONObject.of("code", 1, "msg", "OK");
    }

    private static JSONObject fail(String msg) {
        return JSONObject.of("code", 0, "msg", msg);
    }

    private static JSONObject error(String code, String message) {
        return JSONObject.of("ok", false, "error", JSONObject.of("code", code, "errorMessage", message));
    }

    private static JSONObject find(List<JSONObject> list, java.util.function.Predicate<JSONObject> test) {
        return list.stream().filter(test).findFirst().orElse(null);
    }

    // Card numbers are compared as numbers: the validation screen drops leading zeros.
    private static boolean sameCard(String a, String b) {
        String x = Objects.toString(a, "").replaceFirst("^0+", ""), y = Objects.toString(b, "").replaceFirst("^0+", "");
        return !x.isEmpty() && x.equals(y);
    }

    private JSONObject car(String cardNo, String plate) {
        return find(cars, c -> sameCard(c.getString("cardNo"), cardNo) || (!plate.isEmpty() && plate.equalsIgnoreCase(c.getString("plate"))));
    }

    private JSONObject card(String cardNo, String plate) {
        return find(cards, c -> sameCard(c.getString("cardNo"), cardNo) || (!plate.isEmpty() && plate.equalsIgnoreCase(c.getString("plate"))));
    }

    private boolean validCard(JSONObject car, long now) {
        JSONObject card = car.getIntValue("chargeType") == 2 ? card(car.getString("cardNo"), "") : null;
        return card != null && card.getLongValue("validStart") <= now && now < card.getLongValue("validEnd");
    }

    private JSONObject order(String orderNo) {
        return find(payments, x -> x.getString("orderNo").equals(orderNo));
    }

    private JSONObject promo(String code) {
        return find(data.getJSONArray("promoCodes").toList(JSONObject.class), x -> x.getString("code").equalsIgnoreCase(code));
    }

    // A promo with a minPurchase needs an invoice QR ("RUC|type|series|number|tax|total|...") whose total reaches it.
    private static boolean purchaseOk(JSONObject promo, String qr) {
        String[] f = qr.split("\\|");
        try {
            return promo.getDoubleValue("minPurchase") <= (f.length > 5 ? Double.parseDouble(f[5]) : 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private JSONObject taxPayer(String id) {
        return find(data.getJSONArray("taxPayers").toList(JSONObject.class), x -> x.getString("taxPayerId").equals(Objects.toString(id, "").trim()));
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static double round(double v, int scale) {
        return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    private static String digest(String s) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8))).substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Request parameters; the app's GET writes a null value as "null", read here as empty.
    private static final class Req {
        final Map<String, String> in;

        Req(Map<String, String> in) {
            this.in = in;
        }

        String get(String key) {
            String v = in.get(key);
            return v == null || v.equals("null") ? "" : v.trim();
        }

        String need(String key) {
            if (get(key).isEmpty()) throw new IllegalArgumentException("missing parameter " + key);
            return get(key);
        }

        double num(String key) {
            try {
                return Double.parseDouble(need(key));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad number in " + key + ": " + get(key));
            }
        }
    }
}
