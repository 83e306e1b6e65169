/*
 * Builds and caches the Universal Image Loader display settings the app reuses, and turns image
 * URIs into file system paths. Each getter creates its DisplayImageOptions on the first call,
 * inside a lock on the class with a second null check, and then keeps returning that same instance
 * from its static field. The two path helpers are independent of the options and of each other.
 * uriToPath rewrites file URIs that sit under the fixed card roots. getRealPathFromUri asks a
 * content provider for the media data column instead.
 */
package com.torneren.V3.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.torneren.V3.TornerenApplication;
import com.torneren.V3.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

public class ImageUtil {
	/**
	 * Card roots matched by uriToPath; the prefix built from SDCARD_MNT_PATH starts with the mount
	 * folder, so a URI can never match both roots.
	 */
	public static final String SDCARD_PATH = "/sdcard";
	public static final String SDCARD_MNT_PATH = "/mnt/sdcard";
	private static DisplayImageOptions photoOptions;
	private static DisplayImageOptions headOptions;
	private static DisplayImageOptions noCacheOptions;
	private static DisplayImageOptions colorBgOptions;
	private static DisplayImageOptions defaultOptions;

	public static DisplayImageOptions getNoCacheOptions() {
		if (noCacheOptions == null) {
			synchronized (ImageUtil.class) {
				if (noCacheOptions == null) {
					// No placeholders and no memory or disk caching, so every display decodes the
					// source again; RGB_565 stores two bytes per pixel instead of four.
					noCacheOptions = new DisplayImageOptions.Builder().cacheInMemory(false).
					cacheOnDisk(false)
							.considerExifParams(true)
							.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
							.bitmapConfig(Bitmap.Config.RGB_565).build();

				}
			}
		}
		return noCacheOptions;
	}

	public static DisplayImageOptions getPhotoOptions() {
		if (photoOptions == null) {
			synchronized (ImageUtil.class) {
				if (photoOptions == null) {
					// The only set that decodes in ARGB_8888, which keeps alpha at four bytes per
					// pixel; the default photo drawable covers loading, failure and an empty URI.
					photoOptions = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.mipmap.social_default_photo)
							.showImageOnFail(R.mipmap.social_default_photo)
							.showImageForEmptyUri(R.mipmap.social_default_photo)
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.considerExifParams(true)
							.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
							.bitmapConfig(Bitmap.Config.ARGB_8888).build();

				}
			}
		}
		return photoOptions;
	}

	public static DisplayImageOptions getHeadOptions() {
		if (headOptions == null) {
			synchronized (ImageUtil.class) {
				if (headOptions == null) {
					// IN_SAMPLE_INT lets the decoder shrink by any whole factor, not only by
					// powers of two, so the bitmap ends up closer to the target size.
					headOptions = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.mipmap.social_default_head)
							.showImageOnFail(R.mipmap.social_default_head)
							.showImageForEmptyUri(R.mipmap.social_default_head)
							.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
							.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
							.bitmapConfig(Bitmap.Config.RGB_565).build();

				}
			}
		}
		return headOptions;
	}

	public static DisplayImageOptions getColorBgOptions() {
		if (colorBgOptions == null) {
			synchronized (ImageUtil.class) {
				if (colorBgOptions == null) {
					// Decodes the same way as getHeadOptions, but a colour resource serves as the
					// loading, failure and empty placeholder.
					colorBgOptions = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.color.torneren_image_bg)
							.showImageOnFail(R.color.torneren_image_bg)
							.showImageForEmptyUri(R.color.torneren_image_bg)
							.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
							.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
							.bitmapConfig(Bitmap.Config.RGB_565).build();
				}
			}
		}
		return colorBgOptions;
	}

	public static DisplayImageOptions getDefaultOptions() {
		if (defaultOptions == null) {
			synchronized (ImageUtil.class) {
				if (defaultOptions == null) {
					// Differs from getColorBgOptions only in power-of-two sampling and in leaving
					// EXIF handling at the builder's default.
					defaultOptions = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.color.torneren_image_bg)
							.showImageOnFail(R.color.torneren_image_bg)
							.showImageForEmptyUri(R.color.torneren_image_bg)
							.cacheInMemory(true).cacheOnDisk(true)
							.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
							.bitmapConfig(Bitmap.Config.RGB_565).build();
				}
			}
		}
		return defaultOptions;
	}

	public static String uriToPath(Uri uri){
		String ret = null;
		// Decoding first turns escapes such as %20 back into characters, so the prefix test and
		// the returned path both use the plain form.
		String uriString = Uri.decode(uri.toString());

		String sdcardPath = "file://" + SDCARD_PATH + File.separator;
		String sdcardMntPath = "file://" + SDCARD_MNT_PATH + File.separator;
		if(uriString.startsWith(sdcardPath)){
			// /sdcard/DCIM/Camera/1381209102528.jpg
			ret = Environment.getExternalStorageDirectory().getPath() + File.separator 
					+ uriString.substring(sdcardPath.length());
			// On Q and later the value just computed is overwritten, so there only the
			// app-specific directory is ever returned.
			if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q) {
				ret = TornerenApplication.getInstance().getExternalFilesDir(null).getAbsolutePath()+
						File.separator + uriString.substring(sdcardPath.length());
			}
		}else if(uriString.startsWith(sdcardMntPath)){
			// /mnt/sdcard/DCIM/Camera/1381209102528.jpg
			ret = Environment.getExternalStorageDirectory().getPath() + File.separator 
					+ uriString.substring(sdcardMntPath.length());

			if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q) {
				ret = TornerenApplication.getInstance().getExternalFilesDir(null).getAbsolutePath()+
						File.separator
						+ uriString.substring(sdcardMntPath.length());
			}
		}		

		return ret;
	}

	/**
	 * 通过uri获得文件路径
	 * @param activity
	 * @param uri
	 * @return String
	 */
	public static String getRealPathFromUri(Activity activity, Uri uri) {
		// Stays empty, not null, when the cursor is null or has no rows.
		String path = "";
		String[] columns = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.managedQuery(uri, columns, null, null, null);
		if (cursor != null) {
			// getColumnIndexOrThrow throws IllegalArgumentException if the provider has no DATA
			// column, rather than returning -1.
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Only the first row is read; any further rows are ignored.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
		}

		return path;
	}
}
