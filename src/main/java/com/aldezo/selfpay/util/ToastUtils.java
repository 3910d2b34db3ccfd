/*
 * Shows short text messages through one shared Toast with a custom layout, created lazily from the
 * application instance. Every public showToast overload first calls initToast, then skips empty
 * text or a missing Toast. The resource-id overloads resolve the string and delegate to the text
 * overloads. showTaskToast posts the same work to the main looper so it can be triggered from
 * background threads.
 */
package com.aldezo.selfpay.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseApplication;

public class ToastUtils {

    /**
     * Created once by initToast and reused by every later call. It stays null if no context was
     * available.
     */
    public static Toast mToast;

    /**
     * The early return means the layout is inflated only once. A null context leaves mToast null,
     * and every caller checks for that before use.
     */
    private static void initToast(Context mContext) {
        if (mToast != null)
            return;

        if (mContext == null)
            return;

        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        View view = LayoutInflater.from(mContext).inflate(R.layout.toast_layout,null);
        mToast.setView(view);
    }

    private static void setToastText(String text) {
        // The view is the one inflated in initToast, so toast_layout must contain toastview_text
        // or this throws.
        TextView textTV = mToast.getView().findViewById(R.id.toastview_text);
        textTV.setText(text);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    private static void setToastText(String text, int topMatginPx) {
        TextView textTV = mToast.getView().findViewById(R.id.toastview_text);
        textTV.setText(text);
        // Centred horizontally and pushed down from the top edge by topMatginPx pixels, instead of
        // being centred on screen as in the other overload.
        mToast.setGravity(Gravity.CENTER | Gravity.TOP, 0, topMatginPx);
        mToast.show();
    }


    public static void showToast(int resId) {
        initToast(BaseApplication.getInstance());

        // Negative ids are ignored; the resource lookup is not guarded beyond that.
        if (resId >= 0) {
            if (mToast != null) {
                showToast(ResourcesUtils.getString(resId));
            }
        }
    }

    public static void showToast(String text) {
        initToast(BaseApplication.getInstance());

        if (!TextUtils.isEmpty(text)) {
            if (mToast != null) {
                setToastText(text);
            }
        }
    }

    public static void showToast(int resId, int marginPx) {
        initToast(BaseApplication.getInstance());

        if (resId >= 0) {
            if (mToast != null) {
                showToast(ResourcesUtils.getString(resId), marginPx);
            }
        }
    }

    public static void showToast(String text, int marginPx) {
        initToast(BaseApplication.getInstance());

        if (!TextUtils.isEmpty(text)) {
            if (mToast != null) {
                setToastText(text, marginPx);
            }
        }
    }

    /**
     * 后台线程中显示toast
     * @param message
     */
    public static void showTaskToast(final CharSequence message) {
        // Posting to the main looper runs showToast on the UI thread whatever thread calls this.
        // message.toString() is called only when the Runnable runs, so a null message throws at
        // that point.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {

                    @Override
                    public void run() {
                        showToast(message.toString());
                    }

                });
    }

    /**
     * 后台线程中显示toast
     * @param resId
     */
    public static void showTaskToast(final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                showToast(resId);
            }
        });
    }

}
