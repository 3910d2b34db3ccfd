/*
 * A lazily created single instance that keeps at most one ComDialog reference. showDialog
 * dismisses the current dialog if it is showing, then builds a new one with R.style.dialog from
 * the given view, cancel flag and layout params, and shows it. The two listener interfaces are
 * declared here for callers.
 */
package com.aldezo.selfpay.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.tenet.autopaystation.widget.ComDialog;
import com.aldezo.selfpay.R;

public class DialogUtil {
    private static DialogUtil dialogUtil;
    public ComDialog dialog;

    private DialogUtil() {

    }

    public static DialogUtil getInstance() {
        if (dialogUtil == null) {
            dialogUtil = new DialogUtil();
        }
        return dialogUtil;
    }

    public interface ConfirmListener {
        boolean onClick(Context context, View view);
    }

    public interface CancelListener {
        boolean onClick(View view);
    }

    public void showDialog(Context context, View view, boolean cacel, ViewGroup.LayoutParams layoutParams) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ComDialog(context, R.style.dialog);
        dialog.createDialog(context, view, cacel, layoutParams);
        dialog.show();
    }
}
