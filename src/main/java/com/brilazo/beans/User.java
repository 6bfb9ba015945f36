/*
 * Turns JSON text into User objects and lists of them. parseJsonDataAsBean reads every key through
 * one JSONParseUtil and hands the raw strings to setters that either store them or convert ids,
 * counts, the add time and the follow flag through StringUtils; a nested user_detail object, when
 * present, is read last and replaces the location fields. The two list parsers each take the
 * object under "data", sort its keys, walk them from last to first and pass each entry to
 * parseJsonDataAsBean, one sorting the keys as numbers and the other as text that also becomes the
 * phone number. JSONException is caught and dropped everywhere, so callers get null or a partly
 * built result instead of an exception.
 */
package com.brilazo.beans;

import com.brilazo.JsonUtil.JSONParseUtil;
import com.brilazo.collection.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps ids, counts and the add time as numbers and every other value as text; the numeric setters
 * accept the raw JSON string, so the parser can pass each value unchanged.
 */
public class User extends Base {
	public final static String USER_ID = "user_id";
	/**
	 * The same key is also the value of BIZ_USER_NAME, so one JSON value fills both busyUserId and
	 * bizUserName.
	 */
	public final static String BUSY_USER_ID = "busy_user_id";
	public final static String USERNAME = "user_name";
	public final static String LAST_LOGIN_TIME = "last_login_time";
	public final static String AVATAR_ID = "avatar_id";
	public final static String ADD_TIME = "addtime";
	public final static String USER_SEX_ID = "user_sex_id";

	// 用户签名
	public final static String USER_SIGN = "user_sign";
	public final static String TRAVEL_ID = "travel_id";
	public final static String IP = "ip";
	public final static String USER_STYLE = "user_style";
	public final static String AVATAR_B = "avatar_b";
	public final static String AVATAR_M = "avatar_m";
	public final static String AVATAR_S = "avatar_s";
	public final static String URL = "url";
	public final static String USER_SHOW_NAME = "user_show_name";
	public final static String BINDING_NAME = "binding_name";
	public final static String USER_STYLE_MOBI_SMALL = "user_style_mobi_small";
	public final static String USER_STYLE_MOBI_BIG = "user_style_mobi_big";
	public final static String AVATAR_C = "avatar_c";
	public final static String IS_FOLLOW = "is_follow";
	public final static String PRE = "pre";

	// 企业号
	public final static String BIZ_USER_NAME = "busy_user_id";
	public final static String BIZ_DOMAIN = "busy_domain";
	public final static String BIZ_TITLE = "busy_title";
	public final static String BIZ_SUMMARY = "busy_summary";
	public final static String BIZ_SIGNATURE = "busy_signature";
	public final static String BIZ_URL = "busy_url";
	public final static String PROVINCE_ID = "province_id";
	public final static String CITY_ID = "city_id";
	public final static String CAROUSEL_NUMS = "carousel_nums";
	public final static String BIZ_USER_STATUS_ID = "busy_user_status_id";
	public final static String TEL_TYPE = "tel_type";
	public final static String FIXED_TEL = "fixed_tel";
	public final static String GUIDE = "guide";
	public final static String MOBI_TEL = "mobi_tel";
	public final static String PROVINCE = "province";
	public final static String CITY = "city";
	public final static String COUNTY = "county";

	public final static String FROM = "from";
	public final static String SUMMARY = "summary";
	public final static String PAGE_TITLE = "page_title";
	public final static String FANS_COUNT = "fans_count";
	public final static String FLLOW_COUNT = "follow_count";
	public final static String TRAVEL_COUNT = "travel_count";
	public final static String REVIEW_COUNT = "review_count";
	public final static String NOTE_COUNT = "note_count";

	/**
	 * Key of a nested object read after the top-level keys; its province, city and their ids
	 * replace the top-level values, and summary, page_title and from are taken only from it.
	 */
	public final static String USER_DETAIL = "user_detail";

