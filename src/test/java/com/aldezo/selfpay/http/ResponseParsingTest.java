/*
 * Feeds fixed JSON answers straight into the app's listeners through onResponse, with no network,
 * and records what each one hands to its callbacks in got. BaseHttpListener subclasses parse into
 * beans for the change and validation screens. InternalApiResponseListener subclasses unwrap the
 * ok, data and error envelope. Assertions then read got in the order the answers were given.
 */
package com.aldezo.selfpay.http;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.aldezo.selfpay.bean.InvoiceRecord;
import com.aldezo.selfpay.http.bean.SelfpayChangeBean;
import com.aldezo.selfpay.http.bean.ValidateRetBean;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The answers the change, validation and invoice screens read, parsed by the app's listeners. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

    /**
     * Built before any listener, because the listeners are given this activity as their context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Filled by the callbacks in the order the responses are passed in; the tests index into it by
     * that order.
     */
    private final List<Object> got = new ArrayList<>();

    /**
     * Builds a 200 response with a JSON body around a dummy request, so onResponse can be called
     * without a call object.
     */
    private static Response answer(String body) {
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }

    /**
     * Used as new Beans<X>() {}; the braces make an anonymous subclass, so the bean type stays in
     * its generic superclass for reflection to read.
     */
    private abstract class Beans<T> extends BaseHttpListener<T> {
        Beans() {
            super(ResponseParsingTest.this.activity);
        }

        public void onStart() {
        }

        public void onSuccess(T bean) {
            got.add(bean);
        }

        public void onFail() {
        }

        public void onCompleted() {
        }
    }

    /**
     * Success adds the unwrapped data and failure adds the error message, so one list shows which
     * branch each envelope took.
     */
    private class Invoice extends InternalApiResponseListener<ApiResponse<InvoiceRecord>> {
        Invoice() {
            super(ResponseParsingTest.this.activity);
        }

        public void onSuccess(ApiResponse<InvoiceRecord> response) {
            got.add(response.getData());
        }

        public void onFail(ApiError error) {
            got.add(error.getErrorMessage());
        }
    }

    /** The change owed as ChangeActivity reads it; a refused validation's code and message (from SelfpayCodeBean). */
    @Test
    public void changeAndValidationAnswers() throws Exception {
        // orderNo is a JSON number and the times are epoch milliseconds.
        new Beans<SelfpayChangeBean>() {}.onResponse(null, answer("{\"code\":1,\"orderNo\":202405010001,\"cardNo\":\"1000000000001\","
                + "\"plate\":\"ABC-123\",\"inTime\":1714550000000,\"time\":1714558100000,\"amount\":13.5,\"paidAmount\":20,\"changeAmount\":5}"));
        new Beans<ValidateRetBean>() {}.onResponse(null, answer("{\"code\":0,\"msg\":\"not parking\"}"));

        SelfpayChangeBean change = (SelfpayChangeBean) got.get(0);
        assertEquals("202405010001", change.getOrderNo()); // a numeric order no is read as the text shown
        assertEquals(1714558100000L, change.getTime());
        // 20 paid - 13.5 due - 5 change leaves 1.5; this checks that the three money fields are
        // read as sent.
        assertEquals(1.5, change.getPaidAmount() - change.getAmount() - change.getChangeAmount(), 1e-9);
        ValidateRetBean refused = (ValidateRetBean) got.get(1);
        // code 0 marks a refused validation, and msg carries the reason.
        assertEquals(0, refused.getCode());
        assertEquals("not parking", refused.getMsg());
    }

    /** The internal API envelope: ok with data, an error with its message, and an empty body. */
    @Test
    public void internalApiEnvelope() throws Exception {
        new Invoice().onResponse(null, answer("{\"ok\":true,\"data\":{\"invoiceId\":\"7\",\"invoiceNo\":\"F001-00000007\",\"status\":1,\"buyerName\":\"X\"}}"));
        // ok false with an error object must reach onFail with errorMessage, not onSuccess.
        new Invoice().onResponse(null, answer("{\"ok\":false,\"error\":{\"code\":\"NOT_FOUND\",\"errorMessage\":\"Tax payer 1 not found\"}}"));
        // An empty body is also sent to onFail, with the message checked below.
        new Invoice().onResponse(null, answer(""));

        InvoiceRecord invoice = (InvoiceRecord) got.get(0);
        assertEquals("7", invoice.getInvoiceId());
        assertEquals("F001-00000007", invoice.getInvoiceNo());
        assertEquals(1, invoice.getStatus());
        assertEquals("Tax payer 1 not found", got.get(1));
        assertEquals("empty response body", got.get(2));
    }
}
