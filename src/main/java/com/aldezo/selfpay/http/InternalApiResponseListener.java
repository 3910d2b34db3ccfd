/*
 * OkHttp callback for internal API calls. The body is parsed into T, and when T is an ApiResponse
 * the result is routed either to onSuccess or to onFail with the response's error. Subclasses
 * override only the hooks they need. Every path ends in onComplete, which runs on the activity's
 * UI thread when there is an activity and otherwise on the callback thread.
 */
package com.aldezo.selfpay.http;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class InternalApiResponseListener<T> implements Callback {

    public Activity activity;

    public InternalApiResponseListener(Activity activity) {
        this.activity = activity;
    }

    public void onStart() {

    }

    public void onSuccess(T t) {

    }

    public void onFail(ApiError error) {

    }

    public void onComplete() {

    }

    @Override
    public void onFailure(Call call, final IOException e) {
        // Transport errors go through onInternalFail, so they still end with onComplete even if
        // onFail throws.
        deliver(() -> onInternalFail(ApiError.of(ApiErrorCode.HTTP_CLIENT_ERROR.getCode(), "request error:" + e.getMessage())));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            Type type = ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            String responseBody = response.body().string();
            Logcat.i("InternalApiResponseListener", "responseBody:" + responseBody);
            if (StringUtils.isBlank(responseBody)) {
                deliver(() -> onFail(ApiError.of(ApiErrorCode.EMPTY_RESPONSE_BODY.getCode(), "empty response body")));
                // Returning here still runs the finally block, so onComplete follows this onFail.
                return;
            }
            T t = JSONObject.parseObject(responseBody, type);
            // A parsed value that is not an ApiResponse gets neither onSuccess nor onFail, only
            // onComplete.
            if (t instanceof ApiResponse) {
                ApiResponse apiResponse = (ApiResponse) t;
                if (apiResponse.isOk()) {
                    if (activity != null) {
                        activity.runOnUiThread(() -> onSuccess(t));
                    } else {
                        onSuccess(t);
                    }
                } else {
                    deliver(() -> onFail(apiResponse.getError()));
                }
            }
        } catch (Exception e) {
            // Without an activity, deliver runs onFail on this thread. A throwing onFail is
            // therefore swallowed so that the finally block still calls onComplete.
            try {
                deliver(() -> onFail(ApiError.of(ApiErrorCode.RESPONSE_HANDLE_ERROR.getCode(), "response handle error:" + e.getMessage())));
            } catch (Exception ignored) {
                // onFail itself failed, on this thread as there is no activity
            }
        } finally {
            // This is posted after any success or failure runnable queued above, so onComplete
            // runs after them on the UI thread.
            if (activity != null) {
                activity.runOnUiThread(this::onComplete);
            } else {
                onComplete();
            }
        }
    }

    /** On the activity's UI thread; with no activity, on this callback thread, as onSuccess and onComplete are. */
    private void deliver(Runnable action) {
        if (activity != null) {
            activity.runOnUiThread(action);
        } else {
            action.run();
        }
    }

    private void onInternalFail(ApiError e) {
        try {
            onFail(e);
        } finally {
            onComplete();
        }
    }

}