	/**
	 * Position given by the caller: -1 from the one-argument overload, and in the list parsers the
	 * slot in the sorted key array, not the key itself.
	 */
	private int index;

	/**
	 * Holds addtime parsed as a long; the setter passes -1L as the default to StringUtils.toLong.
	 */
	private long addTime;
	private int userId;
	private int busyUserId;
	private int avatarId;
	private int userSexId;
	private int travelId;
	private int provinceId;
	private int cityId;
	private int fansCount;
	private int fllowCount;
	private int travelCount;
	private int reviewCount;
	private int noteCount;
	private String phoneNumber; // 按号码搜索时该用户对应的号码

	private String lastLoginTime;
	private String userSign;
	private String ip;
	private String userStyle;
	private String avatarB;
	private String avatarM;
	private String avatarS;
	private String avatarC;
	private String url;
	private String username;
	private String userShowName;
	private String bindingName;
	private String userStyleMobiSmall;
	private String userStyleMobiBig;
	private String pre;
	private String bizUserName;
	private String bizDomain;
	private String bizTitle;
	private String bizSummary;
	private String bizSignature;
	private String bizUrl;
	private String carouselNums;
	private String bizUserStatusId;
	private String telType;
	private String fixedTel;
	private String guide;
	private String mobiTel;
	private String province;
	private String city;
	private String county;

	private String from;
	private String summary;
	private String pageTitle;

	private boolean isFollow;

	public static User parseJsonDataAsBean(String jsonData, int index,
			String phone) {
		User user = null;
		try {
			// Null or empty input returns null before any parsing.
			if (StringUtils.isEmpty(jsonData))
				return user;
			JSONParseUtil parse = new JSONParseUtil(new JSONObject(jsonData));
			// The User is created only after the text parses as a JSON object, so invalid text
			// gives null; a JSONException raised later returns the User with only the fields set
			// so far.
			user = new User();

			user.setIndex(index);

			user.setAddTime(parse.getString(ADD_TIME));
			user.setAvatarB(parse.getString(AVATAR_B));
			user.setAvatarC(parse.getString(AVATAR_C));
			user.setAvatarId(parse.getString(AVATAR_ID));
			user.setAvatarM(parse.getString(AVATAR_M));
			user.setAvatarS(parse.getString(AVATAR_S));
			user.setBindingName(parse.getString(BINDING_NAME));
			user.setBusyUserId(parse.getString(BUSY_USER_ID));
			user.setFollow(parse.getString(IS_FOLLOW));
			user.setLastLoginTime(parse.getString(LAST_LOGIN_TIME));
			user.setIp(parse.getString(IP));
			user.setPre(parse.getString(PRE));
			user.setTravelId(parse.getString(TRAVEL_ID));
			user.setUrl(parse.getString(URL));
			user.setUserId(parse.getString(USER_ID));
			user.setUsername(parse.getString(USERNAME));
			user.setUserSexId(parse.getString(USER_SEX_ID));
			user.setUserShowName(parse.getString(USER_SHOW_NAME));
			user.setUserSing(parse.getString(USER_SIGN));
			user.setUserStyle(parse.getString(USER_STYLE));
			user.setUserStyleMobiBig(parse.getString(USER_STYLE_MOBI_BIG));
			user.setUserStyleMobiSmall(parse
					.getString(USER_STYLE_MOBI_SMALL));
			// Not read from JSON: callers pass an empty string, or the search-result key in
			// parseJsonDataAsBeanListDataTypeIsSearchByTelsResult.
			user.setPhoneNumber(phone);

			// Reads busy_user_id a second time, as plain text; setBusyUserId above stored the same
			// value through toInt with -1.
			user.setBizUserName(parse.getString(BUSY_USER_ID));
			user.setBizDomain(parse.getString(BIZ_DOMAIN));
			user.setBizTitle(parse.getString(BIZ_TITLE));
			user.setBizSummary(parse.getString(BIZ_SUMMARY));
			user.setBizSignature(parse.getString(BIZ_SIGNATURE));
			user.setBizUrl(parse.getString(BIZ_URL));
			user.setProvinceId(parse.getString(PROVINCE_ID));
			user.setCityId(parse.getString(CITY_ID));
			user.setCarouselNums(parse.getString(CAROUSEL_NUMS));
			user.setBizUserStatusId(parse.getString(BIZ_USER_STATUS_ID));
			user.setTelType(parse.getString(TEL_TYPE));
			user.setFixedTel(parse.getString(FIXED_TEL));
			user.setGuide(parse.getString(GUIDE));
			user.setMobiTel(parse.getString(MOBI_TEL));
			user.setProvince(parse.getString(PROVINCE));
			user.setCity(parse.getString(CITY));
			user.setCounty(parse.getString(COUNTY));
			// The counts pass 0 as the toInt default, where the ids pass -1.
			user.setFansCount(parse.getString(FANS_COUNT));
			user.setFllowCount(parse.getString(FLLOW_COUNT));
			user.setTravelCount(parse.getString(TRAVEL_COUNT));
			user.setReviewCount(parse.getString(REVIEW_COUNT));
			user.setNoteCount(parse.getString(NOTE_COUNT));

			// user_detail is read as a string and parsed again into a JSONObject. Switching
			// parse.currentJsonObject makes every later getString read from that nested object, so
			// this block has to stay after all top-level reads.
			if (parse.getString(USER_DETAIL).length() > 0) {
				parse.currentJsonObject = new JSONObject(
						parse.getString(USER_DETAIL));
				user.setSummary(parse.getString(SUMMARY));
				user.setPageTitle(parse.getString(PAGE_TITLE));
				// Overwrites the province, city, city id and province id set from the top level
				// above.
				user.setProvince(parse.getString(PROVINCE));
				user.setCity(parse.getString(CITY));
				user.setFrom(parse.getString(FROM));
				user.setCityId(parse.getString(CITY_ID));
				user.setProvinceId(parse.getString(PROVINCE_ID));

			}

		} catch (JSONException e) {
		}
		return user;
	}

