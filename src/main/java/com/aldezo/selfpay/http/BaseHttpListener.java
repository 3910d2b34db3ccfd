/*
 * Base OkHttp callback that parses the response body into the subclass's type argument T and hands
 * the result to the subclass on the activity's UI thread. A failed call runs onFail then
 * onCompleted. A received response runs onSuccess then onCompleted.
 */
package com.aldezo.selfpay.http;

import android.app.Activity;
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

public abstract class BaseHttpListener<T> implements Callback {

    public static final String TAG = "BaseHttpListener";

    public Activity activity;

    public BaseHttpListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        // Without an activity, a failure is dropped with no callback at all.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFail();
                onCompleted();
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        T bean = null;
        try {
            // T is read from the concrete subclass's generic superclass, so the listener must
            // directly extend BaseHttpListener with a concrete type. Otherwise the cast throws,
            // the exception is caught, and bean stays null.
            Type type = ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            // A Class object is itself Serializable, so a plain class type argument passes this
            // test.
            if (type instanceof Parcelable || type instanceof Serializable) {
                String responseStr = response.body().string();
                Logcat.i(TAG, "responseStr:" + responseStr);
                try {
                    bean = JSONObject.parseObject(responseStr, type);
                } catch (Exception ignored) {
                    // unparsable body is delivered as null
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // onSuccess receives null when the body could not be read or parsed, so implementations
        // must handle null. With no activity, nothing is delivered.
        if (activity != null) {
            activity.runOnUiThread(new UIThreadOperate(bean));
        }
    }

    public abstract void onStart();

    public abstract void onSuccess(T bean);

    public abstract void onFail();

    public abstract void onCompleted();

    public class UIThreadOperate implements Runnable {
        T bean;

        public UIThreadOperate(T bean) {
            this.bean = bean;
        }

        @Override
        public void run() {
            onSuccess(bean);
            onCompleted();
        }
    }
}
