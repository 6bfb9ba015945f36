/*
 * Holds one saved draft note as a Serializable value object, so a whole draft can be stored in a
 * Bundle or Intent as a single extra. Its fields carry the same names and types as the columns of
 * the draft table that DBHelper creates. The attachmentType tells which of the attachment fields a
 * reader should look at. There is no logic here, only getters and setters.
 */
package com.brilazo.beans;

import java.io.Serializable;

/**
 * A note saved in the draft box (table draft). attachmentType: 0 none, 1 picture, 2 location,
 * 3 voice, 4 url; errorReason "等待发送" or "发送失败".
 */
public class Draft implements Serializable {

	/**
	 * Keep this at 1 while fields are only added. A different value makes drafts serialized before
	 * the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Mirrors the AUTOINCREMENT primary key "id" of the draft table.
	 */
	private int id;
	/**
	 * Stored in the INTEGER column add_time, as a long so that large time values do not overflow.
	 */
	private long addTime;
	private String contentText;
	/**
	 * Read this before the attachment fields; the class comment lists the codes 0 to 4.
	 */
	private int attachmentType;
	/**
	 * locationX and locationY map to the REAL columns location_x and location_y.
	 */
	private double locationX;
	private double locationY;
	private String pictureUrl;
	private String voiceUrl;
	private String shareUrl;
	/**
	 * activityId and activityName travel together, in the activity_id and activity_name columns.
	 */
	private int activityId;
	private String activityName;
	/**
	 * Holds one of the two status texts given in the class comment, in the error_reason column.
	 */
	private String errorReason;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getAddTime() {
		return addTime;
	}

	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}

	public String getContentText() {
		return contentText;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	public int getAttachmentType() {
		return attachmentType;
	}

	public void setAttachmentType(int attachmentType) {
		this.attachmentType = attachmentType;
	}

	public double getLocationX() {
		return locationX;
	}

	public void setLocationX(double locationX) {
		this.locationX = locationX;
	}

	public double getLocationY() {
		return locationY;
	}

	public void setLocationY(double locationY) {
		this.locationY = locationY;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public int getActivityId() {
		return activityId;
	}

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}
}