	/**
	 * Returns null for empty input, a missing data object or a data object without keys; otherwise
	 * it returns a new list with one User per key in descending key order, cut short if a
	 * JSONException stops the loop.
	 */
	public static List<User> parseJsonDataAsBeanList(String jsonData) {
		List<User> list = null;
		try {

			if (StringUtils.isEmpty(jsonData))
				return list;

			JSONObject jsonObject = new JSONObject(jsonData);
			JSONObject dataObject = jsonObject.getJSONObject("data");
			if (null == dataObject)
				return list;
			// names() gives the keys of data, each naming one user entry.
			JSONArray dataArray = dataObject.names();
			if (null == dataArray)
				return list;
			if (dataArray.length() < 1)
				return list;

			list = new ArrayList<User>();
			User user = null;
			int[] indexArray = new int[dataArray.length()];
			for (int i = 0; i < dataArray.length(); i++) {
				// Keys are converted to ints so that they sort as numbers. A key that is not a
				// number gets the -1 default, and unless data has a "-1" key the later lookup
				// raises JSONException, which ends the loop.
				indexArray[i] = StringUtils.toInt(dataArray.getString(i), -1);
			}
			// Example: keys "3", "10" and "7" become [3, 7, 10]; the loop then parses "10" with
			// index 2, "7" with index 1 and "3" with index 0, so the list starts with the highest
			// key. Sorting as text would put "10" before "3".
			Arrays.sort(indexArray);

			for (int i = indexArray.length - 1; i > -1; --i) {
				user = parseJsonDataAsBean(
						dataObject.getString(indexArray[i] + ""), i);
				list.add(user);
			}

		} catch (JSONException e) {
		}
		return list;
	}

