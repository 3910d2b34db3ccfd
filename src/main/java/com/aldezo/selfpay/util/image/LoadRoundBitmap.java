/*
 * Crops each decoded bitmap into a circle sized to its target view and can draw a ring around it.
 * display hands the cropped bitmap to the view in place of the original. The border color and
 * width set at construction are also read by the inner CircleImageDrawable. That class paints a
 * bitmap as a circle through a shader instead of building a new bitmap.
 */
package com.aldezo.selfpay.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.WidgetUtils;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class LoadRoundBitmap implements BitmapDisplayer {

    /**
     * In circleCrop a value of 0 falls back to the white color resource, while CircleImageDrawable
     * uses it unchanged.
     */
    private int mBorderColor;
    /**
     * Zero or less skips the border step in both drawing paths. circleCrop also shrinks the
     * clipped disc by this amount.
     */
    private float mBorderWidth;

    public LoadRoundBitmap() {
        this(0,0);
    }

    public LoadRoundBitmap(int borderColor) {
        this(borderColor, WidgetUtils.dip2px(1.0f));
    }

    public LoadRoundBitmap(int mBorderColor, float mBorderWidth) {
        this.mBorderWidth = mBorderWidth;
        this.mBorderColor = mBorderColor;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // The output size comes from the view's current size, not from the bitmap.
        Bitmap newBitmap = circleCrop(bitmap, imageAware.getWidth(), imageAware.getHeight());
        imageAware.setImageBitmap(newBitmap);
    }

    private Bitmap circleCrop(Bitmap bitmap, int width, int height) {
        if (null == bitmap) return null;
        // The output is a square on the view's shorter side, so a 120x80 view gives an 80x80
        // result.
        int circleWidth = Math.min(width, height);

		Bitmap output= Bitmap.createBitmap(circleWidth, circleWidth, Bitmap.Config.ARGB_8888);
		// 设置绘图工具
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);// 抗锯齿
		paint.setDither(true);// 防抖动
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.FILL);
		Canvas canvas=new Canvas(output);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		float r=circleWidth/2;
		// Draws the mask disc; with circleWidth 100 and border 2 its radius is 48.
		canvas.drawCircle(r, r ,r-mBorderWidth, paint);
		//开始绘制
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// SRC_IN keeps bitmap pixels only where the disc was drawn. The source is the bitmap's
		// top-left square, so a 200x300 bitmap uses (0,0,200,200) scaled to circleWidth.
		canvas.drawBitmap(bitmap, new Rect(0, 0, Math.min(bitmap.getWidth(), bitmap.getHeight()), Math.min(bitmap.getWidth(), bitmap.getHeight())), new Rect(0, 0, circleWidth , circleWidth), paint);

        // 绘制边框
        if(mBorderWidth>0){
			paint.setXfermode(null);
			paint.setStrokeWidth(mBorderWidth);
			if(mBorderColor != 0) {
				paint.setColor(mBorderColor);
			}else{
				paint.setColor(ResourcesUtils.getColor(R.color.white));
			}
				paint.setStyle(Paint.Style.STROKE);
			// The stroke is centred on radius (circleWidth - border) / 2. With 100 and 2 it covers
			// radii 48 to 50, from the disc edge out to the bitmap edge.
			canvas.drawCircle(r,r ,(circleWidth-mBorderWidth)/2 ,paint);
		}

        return output;
    }

    /**
     * Being non-static, it reads the enclosing instance's border fields at each draw.
     */
    public class CircleImageDrawable extends Drawable {

        private Paint mPaint;
        private Bitmap mBitmap;
        private int mWidth;
        BitmapShader bitmapShader;

        /**
         * 用传递过来的bitmap构造着色器，以图片宽高的较小值作为圆形的直径
         */
        public CircleImageDrawable(Bitmap bitmap) {
            mBitmap = bitmap;
            // The shader is unscaled, so the circle shows the top-left mWidth square at the
            // bitmap's own pixel size.
            bitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
            mPaint = new Paint();
            mWidth = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        }

        @Override
        public void draw(Canvas canvas) {

            // The previous draw leaves stroke style, border color and a null shader on the paint,
            // so every draw starts from a reset paint.
            mPaint.reset();

            mPaint.setAntiAlias(true);//设置抗锯齿
            mPaint.setShader(bitmapShader);

            //开始绘制图片，图片填满整个绘制的空间
            canvas.drawCircle(mWidth / 2, mWidth / 2, mWidth / 2, mPaint);

            // 绘制边框
            if(mBorderWidth > 0) {
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                mPaint.setShader(null);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(mBorderWidth);
                mPaint.setColor(mBorderColor);
                // Half of this stroke falls outside the mWidth square returned as the intrinsic
                // size.
                canvas.drawCircle(mWidth/2, mWidth/2, mWidth/2, mPaint);
            }
        }

        /**
         * 设置不透明度
         */
        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        /**
         * 设置颜色过滤器
         */
        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        /**
         * 返回自定义Drawable的不透明度
         */
        @Override
        public int getOpacity() {
            /**返回值除了PixelFormat.UNKNOWN、PixelFormat.TRANSLUCENT、PixelFormat.TRANSPARENT、
             * PixelFormat.OPAQUE以外，PixelFormat.TRANSLUCENT可以保证平滑的边缘*/
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return mWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return mWidth;
        }
    }
}
