/*
 * Builds asynchronous OkHttp requests and hands each one to a listener that acts as the OkHttp
 * callback. Every method follows the same path: check the payload, signal onStart, build a new
 * client and request, enqueue it, and return the Call. A method returns null without signalling
 * when the payload is null. Listeners of type BaseHttpListener get onStart posted to their
 * activity's UI thread. BaseServiceHttpListener gets onStart on the calling thread. Bundle-based
 * methods take the endpoint path from the "action" entry and always add appCode=1. The other
 * methods send JSON bodies with different authorization headers, some read from SPUtils settings.
 * No state is kept between calls apart from the TAG constant.
 */
package com.aldezo.selfpay.http;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestManager {
    public static final String TAG = "RequestManager";

    /**
     * Sends the Bundle entries as a GET query string. The result reaches the listener through
     * enqueue. The returned Call can be used to cancel the request.
     */
    public Call doGetRequest(String url, final Bundle params, final BaseHttpListener listener) {
        if (params != null) {
            if (listener != null && listener.activity != null) {
                // onStart is posted to the UI thread, so it may run after the request is already
                // enqueued. If the listener has no activity, onStart is not called at all.
                listener.activity.runOnUiThread(listener::onStart);
            }
            // The "action" entry is appended to url to form the path, so params must hold it.
            // String.concat throws a NullPointerException when getString returns null.
            String requestUrl = url.concat(params.getString("action"));
            StringBuilder strBuilder = new StringBuilder(requestUrl).append("?");
            for (Iterator<String> iterator = params.keySet().iterator(); iterator != null && iterator.hasNext(); ) {
                String paramKey = iterator.next();
                if (!"action".equalsIgnoreCase(paramKey)) {
                    // The builder ends with "?" only before the first pair is written, so "&" goes
                    // between pairs and never straight after "?".
                    if (!strBuilder.toString().endsWith("?")) {
                        strBuilder.append("&");
                    }
                    strBuilder.append(paramKey)
                            .append("=")
                            .append(queryValue(params.getString(paramKey)));
                }
            }
            // appCode=1 is added to every query, last. It is joined with "?" when no other entries
            // were written and with "&" otherwise.
            if (strBuilder.toString().endsWith("?")) {
                strBuilder.append("appCode=")
                        .append("1");
            } else {
                strBuilder.append("&appCode=")
                        .append("1");
            }
            Logcat.i(TAG, "request url:" + strBuilder.toString());
            // Each call builds its own client with OkHttp's default settings. No connection pool
            // or configuration is shared between calls.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .get()
                    .url(strBuilder.toString())
                    .build();
            Call call = client.newCall(request);
            // enqueue returns at once. OkHttp then invokes the listener's callback methods on its
            // own background threads, not on the UI thread.
            call.enqueue(listener);
            return call;
        }
        // A null Bundle sends nothing and skips onStart, so callers must handle a null Call.
        return null;
    }

    /**
     * Sends the Bundle entries as a form-encoded POST body to url plus the "action" path. OkHttp
     * does the form encoding, so values are added unescaped.
     */
    public Call doPostRequest(String url, final Bundle params, final BaseHttpListener listener) {
        if (params != null) {
            if (listener != null && listener.activity != null) {
                listener.activity.runOnUiThread(listener::onStart);
            }
            String requestUrl = url.concat(params.getString("action"));
            OkHttpClient client = new OkHttpClient();
            FormBody.Builder builder = new FormBody.Builder();
            for (Iterator<String> iterator = params.keySet().iterator(); iterator != null && iterator.hasNext(); ) {
                String paramKey = iterator.next();
                String paramValue = params.getString(paramKey);
                // Null values are dropped here, unlike the GET builders, where a null value is
                // still written.
                if (!"action".equalsIgnoreCase(paramKey) && paramValue != null) {
                    builder.add(paramKey, paramValue);
                }
            }
            // appCode is always added after the loop. A Bundle that already holds an "appCode" key
            // therefore produces the field twice.
            builder.add("appCode", "1");

            RequestBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .post(formBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    /**
     * Builds the same query URL as the BaseHttpListener variant. onStart is called directly on the
     * caller's thread, before the request is built.
     */
    public Call doGetRequest(String url, final Bundle params, final BaseServiceHttpListener listener) {
        if (params != null) {
            if (listener != null) {
                listener.onStart();
            }
            String requestUrl = url.concat(params.getString("action"));
            StringBuilder strBuilder = new StringBuilder(requestUrl).append("?");
            for (Iterator<String> iterator = params.keySet().iterator(); iterator != null && iterator.hasNext(); ) {
                String paramKey = iterator.next();
                if (!"action".equalsIgnoreCase(paramKey)) {
                    if (!strBuilder.toString().endsWith("?")) {
                        strBuilder.append("&");
                    }
                    strBuilder.append(paramKey)
                            .append("=")
                            .append(queryValue(params.getString(paramKey)));
                }
            }
            if (strBuilder.toString().endsWith("?")) {
                strBuilder.append("appCode=")
                        .append("1");
            } else {
                strBuilder.append("&appCode=")
                        .append("1");
            }
            Logcat.i(TAG, "request url:" + strBuilder.toString());
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .get()
                    .url(strBuilder.toString())
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    /**
     * Form POST like the BaseHttpListener variant. onStart is called synchronously on the calling
     * thread.
     */
    public Call doPostRequest(String url, final Bundle params, final BaseServiceHttpListener listener) {
        if (params != null) {
            if (listener != null) {
                listener.onStart();
            }
            String requestUrl = url.concat(params.getString("action"));
            OkHttpClient client = new OkHttpClient();
            FormBody.Builder builder = new FormBody.Builder();
            for (Iterator<String> iterator = params.keySet().iterator(); iterator != null && iterator.hasNext(); ) {
                String paramKey = iterator.next();
                String paramValue = params.getString(paramKey);
                if (!"action".equalsIgnoreCase(paramKey) && paramValue != null) {
                    builder.add(paramKey, paramValue);
                }
            }
            builder.add("appCode", "1");

            RequestBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .post(formBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    /**
     * Same URL building and enqueueing as the BaseServiceHttpListener doGetRequest. The URL is
     * logged through Logcat.sendLog instead of Logcat.i.
     */
    public Call doGet(String url, final Bundle params, final BaseServiceHttpListener listener) {
        if (params != null) {
            if (listener != null) {
                listener.onStart();
            }
            String requestUrl = url.concat(params.getString("action"));
            StringBuilder strBuilder = new StringBuilder(requestUrl).append("?");
            for (Iterator<String> iterator = params.keySet().iterator(); iterator != null && iterator.hasNext(); ) {
                String paramKey = iterator.next();
                if (!"action".equalsIgnoreCase(paramKey)) {
                    if (!strBuilder.toString().endsWith("?")) {
                        strBuilder.append("&");
                    }
                    strBuilder.append(paramKey)
                            .append("=")
                            .append(queryValue(params.getString(paramKey)));
                }
            }
            if (strBuilder.toString().endsWith("?")) {
                strBuilder.append("appCode=")
                        .append("1");
            } else {
                strBuilder.append("&appCode=")
                        .append("1");
            }
            Logcat.sendLog(TAG, "request url:" + strBuilder.toString());
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .get()
                    .url(strBuilder.toString())
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    /**
     * Posts params as a JSON body to url unchanged. authToken is sent as the Authorization header
     * exactly as given, with no "Bearer " prefix added. Only onStart is moved to the UI thread;
     * the request itself still runs on OkHttp's threads.
     */
    public Call doPostOnUiThread(String url, final JSONObject params, final String authToken, final BaseHttpListener listener) {
        if (params != null) {
            if (listener != null && listener.activity != null) {
                listener.activity.runOnUiThread(listener::onStart);
            }
            Logcat.i(TAG, "request url:" + url);
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(mediaType, params.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", authToken)
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    /**
     * JSON POST with a raw Authorization header, as in doPostOnUiThread. onStart runs on the
     * calling thread, and the log line includes the full JSON body.
     */
    public Call doPost(String url, final JSONObject params, final String authToken, final BaseServiceHttpListener listener) {
        if (params != null) {
            if (listener != null) {
                listener.onStart();
            }
            Logcat.i(TAG, "request url:" + url + ", data:" + params.toJSONString());
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(mediaType, params.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", authToken)
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    /**
     * Has no null guard, so it always signals, enqueues and returns a non-null Call. The
     * Content-Type header is set although a GET has no body.
     */
    public Call doGet(String url, final String authToken, final BaseServiceHttpListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        Logcat.i(TAG, "request url:" + url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .get()
                .url(url)
                .addHeader("Authorization", authToken)
                .addHeader("Content-Type", "application/json")
                .build();
        Call call = client.newCall(request);
        call.enqueue(listener);
        return call;
    }

    /**
     * The request goes to url unchanged, and apiFx travels only in the "apifx" header. The
     * "url/apiFx" text appears only in the log lines. hashKey is sent verbatim in its own header.
     */
    public Call doPost(final String url, final String apiFx, String hashKey, String data, final BaseHttpListener listener) {
        if (data != null) {
            if (listener != null && listener.activity != null) {
                listener.activity.runOnUiThread(listener::onStart);
            }
            Logcat.i(TAG, "request url:" + url + "/" + apiFx + ", data:" + data);
            Logcat.sendLog(TAG, "request url:" + url + "/" + apiFx + ", data:" + data);
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(mediaType, data);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("apifx", apiFx)
                    .addHeader("hashKey", hashKey)
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    /**
     * Same request as the BaseHttpListener apifx variant. onStart is called on the calling thread
     * instead of being posted to an activity.
     */
    public Call doPost(final String url, final String apiFx, String hashKey, String data, final BaseServiceHttpListener listener) {
        if (data != null) {
            if (listener != null) {
                listener.onStart();
            }
            Logcat.i(TAG, "request url:" + url + "/" + apiFx + ", data:" + data);
            Logcat.sendLog(TAG, "request url:" + url + "/" + apiFx + ", data:" + data);
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(mediaType, data);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("apifx", apiFx)
                    .addHeader("hashKey", hashKey)
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    public Call doPostToken(String url, final JSONObject params, String token, int timeout, final BaseServiceHttpListener listener) {
        if (params != null) {
            if (listener != null) {
                listener.onStart();
            }
            Logcat.sendLog(TAG, "request url:" + url + ", data:" + params.toJSONString());
            // Connecting is limited to 10 seconds. Reading and writing use the caller's timeout in
            // seconds, where 0 means no limit in OkHttp.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(mediaType, params.toJSONString());
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer " + token)
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    /**
     * Plain JSON POST with no authorization header. Only a null data string suppresses the
     * request; an empty string is still sent.
     */
    public Call doPost(final String url, final String data, final BaseHttpListener listener) {
        if (data != null) {
            if (listener != null && listener.activity != null) {
                listener.activity.runOnUiThread(listener::onStart);
            }
            Logcat.i(TAG, "request url:" + url + ", data:" + data);
            Logcat.sendLog(TAG, "request url:" + url + ", data:" + data);
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(mediaType, data);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    public Call doPostPeruInvoice(final String url, final String data, final BaseHttpListener listener) {
        // Both stored values are read before the null check, even when nothing is sent. A missing
        // setting becomes an empty header value.
        String taxKey = SPUtils.getInstance().getString("tax_key", "");
        String taxToken = SPUtils.getInstance().getString("tax_token", "");
        if (data != null) {
            if (listener != null && listener.activity != null) {
                listener.activity.runOnUiThread(listener::onStart);
            }
            Logcat.i(TAG, "request url:" + url + ", data:" + data);
            Logcat.sendLog(TAG, "request url:" + url + ", data:" + data);
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(mediaType, data);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-api-token", taxToken)
                    .addHeader("x-api-key",taxKey)
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    /**
     * Sends an InternalRequestBase as JSON to domain plus the URI of its request method. The
     * listener receives the result through enqueue.
     */
    public Call doPostInternalRequest(String domain, InternalRequestBase internalRequest, final InternalApiResponseListener listener) {
        if (internalRequest != null) {
            if (listener != null && listener.activity != null) {
                listener.activity.runOnUiThread(listener::onStart);
            }
            String apiPath = domain + internalRequest.getRequestMethod().getUri();
            // The stored device id, or 0 when unset, is written into the caller's request object.
            // This must happen before serialization so that it appears in the JSON body.
            internalRequest.setRemoteDeviceId(SPUtils.getInstance().getLong("deviceId", 0L));
            String data = JSON.toJSONString(internalRequest);
            Logcat.i(TAG, "internalRequest internal api:" + apiPath + ", data:" + data);
            Logcat.sendLog(TAG, "internalRequest url:" + apiPath + ", data:" + data);
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(mediaType, data);
            Request request = new Request.Builder()
                    .url(apiPath)
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(listener);
            return call;
        }
        return null;
    }

    /**
     * "&", "=" and "#" in a GET value are percent-encoded so that it stays one parameter; a value
     * the caller has URL-encoded already has none and goes as it is.
     */
    private static String queryValue(String value) {
        // For example, "a&b=c" becomes "a%26b%3Dc". String.valueOf turns a null value into the
        // text "null".
        return String.valueOf(value).replace("&", "%26").replace("=", "%3D").replace("#", "%23");
    }

}
