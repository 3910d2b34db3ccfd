/*
 * Builds a dimmed, non-cancelable message dialog from an inflated layout with a title, a content
 * text and either an OK/Cancel row or one single button. The constructor inflates the layout,
 * caches its child views and installs it at two fifths of the screen width. Callers then set the
 * title and content and call dealDialogBtn or dealDialogSingleBtn to label the buttons and attach
 * listeners. Those listeners decide whether a click dismisses the dialog.
 */
package com.android.tenet.autopaystation.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.util.DialogUtil;

public class CommonDialog extends Dialog {

    private TextView dia_title_tv;
    private TextView dia_content_tv;
    private View bg_border_view;
    private LinearLayout common_btn_ll;
    private Button dialog_deal_cancel;
    private Button dialog_deal_ok;
    private Button single_btn;
    /**
     * Inflated root, kept so that setWidthHeight can install it again with new layout parameters.
     */
    private View view;

    public CommonDialog(Activity activity) {
        super(activity, R.style.commonDialog);//导入style的样式

        //设置遮盖层样式
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.5 darkens the window behind the dialog by half. FLAG_DIM_BEHIND below is what makes
        // the dim take effect.
        lp.dimAmount = 0.5f;// 灰度深浅
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Inflated with a null parent, so the root's layout attributes from XML are not applied.
        // The size comes from setHeight instead.
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);//设置view
        initViews(view);

        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Back presses and outside touches do not close the dialog, which leaves closing to the
        // button listeners.
        setCancelable(false);
    }

    public void setWidthHeight(LinearLayout.LayoutParams params) {
        setContentView(view, params);//把view视图放进去
    }

    /**
     * The height is passed through, either WRAP_CONTENT or a pixel value, while the width is fixed
     * at two fifths of the screen width. For example, a 1920-pixel screen gives 1920*2/5 = 768,
     * and integer division truncates any remainder.
     */
    public void setHeight(int hight) {
        DisplayMetrics metric = getContext().getResources().getDisplayMetrics();
        int width = metric.widthPixels; // 屏幕宽度（像素）
        setWidthHeight(new LinearLayout.LayoutParams(width * 2 / 5, hight));
    }

    private void initViews(View view) {
        dia_title_tv = view.findViewById(R.id.dia_title_tv);
        dia_content_tv = view.findViewById(R.id.dia_content_tv);
        bg_border_view = view.findViewById(R.id.bg_border_view);
        common_btn_ll = view.findViewById(R.id.common_btn_ll);
        dialog_deal_cancel = view.findViewById(R.id.dialog_deal_cancel);
        dialog_deal_ok = view.findViewById(R.id.dialog_deal_ok);
        single_btn = view.findViewById(R.id.single_btn);
    }

    /**
     * Ids of zero or below are ignored, so the current title is kept.
     */
    @Override
    public void setTitle(int resId) {
        if (resId <= 0)
            return;
        dia_title_tv.setText(resId);
    }

    /**
     * Null or empty titles are ignored, so the existing title text stays.
     */
    public void setTitle(String title) {
        if (TextUtils.isEmpty(title))
            return;
        dia_title_tv.setText(title);
    }

    public void setContent(int resId) {
        dia_content_tv.setText(resId);
    }

    public void setContent(String content) {
        dia_content_tv.setText(content);
    }

    /**
     * Text ids of zero or below fall back to the sure and cancel strings. The OK listener
     * dismisses unless confirmListener returns false. The cancel listener dismisses first and only
     * then notifies cancelListener, ignoring its result.
     */
    public void dealDialogBtn(final Context context, int textResId, final DialogUtil.ConfirmListener confirmListener, int textResId2,
                              final DialogUtil.CancelListener cancelListener) {
        final int okTextId = textResId > 0 ? textResId : R.string.sure;
        final int cancelTextId = textResId2 > 0 ? textResId2 : R.string.cancel;
        Button.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no confirm listener, a click dismisses by default.
                boolean to_dismiss = true;
                if (confirmListener != null)
                    to_dismiss = confirmListener.onClick(context, view);
                if (to_dismiss)
                    dismiss();
            }
        };
        Button.OnClickListener listener2 = new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(cancelListener!=null)
                    cancelListener.onClick(view);
            }
        };
        dialog_deal_ok.setText(okTextId);
        dialog_deal_ok.setOnClickListener(listener);
        dialog_deal_cancel.setOnClickListener(listener2);
        dialog_deal_cancel.setText(cancelTextId);
    }

    /**
     * Switches to single-button mode by hiding the OK/Cancel row. The button text falls back to
     * the cancel string for ids of zero or below. A null listener dismisses on click; otherwise
     * the listener's return value decides.
     */
    public void dealDialogSingleBtn(int textResId,
                                    final DialogUtil.CancelListener cancelListener) {
        final int singleTextId = textResId > 0 ? textResId : R.string.cancel;
        Button.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean to_dismiss = true;
                if (cancelListener != null)
                    to_dismiss = cancelListener.onClick(view);
                if (to_dismiss)
                    dismiss();
            }
        };
        common_btn_ll.setVisibility(View.GONE);
        single_btn.setVisibility(View.VISIBLE);
        single_btn.setOnClickListener(listener);
        single_btn.setText(singleTextId);
    }

}
