/*
 * A process-wide LRU cache of decoded bitmaps keyed by string, created lazily by the synchronized
 * getInstance. The limit and the entry sizes are both counted in bytes: one eighth of the VM's
 * maximum heap.
 */
package com.peldavex.ui.view.photoview;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 聊天图片缩略图的内存缓存, 以本地路径为键, 最多占可用内存的八分之一。
 */
public class ImageCache {
	private static ImageCache imageCache;
	private LruCache<String, Bitmap> cache;

	private ImageCache() {
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// A 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts 40,000 toward the
				// limit.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static synchronized ImageCache getInstance() {
		if (imageCache == null) {
			imageCache = new ImageCache();
		}
		return imageCache;
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap value) {
		cache.put(key, value);
	}
}
