/*
 * Embedded NanoHTTPD server that accepts POSTs and forwards sale results from a card reader to the
 * app over EventBus. It starts listening inside the constructor, so creating an instance is enough
 * to serve requests.
 */
package com.aldezo.selfpay.http;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.device.creditcard.event.EventHNLReader;
import com.aldezo.selfpay.util.Logcat;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

public class BaseHttpServer extends NanoHTTPD {
    public static final String TAG = "BaseHttpServer";

    public BaseHttpServer(int port) throws IOException {
        super(port);
        // The second argument, false, makes the listener thread non-daemon.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        Logcat.i(TAG, "HttpServer start success, port: " + port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();

        if (Method.POST.equals(session.getMethod())) {

            InputStream inputStream = session.getInputStream();
            // The body is Content-Length bytes long; a keep-alive client does not close its side,
            // so there is no end of stream to read to.
            byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
            try {
                // If the read fails, the partly filled or zeroed buffer is still logged and
                // handled below.
                new DataInputStream(inputStream).readFully(body);
            } catch (IOException e) {
                Logcat.e(TAG, "Rev data: " + e.getMessage());
            }
            // The body is decoded with the platform default charset.
            String data = new String(body);
            Logcat.i(TAG, "Rev data: " + data);
            if ("/hnlReader/saleResult".equalsIgnoreCase(uri)) {
                Logcat.sendLog(TAG, "[/hnlReader/saleResult] Rev: " + data);
                // Only this path is acted on, and its body is parsed as a JSON object. Every other
                // POST path still gets "success".
                EventBus.getDefault().post(new EventHNLReader(JSONObject.parseObject(data)));
            }
            return newFixedLengthResponse(Response.Status.OK, "text/html", "success");
        } else {
            // Any method other than POST gets 405.
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/html", "Method not allowed");
        }
    }
}
