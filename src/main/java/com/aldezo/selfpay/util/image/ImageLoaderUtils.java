/*
 * Loads server-relative image paths into an ImageView through the shared Universal Image Loader
 * singleton, using one of three fixed option sets. Each public method checks its arguments,
 * prefixes JsonAPI.BASE_URL and starts the display. The three methods differ only in the option
 * set they pass and in whether they log.
 */
package com.aldezo.selfpay.util.image;

import android.widget.ImageView;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.util.Logcat;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImageLoaderUtils {
	public static final String TAG="ImageLoaderUtils";
	/**
	 * Used by loadImage, and the only set that caches on disk as well as in memory.
	 * IN_SAMPLE_POWER_OF_2 lets decoding subsample by factors of 2 to fit the view.
	 */
	private static DisplayImageOptions bannerPicOptions = new DisplayImageOptions.Builder()
	            .showImageOnLoading(R.mipmap.goods_pic_loading)
	            .showImageForEmptyUri(R.mipmap.goods_pic_default)
	            .showImageOnFail(R.mipmap.goods_pic_default)
	            .cacheInMemory(true)
	            .cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	            .build();
	/**
	 * Same placeholders as bannerPicOptions but cached in memory only.
	 */
	private static DisplayImageOptions carPhotoOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.goods_pic_loading)
            .showImageForEmptyUri(R.mipmap.goods_pic_default)
            .showImageOnFail(R.mipmap.goods_pic_default)
            .cacheInMemory(true)
            .cacheOnDisk(false)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();
	/**
	 * Shows the logo_big drawable while loading, for an empty path and on failure.
	 */
	private static DisplayImageOptions carPhotoInPayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.logo_big)
            .showImageForEmptyUri(R.drawable.logo_big)
            .showImageOnFail(R.drawable.logo_big)
            .cacheInMemory(true)
            .cacheOnDisk(false)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();

	public static void loadImage(String url,ImageView imageView){
		// A null view or a null or empty path returns without touching the view, so it keeps its
		// current image and the empty-URI placeholder is never reached from here.
		if(imageView!=null && url!=null && !"".equals(url)) {
			// No separator is added, so with path "a.jpg" the request goes to BASE_URL immediately
			// followed by "a.jpg".
			String fullUrl=JsonAPI.BASE_URL + url;
			Logcat.sendLog("adtest","loadImage, url="+fullUrl);
			ImageLoader.getInstance().displayImage(fullUrl, imageView, bannerPicOptions);
		}
	}
	public static void loadCarPhotoImage(String url,ImageView imageView){
		if(imageView!=null && url!=null && !"".equals(url)) {
			String fullUrl=JsonAPI.BASE_URL + url;
			ImageLoader.getInstance().displayImage(fullUrl, imageView, carPhotoOptions);
		}
	}
	public static void loadCarPhotoInPayImage(String url,ImageView imageView){
		if(imageView!=null && url!=null && !"".equals(url)) {
			String fullUrl=JsonAPI.BASE_URL + url;
			ImageLoader.getInstance().displayImage(fullUrl, imageView, carPhotoInPayOptions);
		}
	}
}
