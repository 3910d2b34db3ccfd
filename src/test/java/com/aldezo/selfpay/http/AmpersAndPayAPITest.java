/*
 * Checks two things about the QR payment request built by AmpersAndPayAPI.txnRequest. The first is
 * how refNum and pCode are derived from the merchant and terminal ids, the clock and a daily
 * counter kept in SPUtils. The second is that RequestManager.doPost sends the body unchanged, with
 * an apifx header and a hashKey computed by getSha256Str over the body followed by the pay key.
 * Both tests build the request through txn(), so every call advances the stored sequence.
 */
package com.aldezo.selfpay.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The QR payment request: its refNum and daily sequence, and its signature headers as they arrive. */
@RunWith(RobolectricTestRunner.class)
public class AmpersAndPayAPITest {

    /**
     * Each call takes the next number from api_payseq, so the order of calls in a test decides
     * which pCode it sees.
     */
    private static JSONObject txn() {
        return AmpersAndPayAPI.txnRequest("82030111", "20023001", 0.1, "800252297840681187", "ParkingFee");
    }

    /** refNum = "A"+mid+tid+"-"+yy+hex(month)+hex(day*86400+h*3600+m*60+s)+"-"+seq; seq is the day's next number,
     *  kept in api_payseq as "yyMMdd,n" and starting again at 1 on a new day. */
    @Test
    public void refNumAndDailySequence() {
        // Preferences start empty under Robolectric, so the first txn() finds no stored sequence
        // and begins at 1.
        SPUtils sp = SPUtils.getInstance();
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        // pCode is the sequence zero-padded to four digits: 1 becomes "0001".
        assertEquals("0001", txn().getString("pCode"));
        assertEquals(today + ",1", sp.getString("api_payseq", ""));
        // Storing today's date with 41 makes the next call continue the day's count at 42 rather
        // than restart.
        sp.putString("api_payseq", today + ",41");
        JSONObject next = txn();
        assertEquals("0042", next.getString("pCode"));
        assertEquals(today + ",42", sp.getString("api_payseq", ""));
        // The 0.1 amount is written with two decimals, as "0.10".
        assertEquals("0.10", next.getString("txnAmt"));
        assertEquals("MYR", next.getString("txnCurrency"));
        // The time part is yy, then the month as one hex digit (1 to c), then the seconds in the
        // month as hex; the last part is the padded sequence.
        Matcher m = Pattern.compile("A8203011120023001-(\\d\\d)([1-9a-c])([0-9a-f]+)-0042").matcher(next.getString("refNum"));
        assertTrue(next.getString("refNum"), m.matches());
        Calendar c = Calendar.getInstance();
        assertEquals(today.substring(0, 2), m.group(1));
        assertEquals(Integer.toHexString(c.get(Calendar.MONTH) + 1), m.group(2));
        // Example: day 3 at 01:02:03 gives 3*86400 + 3600 + 120 + 3 = 262923, which is "4030b" in
        // hex.
        long seconds = c.get(Calendar.DAY_OF_MONTH) * 86400L + c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
        // The five-second tolerance covers the clock moving on between building the request and
        // reading the Calendar.
        assertEquals(seconds, Long.parseLong(m.group(3), 16), 5);
        // A stored date that is not today resets the count: the next pCode is "0001", and the
        // stored value is rewritten with today's date.
        sp.putString("api_payseq", "000101,41");
        assertEquals("0001", txn().getString("pCode"));
        assertEquals(today + ",1", sp.getString("api_payseq", ""));
    }

    /** hashKey = uppercase hex SHA-256 of the body JSON followed by api_paykey; apifx names the call; the body goes unchanged. */
    @Test
    public void signedRequestAsSent() throws Exception {
        // getSha256Str is checked against a fixed digest of "abc", written as uppercase hex.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", AmpersAndPayAPI.getSha256Str("abc"));
        String paykey = "key1234567890";
        JSONObject param = txn();
        try (RequestManagerTest.Server server = new RequestManagerTest.Server()) {
            // The arguments are the URL, the apifx value, the hashKey, the raw body and the
            // listener; the hash is taken over the exact string that is then sent.
            new RequestManager().doPost("http://" + server.hostPort() + "/qrpay/services/api/txn", "txnRequest",
                    AmpersAndPayAPI.getSha256Str(param.toJSONString() + paykey), param.toJSONString(), RequestManagerTest.listener());
            RequestManagerTest.Req r = server.next();
            assertEquals("POST", r.method());
            assertEquals("txnRequest", r.headers().getFirst("apifx"));
            // The digest is recomputed from the body the server received, so any change to the
            // body in transit would break the match with hashKey.
            byte[] sha = MessageDigest.getInstance("SHA-256").digest((r.body() + paykey).getBytes(StandardCharsets.UTF_8));
            assertEquals(HexFormat.of().withUpperCase().formatHex(sha), r.headers().getFirst("hashKey"));
            // Parsing the received body back and comparing it with param shows the JSON arrived
            // unchanged.
            assertEquals(param, JSON.parseObject(r.body()));
        }
    }
}
