/*
 * Every load starts in loadImage. It consumes the one-shot placeholder, records the URL for the
 * view and tries the memory cache under the key url#roundPx#size. On a miss it shows the
 * placeholder and starts a LoadTask on the thread pool. The task reuses or downloads the disk file
 * named from the URL, then decodes, rounds, caches, and posts the picture only if the view still
 * wants that URL. setImageCache must be called before the first loadImage.
 */
package com.brilazo.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.brilazo.collection.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads pictures from URLs into ImageViews off the UI thread, through the memory LRU and the disk
 * cache of an ImageCache. While a picture loads the view shows the default image given just before
 * (defaultImage) or else the loading image; if the load fails that placeholder stays. A view
 * remembers the URL it was last given, so a recycled row only shows its own picture.
 * Called on the UI thread.
 */
public class ImageLoader {

	/** 磁盘缓存目录, 与 Util.createFilePath 合用得到某地址的缓存文件 */
	public File cacheDir;

	/**
	 * Null until setImageCache; loadImage and LoadTask both read it.
	 */
	private ImageCache mImageCache;
	/**
	 * 0 means no loading image, so a view without a default is cleared instead.
	 */
	private int mLoadingImageResId;

	// defaultImage 设置的占位图, 只对下一次 loadImage 有效
	private boolean mDefaultSet;
	/**
	 * mDefaultResId and mDefaultBitmap only count while mDefaultSet is true; loadImage resets all
	 * three.
	 */
	private int mDefaultResId;
	private Bitmap mDefaultBitmap;

	// 每个 ImageView 最后请求的地址
	private final Map<ImageView, String> mViewUrls = new WeakHashMap<ImageView, String>();

	public ImageLoader(Context context) {
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
		// The directory is copied once, so a later ImageCache must be set through this method
		// again.
		cacheDir = imageCache.getDiskCacheDir();
	}

	/**
	 * 加载中显示的图片
	 */
	public void setLoadingImage(int resId) {
		mLoadingImageResId = resId;
	}

	/**
	 * 下一次加载的占位图 (资源ID)
	 */
	public ImageLoader defaultImage(int resId) {
		mDefaultSet = true;
		mDefaultResId = resId;
		mDefaultBitmap = null;
		return this;
	}

	/**
	 * 下一次加载的占位图; null 表示不显示占位图
	 */
	public ImageLoader defaultImage(Bitmap bitmap) {
		// With a null bitmap, the next load shows nothing at all rather than the loading image,
		// because mDefaultSet is true and the resource id is 0.
		mDefaultSet = true;
		mDefaultResId = 0;
		mDefaultBitmap = bitmap;
		return this;
	}

	public void loadImage(String url, ImageView imageView, ScaleType scaleType) {
		loadImage(url, imageView, scaleType, scaleType, 0, 0);
	}

	/**
	 * defaultScaleType 占位图的缩放方式, scaleType 加载完成后的缩放方式
	 */
	public void loadImage(String url, ImageView imageView,
			ScaleType defaultScaleType, ScaleType scaleType) {
		loadImage(url, imageView, defaultScaleType, scaleType, 0, 0);
	}

	/**
	 * roundPx 圆角半径(像素), 0 为直角
	 */
	public void loadImage(String url, ImageView imageView, ScaleType scaleType,
			int roundPx) {
		loadImage(url, imageView, scaleType, scaleType, roundPx, 0);
	}

	public void loadImage(String url, ImageView imageView,
			ScaleType defaultScaleType, ScaleType scaleType, int roundPx) {
		loadImage(url, imageView, defaultScaleType, scaleType, roundPx, 0);
	}

	/**
	 * size 解码的目标尺寸(像素), 图片按2的倍数缩小但宽高不小于它; 0 为原尺寸
	 */
	public void loadImage(String url, ImageView imageView, ScaleType scaleType,
			int roundPx, int size) {
		loadImage(url, imageView, scaleType, scaleType, roundPx, size);
	}

