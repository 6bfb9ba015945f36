/*
 * Holds one review decoded from JSON text and turns a keyed JSON response into a list of reviews.
 * parseJsonDataAsBeanList takes the "data" object and sorts its numeric keys. It hands each
 * entry's JSON text to parseJsonDataAsBean, which reads every field by the key constants and
 * passes the nested user and travel text to the User and Travel parsers. Numeric setters accept
 * strings and convert them with StringUtils, passing -1 as the default, so the parsers never
 * convert values themselves.
 */
package com.brilazo.beans;

import com.brilazo.JsonUtil.JSONParseUtil;
import com.brilazo.collection.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review {
	private int reviewId;
	private String reviewTitle;
	private String travelTitle;
	private String travelTypeId;
	private String reviewImageId;
	private int status;
	private String reviewImage;
	private String reviewDescription;
	private long addTime;
	private int commendCount;
	private String url;
	private int favoritesCount;
	private User user;
	private int chapterCount;
	private int chapterPageCount;
	private int chapterPageNum;
	private String chapterPage;
	private int currentChapterId;
	/**
	 * Filled from the chapter_list value through JSONParseUtil.getKeyValue, and stored as
	 * received.
	 */
	private Map<String, String> chapterList;
	private Travel travel;
	/**
	 * Not read from the JSON: it is the numeric key the review sat under in the "data" object,
	 * passed in by the caller of parseJsonDataAsBean.
	 */
	private int index;
	/********************* * keys **********************************/
	public static final String CHAPTER_PAGE_COUNT = "chapter_page_count";
	/**
	 * JSON field names read by parseJsonDataAsBean; all are public except TRAVEL.
	 */
	public static final String REVIEW_DESCRIPTION = "review_description";
	public static final String CHAPTER_PAGE_NUM = "chapter_page_num";
	public static final String ADD_TIME = "addtime";
	public static final String COMMEND_COUNT = "commend_count";
	public static final String CHAPTER_COUNT = "chapter_count";
	public static final String REVIEW_TITLE = "review_title";
	public static final String TRAVEL_TITLE = "travel_title";
	public static final String TRAVEL_TYPE_ID = "travel_type_id";
	public static final String USER = "user";
	public static final String STATUS = "status";
	public static final String CHAPTER_LIST = "chapter_list";
	public static final String CHAPTER_PAGE = "chapter_page";
	public static final String REVIEW_IMAGE_ID = "review_image_id";
	public static final String REVIEW_ID = "review_id";
	public static final String REVIEW_IMAGE = "review_image";
	public static final String URL = "url";
	public static final String FAVORITES_COUNT = "fav_count";
	public static final String CURRENT_CHAPTER_ID = "current_chapter_id";
	private static final String TRAVEL = "travel";

	/**************************
	 * Parses the "data" object, whose keys are numeric indices, into reviews
	 * ordered by descending index.
	 **************************/
	public static List<Review> parseJsonDataAsBeanList(String data) {
		// Stays null for empty input, a missing "data" object or one with no keys, so callers must
		// treat null and an empty list as distinct results.
		List<Review> reviews = null;
		JSONObject jsonObject;
		try {
			if (StringUtils.isEmpty(data)) {
				return reviews;
			}
			jsonObject = new JSONObject(data);
			// org.json throws JSONException here when "data" is absent or not an object, which
			// reaches the catch and returns null.
			jsonObject = jsonObject.getJSONObject("data");
			if (jsonObject == null) {
				return reviews;
			}
			// org.json returns null from names() when the object has no keys.
			JSONArray keys = jsonObject.names();
			if (keys == null) {
				return reviews;
			}
			if (keys.length() < 1) {
				return reviews;
			}
			// Created before the loop, so a JSONException partway through returns the reviews
			// added so far instead of null.
			reviews = new ArrayList<Review>();
			int k[] = new int[keys.length()];
			int j;
			Review t;
			for (j = 0; j < keys.length(); j++) {
				// The int is later turned back into a key with k[j] + "", so a key only matches if
				// it is written as its plain integer; for example, a key "07" is looked up as "7".
				k[j] = StringUtils.toInt(keys.getString(j), -1);
			}
			// Sorts numerically, not as text. Keys "3", "10" and "1" become [1, 3, 10], and the
			// loop below walks from the end, yielding 10, 3, 1.
			Arrays.sort(k);
			for (j = k.length - 1; j > -1; j--) {
				// The entry is read as a string and parsed again. A null result from
				// parseJsonDataAsBean is still added, so the list can contain nulls.
				t = parseJsonDataAsBean(jsonObject.getString(k[j] + ""), k[j]);
				reviews.add(t);
			}
		} catch (JSONException e) {

		}
		return reviews;
	}

	/**
	 * Returns null only when data cannot be turned into a JSONObject; any exception counts,
	 * including empty input. Missing fields are passed to the setters as whatever util.getString
	 * yields for them.
	 */
	public static Review parseJsonDataAsBean(String data, int index) {
		Review review = new Review();
		// The index is set before parsing, but the object is discarded if parsing fails.
		review.setIndex(index);
		JSONParseUtil util;
		try {
			util = new JSONParseUtil(new JSONObject(data));
		} catch (Exception e) {
			return null;
		}
		// Each value goes through a string-taking setter, which does any numeric conversion.
		review.setAddTime(util.getString(Review.ADD_TIME));
		review.setChapterCount(util.getString(Review.CHAPTER_COUNT));
		review.setChapterList(util.getKeyValue(Review.CHAPTER_LIST));
		review.setChapterPage(util.getString(Review.CHAPTER_PAGE));
		review.setChapterPageCount(util.getString(Review.CHAPTER_PAGE_COUNT));
		review.setChapterPageNum(util.getString(Review.CHAPTER_PAGE_NUM));
		review.setCommendCount(util.getString(Review.COMMEND_COUNT));
		review.setCurrentChapterId(util.getString(Review.CURRENT_CHAPTER_ID));
		review.setFavoritesCount(util.getString(Review.FAVORITES_COUNT));
		review.setReviewDescription(util.getString(Review.REVIEW_DESCRIPTION));
		review.setReviewId(util.getString(Review.REVIEW_ID));
		review.setReviewImage(util.getString(Review.REVIEW_IMAGE));
		review.setReviewImageId(util.getString(Review.REVIEW_IMAGE_ID));
		review.setReviewTitle(util.getString(Review.REVIEW_TITLE));
		review.setStatus(util.getString(Review.STATUS));
		review.setTravelTitle(util.getString(Review.TRAVEL_TITLE));
		review.setTravelTypeId(util.getString(Review.TRAVEL_TYPE_ID));
		review.setUrl(util.getString(Review.URL));
		// The user and travel values are read as JSON text and parsed again. Travel's parser
		// returns null for empty text or text that is not valid JSON.
		review.setUser(User.parseJsonDataAsBean(util.getString(Review.USER)));
		review.setTravel(Travel.parseJsonDataAsBean(util.getString(Review.TRAVEL)));
		return review;
	}

	public int getReviewId() {
		return reviewId;
	}

	public void setReviewId(String reviewId) {
		// Same pattern as every numeric setter here: the string is converted by StringUtils.toInt
		// with -1 passed as the default.
		this.reviewId = StringUtils.toInt(reviewId, -1);
	}

	public String getReviewTitle() {
		return reviewTitle;
	}

	public void setReviewTitle(String reviewTitle) {
		this.reviewTitle = reviewTitle;
	}

	public String getTravelTitle() {
		return travelTitle;
	}

	public void setTravelTitle(String travelTitle) {
		this.travelTitle = travelTitle;
	}

	public String getTravelTypeId() {
		return travelTypeId;
	}

	public void setTravelTypeId(String travelTypeId) {
		this.travelTypeId = travelTypeId;
	}

	public String getReviewImageId() {
		return reviewImageId;
	}

	public void setReviewImageId(String reviewImageId) {
		this.reviewImageId = reviewImageId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = StringUtils.toInt(status, -1);
	}

	public String getReviewImage() {
		return reviewImage;
	}

	public void setReviewImage(String reviewImage) {
		this.reviewImage = reviewImage;
	}

	public String getReviewDescription() {
		return reviewDescription;
	}

	public void setReviewDescription(String reviewDescription) {
		this.reviewDescription = reviewDescription;
	}

	public long getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		// The only long field; it uses StringUtils.toLong with -1 as the default.
		this.addTime = StringUtils.toLong(addTime, -1);
	}

	public int getCommendCount() {
		return commendCount;
	}

	public void setCommendCount(String commendCount) {
		this.commendCount = StringUtils.toInt(commendCount, -1);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getFavoritesCount() {
		return favoritesCount;
	}

	public void setFavoritesCount(String favoritesCount) {
		this.favoritesCount = StringUtils.toInt(favoritesCount, -1);
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getChapterCount() {
		return chapterCount;
	}

	public void setChapterCount(String chapterCount) {
		this.chapterCount = StringUtils.toInt(chapterCount, -1);
	}

	public int getChapterPageCount() {
		return chapterPageCount;
	}

	public void setChapterPageCount(String chapterPageCount) {
		this.chapterPageCount = StringUtils.toInt(chapterPageCount, -1);
	}

	public int getChapterPageNum() {
		return chapterPageNum;
	}

	public void setChapterPageNum(String chapterPageNum) {
		this.chapterPageNum = StringUtils.toInt(chapterPageNum, -1);
	}

	public String getChapterPage() {
		return chapterPage;
	}

	public void setChapterPage(String chapterPage) {
		this.chapterPage = chapterPage;
	}

	public int getCurrentChapterId() {
		return currentChapterId;
	}

	public void setCurrentChapterId(String currentChapterId) {
		this.currentChapterId = StringUtils.toInt(currentChapterId, -1);
	}

	public Map<String, String> getChapterList() {
		return chapterList;
	}

	public void setChapterList(Map<String, String> chapterList) {
		// Keeps the caller's map reference.
		this.chapterList = chapterList;
	}

	public Travel getTravel() {
		return travel;
	}

	public void setTravel(Travel travel) {
		this.travel = travel;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