	/**
	 * 专为数据类型得到的搜索结果解析
	 */
	public static List<User> parseJsonDataAsBeanListDataTypeIsSearchByTelsResult(
			String jsonData) {
		// Same guards and null results as parseJsonDataAsBeanList, but each data entry is an
		// object that wraps the user under "user", and its key is kept as that user's phone
		// number.
		List<User> list = null;
		try {

			if (StringUtils.isEmpty(jsonData))
				return list;

			JSONObject jsonObject = new JSONObject(jsonData);
			JSONObject dataObject = jsonObject.getJSONObject("data");
			if (null == dataObject)
				return list;
			JSONArray dataArray = dataObject.names();
			if (null == dataArray)
				return list;
			if (dataArray.length() < 1)
				return list;

			list = new ArrayList<User>();
			User user = null;
			// Keys stay strings and sort as text: "20", "3" and "100" order as "100", "20", "3",
			// so the loop visits "3" first, with index 2.
			String[] indexArray = new String[dataArray.length()];
			for (int i = 0; i < dataArray.length(); i++) {
				indexArray[i] = dataArray.getString(i);
			}
			Arrays.sort(indexArray);

			for (int i = indexArray.length - 1; i > -1; --i) {
				JSONObject phoneUserJsonObject = dataObject
						.getJSONObject(indexArray[i] + "");
				// The user member is read with getString and handed to parseJsonDataAsBean, which
				// parses it again, together with the key as the phone.
				String userJsonStr = phoneUserJsonObject.getString("user");
				user = parseJsonDataAsBean(userJsonStr, i, indexArray[i]);
				list.add(user);
			}

		} catch (JSONException e) {
		}
		return list;
	}

	/**
	 * Leaves phoneNumber as an empty string.
	 */
	public static User parseJsonDataAsBean(String jsonData, int index) {
		return parseJsonDataAsBean(jsonData, index, "");
	}

