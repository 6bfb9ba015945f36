/*
 * Produces the downscaled JPEG copy written before an upload, and a rounded-corner copy of a
 * bitmap. saveBefore decodes through ImageLoader's power-of-two sampling, then scales exactly to
 * the limit. getRoundedCornerBitmap draws into a new transparent bitmap and leaves its input
 * untouched.
 */
package com.brilazo.common.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brilazo.Information.ApplicationData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture helpers: the scaled JPEG copy made before an upload, and rounded corners.
 */
public class ImageTools {

	/**
	 * 上传前保存一份缩小的JPEG副本: 最长边不超过 ApplicationData.UPLOAD_PIC_SIZE。源图片不能解码时不写文件
	 */
	public static void saveBefore(String srcPath, String dstPath) {
		int size = ApplicationData.UPLOAD_PIC_SIZE;
		// For example, with a size of 800, a 4000x3000 photo gets sample size 2, because 1500/2 <
		// 800. It decodes at 2000x1500, and the scaling below brings it to 800x600.
		Bitmap bitmap = ImageLoader.decodeSampledBitmapFromFile(srcPath, size,
				size);
		if (bitmap == null) {
			return;
		}
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Smaller images are written as decoded. Integer division truncates, so 2000x1499 becomes
		// 800x599.
		if (longest > size) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					bitmap.getWidth() * size / longest, bitmap.getHeight()
							* size / longest, true);
			// The full decode is freed as soon as the scaled copy exists; bitmap now points to the
			// copy.
			bitmap.recycle();
			bitmap = scaled;
		}
		File dst = new File(dstPath);
		if (dst.getParentFile() != null) {
			dst.getParentFile().mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			// JPEG at quality 85, so any transparency is lost.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The bitmap is recycled whether or not writing worked, so callers never get it back.
			// A failed open leaves no file.
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 圆角图片; bitmap 为 null 时返回 null
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null) {
			return null;
		}
		// A new ARGB_8888 bitmap is used so the corners outside the rounded rectangle stay
		// transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// The rounded rectangle drawn first acts as a mask; SRC_IN keeps the source pixels only
		// where that mask is opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
