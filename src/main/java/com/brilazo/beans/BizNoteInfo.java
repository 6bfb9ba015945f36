/*
 * Parses a note's sign item into a bean of three strings, read under the TEXT, IMAGE_ID and IMAGE
 * keys.
 */
package com.brilazo.beans;

import com.brilazo.JsonUtil.JSONParseUtil;
import com.brilazo.collection.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签到相关: the "sign_item" object of a note, {"text":..,"image_id":..,"image":..}. A note without
 * one carries "[]" (or nothing), and then there is no bean.
 */
public class BizNoteInfo extends Base {
	/**
	 * Key names inside the sign_item object, used by parseJsonDataAsBean.
	 */
	public static final String TEXT = "text";
	public static final String IMAGE_ID = "image_id";
	public static final String IMAGE = "image";

	private String text;
	private String imageId;
	private String image;

	/**
	 * 商家给的说明文字
	 */
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	/**
	 * 图片id，没有时为""
	 */
	public String getImageId() {
		return imageId;
	}
	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
	/**
	 * 图片路径（相对于Infor.PIC_URL），没有时为""
	 */
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Returns null for "" and "[]" (no sign item) and for any text that is not a JSON object.
	 */
	public static BizNoteInfo parseJsonDataAsBean(String jsonData) {
		// "[]" is checked before parsing because it marks a note without a sign item, and it would
		// not parse as an object either.
		if (StringUtils.isEmpty(jsonData) || jsonData.equals("[]")) {
			return null;
		}
		JSONParseUtil jsonParseUtil = null;
		try {
			jsonParseUtil = new JSONParseUtil(new JSONObject(jsonData));
		} catch (JSONException e) {
			return null;
		}
		// Each field takes whatever jsonParseUtil.getString returns for its key; no key is
		// required, so an object missing all three still yields a bean.
		BizNoteInfo bizNoteInfo = new BizNoteInfo();
		bizNoteInfo.setText(jsonParseUtil.getString(TEXT));
		bizNoteInfo.setImageId(jsonParseUtil.getString(IMAGE_ID));
		bizNoteInfo.setImage(jsonParseUtil.getString(IMAGE));
		return bizNoteInfo;
	}
}
