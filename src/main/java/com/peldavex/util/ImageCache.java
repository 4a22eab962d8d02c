/*
 * Maps string keys to soft references, so the garbage collector may reclaim bitmaps under memory
 * pressure; getImage returns null for unknown keys and for reclaimed bitmaps alike.
 */
package com.peldavex.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {
	HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public synchronized void putImage(String path, Bitmap bitmap) {
		cache.put(path, new SoftReference<Bitmap>(bitmap));
	}

	public synchronized Bitmap getImage(String path) {

		SoftReference<Bitmap> reference = cache.get(path);
		if (reference != null && reference.get() != null) {
			return reference.get();
		}
		return null;
	}

	/**
	 * 清除缓存
	 */
	public synchronized void clear(){
		cache.clear();
	}
}
