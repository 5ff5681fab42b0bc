/*
 * Process-wide LRU cache of preview bitmaps, shared through getInstance.
 */
package com.melbevex.ipioffice.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * 图片预览的内存缓存，按路径或文件名存取，总量为可用内存的 1/8
 */
public class BitmapCache {

	private static final BitmapCache instance = new BitmapCache();

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Entries are weighed in bytes to match the byte limit; e.g. a 1000×1000 ARGB_8888
			// bitmap has 4000 row bytes and weighs 4,000,000.
			return value.getRowBytes() * value.getHeight();
		}
	};

	protected BitmapCache() {
	}

	public static BitmapCache getInstance() {
		return instance;
	}

	public Bitmap get(String key) {
		return key == null ? null : cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}
}
