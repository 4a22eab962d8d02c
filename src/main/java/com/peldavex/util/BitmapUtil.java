/*
 * Decodes an image file, shrunk by a power-of-two sample size, so that the result is still no
 * smaller than the requested width and height.
 */
package com.peldavex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

	/**
	 * 按 w x h 采样解码图片文件, 读不出时返回 null。
	 */
	public static Bitmap getSmallBitmap(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions. A file that cannot be decoded leaves them
		// non-positive, and the method returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// For a 4000x3000 file with w = h = 500, the loop doubles to 2, then to 4 (1000x750 still
		// fits). 8 would give 500x375, below h, so sampleSize stays 4.
		int sampleSize = 1;
		// 取不小于目标尺寸的最大 2 的幂
		while (options.outWidth / (sampleSize * 2) >= w
				&& options.outHeight / (sampleSize * 2) >= h) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
