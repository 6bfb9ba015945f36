/*
 * Builds image URLs as PIC_URL/image/{id}?size_type={type}; id 7 and type s give
 * PIC_URL/image/7?size_type=s, unencoded.
 */
package com.brilazo.collection;

import android.content.Context;

import com.brilazo.Information.Infor;

public class Image {

	public Image(Context context) {

	}

	/**
	 * 获取指定size_type的图片地址
	 */
	public String getRightImage(String image_id, String size_type) {
		StringBuilder image = new StringBuilder();
		image.append(Infor.PIC_URL).append("/image/").append(image_id)
				.append("?").append("size_type=").append(size_type);
		return image.toString();
	}
}
