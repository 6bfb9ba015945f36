/*
 * Static helpers around the image cache. They create an external cache directory and map a URL to
 * its disk-cache file through an MD5 name. They also read the app's memory class and turn a bitmap
 * into PNG bytes. createFilePath must give the same name for the same URL on every call, because
 * ImageLoader finds files again only through it.
 */
package com.brilazo.common.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for the image cache: cache directories, the disk-cache file of an URL, memory class and
 * bitmap bytes.
 */
public class Util {

	/**
	 * 创建 <SD卡>/Android/data/<包名>/cache/<name> 并返回其路径
	 */
	public static String createExternalCacheDir(Context context, String name) {
		File dir = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/Android/data/" + context.getPackageName() + "/cache/" + name);
		// The result of mkdirs is ignored, so the path comes back even when the directory could
		// not be created, for example with no storage mounted.
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * 应用可用内存, 单位MB
	 */
	public static int getMemoryClass(Context context) {
		// This is the per-app heap limit in MB, as reported by ActivityManager.
		return ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	/**
	 * 图片地址在磁盘缓存中对应的文件路径 (文件名为地址的MD5); 地址为 null 时返回 null
	 */
	public static String createFilePath(File cacheDir, String url) {
		if (url == null) {
			return null;
		}
		// The hash gives a flat name of 32 hex characters, so slashes or query text in the URL
		// never create subdirectories.
		return new File(cacheDir, hashKey(url)).getPath();
	}

	/**
	 * 图片转为PNG字节, recycle 为 true 时回收原图; null 时返回 null
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean recycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality value; the bytes are complete before the bitmap
		// is recycled.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (recycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	private static String hashKey(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest(key.getBytes(StandardCharsets.UTF_8))) {
				// b & 0xff turns a negative byte into 0 to 255, so -1 gives "ff". 16 digest bytes
				// give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Fallback name is the decimal String hash, which may be negative, such as "-123".
			// Different URLs can share it.
			return String.valueOf(key.hashCode());
		}
	}
}
