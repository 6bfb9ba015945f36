/*
 * Ties a byte-bounded in-memory LRU of decoded bitmaps to a disk directory for downloaded files.
 * ImageLoader reads and writes the memory side by key and asks for the directory to place its
 * files. The directory is created once in the constructor and handed out as is.
 */
package com.brilazo.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.brilazo.Information.ApplicationData;

import java.io.File;

/**
 * The image cache: decoded bitmaps in a memory LRU limited by bytes, downloaded files in a disk
 * directory named after the unique name, inside the http cache directory that the settings screen
 * measures and clears.
 */
public class ImageCache {

	private LruCache<String, Bitmap> mMemoryCache;
	private File mDiskCacheDir;

	public ImageCache(Context context, ImageCacheParams cacheParams) {
		// Because sizeOf returns getByteCount, the limit is in bytes. With the 5 MB default, about
		// five 1024x256 ARGB_8888 bitmaps fit, at 1048576 bytes each.
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// A single bitmap larger than the whole limit is evicted right after put, so it is
				// never served from memory.
				return bitmap.getByteCount();
			}
		};
		mDiskCacheDir = new File(ApplicationData.userApplicationDataInstance
				.getHttpCacheDirPath(), cacheParams.uniqueName);
		// The result of mkdirs is ignored; a missing directory is created again by ImageLoader
		// before each download.
		mDiskCacheDir.mkdirs();
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToMemCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	/**
	 * 磁盘缓存目录; 清除缓存后在下次写入时重新创建
	 */
	public File getDiskCacheDir() {
		return mDiskCacheDir;
	}

	/**
	 * Carries the disk directory name and the memory limit into the constructor; it is read only
	 * there.
	 */
	public static class ImageCacheParams {
		public String uniqueName;
		// 内存缓存大小, 单位字节
		public int memCacheSize = 1024 * 1024 * 5;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}
}
