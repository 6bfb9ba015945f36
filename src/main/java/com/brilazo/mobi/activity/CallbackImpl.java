/*
 * Image-load callback that sets a loaded bitmap on one ImageView, first passing it through
 * ImageTools.getRoundedCornerBitmap with 5.0f when the constructor flag is true.
 */
package com.brilazo.mobi.activity;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brilazo.common.image.ImageTools;

public class CallbackImpl implements AsyncImageLoader.ImageCallback{
	private ImageView imageView;
	private boolean needCorner = false;
	public CallbackImpl(ImageView imageView, boolean needCorner) {
		this.imageView = imageView;
		this.needCorner = needCorner;
	}

	public void imageLoaded(Bitmap imageBitmap) {
		if(needCorner) {
			imageView.setImageBitmap(ImageTools.getRoundedCornerBitmap(imageBitmap, 5.0f));
		} else {
			imageView.setImageBitmap(imageBitmap);
		}
	}
}