	/**
	 * Every overload ends here, with size 0 (full size) and roundPx 0 (square corners) unless
	 * passed.
	 */
	public void loadImage(String url, ImageView imageView,
			ScaleType defaultScaleType, ScaleType scaleType, int roundPx,
			int size) {
		// For example, defaultImage(r) followed by loadImage shows r; the next loadImage without
		// defaultImage shows mLoadingImageResId. The reset happens before any return, so even a
		// memory hit uses up the default.
		boolean defaultSet = mDefaultSet;
		int defaultResId = defaultSet ? mDefaultResId : mLoadingImageResId;
		Bitmap defaultBitmap = defaultSet ? mDefaultBitmap : null;
		mDefaultSet = false;
		mDefaultResId = 0;
		mDefaultBitmap = null;

		// Recorded before the cache check, so any newer call, including a memory hit, makes an
		// older pending task for this view skip its result.
		mViewUrls.put(imageView, url);
		// Corners and size are part of the key, so "u#8#0" and "u#0#120" are cached separately.
		// Both still share one disk file, which depends on the URL alone.
		String key = url + "#" + roundPx + "#" + size;
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(key);
		if (bitmap != null) {
			imageView.setScaleType(scaleType);
			imageView.setImageBitmap(bitmap);
			return;
		}

		// The placeholder uses defaultScaleType; the loaded picture switches to scaleType.
		imageView.setScaleType(defaultScaleType);
		if (defaultBitmap != null) {
			imageView.setImageBitmap(defaultBitmap);
		} else if (defaultResId != 0) {
			imageView.setImageResource(defaultResId);
		} else {
			imageView.setImageDrawable(null);
		}
		// 没有地址时只显示占位图
		if (StringUtils.isEmpty(url)) {
			// A null or "" URL was still recorded above, so an older task for this view cannot
			// replace the placeholder.
			return;
		}
		// The thread pool lets several pictures load in parallel, rather than one after another on
		// AsyncTask's serial executor.
		new LoadTask(url, key, imageView, scaleType, roundPx, size)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private String url;
		private String key;
		private ImageView imageView;
		private ScaleType scaleType;
		private int roundPx;
		private int size;

		LoadTask(String url, String key, ImageView imageView,
				ScaleType scaleType, int roundPx, int size) {
			this.url = url;
			this.key = key;
			this.imageView = imageView;
			this.scaleType = scaleType;
			this.roundPx = roundPx;
			this.size = size;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// The file name depends only on the URL. A cached file is reused whatever its age and
			// is downloaded only when absent.
			File file = new File(Util.createFilePath(cacheDir, url));
			if (!file.exists() && !download(url, file)) {
				return null;
			}
			// The same size is used for width and height, so both sides stay at least size.
			Bitmap bitmap = decodeSampledBitmapFromFile(file.getPath(), size, size);
			if (bitmap == null) {
				// 不是图片, 下次重新下载
				file.delete();
				// The file is deleted so the next request downloads it again instead of failing on
				// it forever.
				return null;
			}
			if (roundPx > 0) {
				bitmap = ImageTools.getRoundedCornerBitmap(bitmap, roundPx);
			}
			// Cached even if the view has moved on, so a later request for the same key hits
			// memory. LruCache is synchronized, so this call from the background thread is
			// allowed.
			mImageCache.addBitmapToMemCache(key, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// 该 ImageView 已被用于别的地址时不再设置
			if (bitmap != null && url.equals(mViewUrls.get(imageView))) {
				imageView.setScaleType(scaleType);
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * 下载到缓存文件: 先写临时文件, 完成后改名, 避免留下不完整的缓存
	 */
	private static boolean download(String url, File file) {
		File dir = file.getParentFile();
		// Recreates the cache directory if the cache was cleared since the ImageCache was built.
		dir.mkdirs();
		File tmp = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 30 s between reads; beyond either, the exception path returns
			// false.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200, such as 404, gives false and leaves no file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// The temp file goes in the target's own directory, so renameTo stays within one file
			// system.
			tmp = File.createTempFile("img", ".tmp", dir);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			return tmp.renameTo(file);
		} catch (Exception e) {
			return false;
		} finally {
			// After a successful rename the temp file no longer exists, so only a failed or
			// partial download is deleted here.
			if (tmp != null && tmp.exists()) {
				tmp.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 按目标宽高缩小解码 (2的倍数, 宽高都不小于目标); reqWidth/reqHeight 为0时按原尺寸
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename,
			int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels. A non-image then makes
		// the second decode return null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A zero or negative target keeps sample size 1, which means full size.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		// For example, a 1000x800 image with target 120: the halves are 500x400, so the factor
		// goes 1 to 2 to 4, and it stops at 4 because 400/4 = 100 < 120. The decode gives 250x200,
		// with both sides at least 120.
		while (halfHeight / inSampleSize >= reqHeight
				&& halfWidth / inSampleSize >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