	/**
	 * Uses -1 as the index and an empty phone number.
	 */
	public static User parseJsonDataAsBean(String jsonData) {
		return parseJsonDataAsBean(jsonData, -1, "");
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * Stores the toInt result with -1 as its default, so getUserId returns an int even though the
	 * JSON value arrives as text.
	 */
	public void setUserId(String userId) {
		this.userId = StringUtils.toInt(userId, -1);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getBusyUserId() {
		return busyUserId;
	}

	public void setBusyUserId(String busyUserId) {
		this.busyUserId = StringUtils.toInt(busyUserId, -1);
	}

	public String getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public int getAvatarId() {
		return avatarId;
	}

	public void setAvatarId(String avatarId) {
		this.avatarId = StringUtils.toInt(avatarId, -1);
	}

	public int getUserSexId() {
		return userSexId;
	}

	public void setUserSexId(String userSexId) {
		this.userSexId = StringUtils.toInt(userSexId, -1);
	}

	public String getUserSign() {
		return userSign;
	}

	/**
	 * Fills the field that getUserSign returns; the parser calls it with the user_sign value.
	 */
	public void setUserSing(String userSign) {
		this.userSign = userSign;
	}

	public int getTravelId() {
		return travelId;
	}

	public void setTravelId(String travelId) {
		this.travelId = StringUtils.toInt(travelId, -1);
	}

	public long getAddTime() {
		return addTime;
	}

	/**
	 * Parsed with toLong and a -1L default; getAddTime returns the number, not the original text.
	 */
	public void setAddTime(String addTime) {
		this.addTime = StringUtils.toLong(addTime, -1L);
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUserStyle() {
		return userStyle;
	}

	public void setUserStyle(String userStyle) {
		this.userStyle = userStyle;
	}

	public String getAvatarB() {
		return avatarB;
	}

	public void setAvatarB(String avatarB) {
		this.avatarB = avatarB;
	}

	public String getAvatarM() {
		return avatarM;
	}

	public void setAvatarM(String avatarM) {
		this.avatarM = avatarM;
	}

	public String getAvatarS() {
		return avatarS;
	}

	public void setAvatarS(String avatarS) {
		this.avatarS = avatarS;
	}

	public String getAvatarC() {
		return avatarC;
	}

	public void setAvatarC(String avatarC) {
		this.avatarC = avatarC;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserShowName() {
		return userShowName;
	}

	public void setUserShowName(String userShowName) {
		this.userShowName = userShowName;
	}

	public String getBindingName() {
		return bindingName;
	}

	public void setBindingName(String bindingName) {
		this.bindingName = bindingName;
	}

	public String getUserStyleMobiSmall() {
		return userStyleMobiSmall;
	}

	public void setUserStyleMobiSmall(String userStyleMobiSmall) {
		this.userStyleMobiSmall = userStyleMobiSmall;
	}

	public String getUserStyleMobiBig() {
		return userStyleMobiBig;
	}

	public void setUserStyleMobiBig(String userStyleMobiBig) {
		this.userStyleMobiBig = userStyleMobiBig;
	}

	public boolean isFollow() {
		return isFollow;
	}

	/**
	 * Converts the is_follow string through StringUtils.toBool with false as the default; isFollow
	 * returns the result.
	 */
	public void setFollow(String isFollow) {
		this.isFollow = StringUtils.toBool(isFollow, false);
	}

	public String getPre() {
		return pre;
	}

	public void setPre(String pre) {
		this.pre = pre;
	}

	public String getBizUserName() {
		return bizUserName;
	}

	public void setBizUserName(String bizUserName) {
		this.bizUserName = bizUserName;
	}

	public String getBizDomain() {
		return bizDomain;
	}

	public void setBizDomain(String bizDomain) {
		this.bizDomain = bizDomain;
	}

	public String getBizTitle() {
		return bizTitle;
	}

	public void setBizTitle(String bizTitle) {
		this.bizTitle = bizTitle;
	}

	public String getBizSummary() {
		return bizSummary;
	}

	public void setBizSummary(String bizSummary) {
		this.bizSummary = bizSummary;
	}

	public String getBizSignature() {
		return bizSignature;
	}

	public void setBizSignature(String bizSignature) {
		this.bizSignature = bizSignature;
	}

	public String getBizUrl() {
		return bizUrl;
	}

	public void setBizUrl(String bizUrl) {
		this.bizUrl = bizUrl;
	}

	public int getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = StringUtils.toInt(provinceId, -1);
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = StringUtils.toInt(cityId, -1);
	}

	public String getCarouselNums() {
		return carouselNums;
	}

	public void setCarouselNums(String carouselNums) {
		this.carouselNums = carouselNums;
	}

	public String getBizUserStatusId() {
		return bizUserStatusId;
	}

	public void setBizUserStatusId(String bizUserStatusId) {
		this.bizUserStatusId = bizUserStatusId;
	}

	public String getTelType() {
		return telType;
	}

	public void setTelType(String telType) {
		this.telType = telType;
	}

	public String getFixedTel() {
		return fixedTel;
	}

	public void setFixedTel(String fixedTel) {
		this.fixedTel = fixedTel;
	}

	public String getGuide() {
		return guide;
	}

	public void setGuide(String guide) {
		this.guide = guide;
	}

	public String getMobiTel() {
		return mobiTel;
	}

	public void setMobiTel(String mobiTel) {
		this.mobiTel = mobiTel;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public int getFansCount() {
		return fansCount;
	}

	public void setFansCount(String fansCount) {
		this.fansCount = StringUtils.toInt(fansCount, 0);
	}

	public int getFllowCount() {
		return fllowCount;
	}

	public void setFllowCount(String fllowCount) {
		this.fllowCount = StringUtils.toInt(fllowCount, 0);
	}

	public int getTravelCount() {
		return travelCount;
	}

	public void setTravelCount(String travelCount) {
		this.travelCount = StringUtils.toInt(travelCount, 0);
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public void setReviewCount(String reviewCount) {
		this.reviewCount = StringUtils.toInt(reviewCount, 0);
	}

	public int getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(String noteCount) {
		this.noteCount = StringUtils.toInt(noteCount, 0);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

}
