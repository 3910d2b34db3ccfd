/*
 * Screen and drawing helpers for views. They read display metrics, convert sp and dp to pixels,
 * and cache the screen size in the default SharedPreferences. They also style a shared divider
 * Paint and draw edge lines with it, and apply click backgrounds taken from the theme. The
 * conversions and divider styling use BaseApplication.getInstance(), so they depend on the
 * application instance existing.
 */
package com.aldezo.selfpay.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseApplication;

public class WidgetUtils {


    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Returns the content view's top offset within the window, which is the space taken above the
     * content. Before layout this is typically still 0.
     */
    public static int getTopBarHeight(Activity activity) {
        View content = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);

        int top = content.getTop();
        return top;
    }

    public static int sp2px(float spValue) {
        // The cast truncates rather than rounds. At density 1.5, 10.5 units give 15.75, which
        // becomes 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, BaseApplication.getInstance().getResources().getDisplayMetrics());
    }

    public static int dip2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, BaseApplication.getInstance().getResources().getDisplayMetrics());
    }

    public static int[] getScreenSize(Context context) {
        int width = 0;
        int height = 0;
        // A null context gives {0, 0} without reading or writing anything.
        if (context == null){
            return new int[]{width,height};
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null){
            width = sharedPreferences.getInt("widthPixels", 0);
            height = sharedPreferences.getInt("heightPixels", 0);
        }
        // Either cached value being 0 triggers a fresh read from ResourcesUtils. commit writes
        // synchronously, and once both values are stored they are returned without reading the
        // display again.
        if (width == 0||height == 0) {
            DisplayMetrics displayMetrics = ResourcesUtils.getDisplayMetrics();
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("widthPixels", width);
            editor.putInt("heightPixels", height);
            editor.commit();
        }
        return new int[]{width, height};
    }

    /**
     * 默认的画线
     *
     * @param paint
     * @return
     */
    public static Paint getDividerPaint(Paint paint) {
        // The caller's Paint is styled in place and returned; a new Paint is made only for null.
        // Without an application instance the Paint is returned unstyled.
        if (paint == null) {
            paint = new Paint();
        }
        if (BaseApplication.getInstance() != null){
            float width = ResourcesUtils.getDimensionPixelSize(R.dimen.stroke_width);
            paint.setColor(ResourcesUtils.getColor(R.color.background_gray));
            paint.setStrokeWidth(width);
            paint.setAlpha(255);
        }
        return paint;
    }


    public static void drawDivider(Paint paint, Canvas c, int width, int height, boolean drawLeft, boolean drawTop, boolean drawRight, boolean drawBottom){
        paint = getDividerPaint(paint);
        // Each line is offset by half the stroke width so the whole stroke falls inside the
        // bounds. With stroke 2 and width 100, the right line is drawn at x = 99 and covers 98 to
        // 100.
        float widthflt = paint.getStrokeWidth()/2;

        if (drawLeft){
            c.drawLine(widthflt, 0, widthflt, height, paint);
        }
        if (drawTop){
            c.drawLine(0, widthflt, width, widthflt, paint);
        }
        if (drawRight){
            c.drawLine(width-widthflt, 0, width-widthflt, height, paint);
        }
        if (drawBottom){
            c.drawLine(0, height-widthflt, width, height-widthflt, paint);
        }
    }

    /**
     * 设置点击效果背景
     * @param clickableView
     */
    public static void setItemClickBackground(View clickableView){
        // If the theme does not define the attribute, the drawable is null and the background
        // stays unchanged. The TypedArray is recycled in both cases, after the drawable has been
        // read.
        TypedArray array = clickableView.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.item_click_background});
        Drawable drawable = array.getDrawable(0);
        if (drawable != null){
            // setBackground needs JELLY_BEAN or later; older levels use setBackgroundDrawable with
            // the same drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                clickableView.setBackground(drawable);
            } else {
                clickableView.setBackgroundDrawable(drawable);
            }
        }
        array.recycle();
    }

    /**
     * 设置点击效果背景
     * @param clickableView
     */
    public static void setItemClickBackgroundTransParent(View clickableView){
        // Same steps as setItemClickBackground, but reading the transparent variant of the theme
        // attribute.
        TypedArray array = clickableView.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.item_click_background_transparent});
        Drawable drawable = array.getDrawable(0);
        if (drawable != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                clickableView.setBackground(drawable);
            } else {
                clickableView.setBackgroundDrawable(drawable);
            }
        }
        array.recycle();
    }

}
