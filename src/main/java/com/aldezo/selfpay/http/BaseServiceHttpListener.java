/*
 * Activity-free variant of the parsing OkHttp callback, for callers with no UI: every hook runs on
 * the thread OkHttp calls back on. A response always yields onSuccess, onCompleted and then
 * onCompleted(statusCode), in that order. A failed call yields onFail and onCompleted.
 */
package com.aldezo.selfpay.http;

import android.os.Parcelable;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.util.Logcat;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class BaseServiceHttpListener<T> implements Callback {

    public static final String TAG = "BaseHttpListener";

    @Override
    public void onFailure(Call call, final IOException e) {
        onFail();
        onCompleted();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        T bean = null;
        // statusCode stays 0 only if reading the code throws.
        int statusCode = 0;
        try {
            statusCode = response.code();
            Type type = ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            if (type instanceof Parcelable || type instanceof Serializable) {
                String responseStr = response.body().string();
                Logcat.i(TAG, "statusCode:" + statusCode + ",responseStr:" + responseStr);
                // A parse failure is caught below and leaves bean null, which onSuccess still
                // receives.
                bean = JSONObject.parseObject(responseStr, type);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        onSuccess(bean);
        onCompleted();

        onCompleted(statusCode);
    }

    public abstract void onStart();

    public abstract void onSuccess(T bean);

    public abstract void onFail();

    public abstract void onCompleted();

    /**
     * An optional hook for subclasses that need the HTTP status; by default it does nothing.
     */
    public void onCompleted(int statusCode) {
    }
}
