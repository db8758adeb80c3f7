package com.jalmelin.anhaodoctor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images scaled to a target width, keeping the aspect ratio.
 */
public class BitmapUtils {
	
	/**
	 * Decodes data to the given width. Returns null when the bytes are not an image.
	 */
	public static Bitmap scaleBitmap(byte[] data, int width) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = sampleSize(opts.outWidth, width);
		opts.inJustDecodeBounds = false;
		return scale(BitmapFactory.decodeByteArray(data, 0, data.length, opts), width);
	}
	
	/**
	 * Decodes the file at path to the given width. Returns null when the file is missing or is not
	 * an image.
	 */
	public static Bitmap scaleBitmap(String path, int width) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = sampleSize(opts.outWidth, width);
		opts.inJustDecodeBounds = false;
		return scale(BitmapFactory.decodeFile(path, opts), width);
	}
	
	/**
	 * The largest power of two that keeps the decoded width at or above width, so the exact scale
	 * afterwards only shrinks. For example 2000 px to 480 gives 4 (500 px).
	 */
	private static int sampleSize(int outWidth, int width) {
		int sample = 1;
		while (width > 0 && outWidth / (sample * 2) >= width) {
			sample *= 2;
		}
		return sample;
	}
	
	private static Bitmap scale(Bitmap bitmap, int width) {
		if (bitmap == null || width <= 0 || bitmap.getWidth() == width) {
			return bitmap;
		}
		int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
