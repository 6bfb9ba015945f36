/*
 * Holds one travel record decoded from JSON text and turns a keyed JSON response into a list of
 * travels ordered by descending numeric key. parseJsonDataAsBean reads the top-level fields
 * through a JSONParseUtil. It then points the same util at the nested "travel_type" object to read
 * the type name, URL and id. Setters accept strings: ints and longs are converted with -1 as the
 * default, one flag becomes a boolean with false as the default, and text fields are kept as
 * given.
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

public class Travel {
	private int travelId;
	private String travelTitle;
	private String travelDescription;
	private String travelText;
	private int dataCount;
	private int startProvinceId;
	private int startCityId;
	private String startZone;
	private String startGlatlng;
	private int targetProvinceId;
	private int targetCityId;
	private String targetGlatlng;
	private long startTime;
	private long backTime;
	private long closeTime;
	private int isMaxAllow;
	private int approvedUserCount;
	private int joinedUserCount;
	private String expense;
	private String isPrepaid;
	private int travelTypeId;
	private int travelImageId;
	private long deadline;
	/**
	 * Holds the "addtime" value as a long.
	 */
	private long addTiem;
	private User user;
	private String startProvince;
	private String startCity;
	private String url;
	private int noteCount;
	private int favCount;
	/**
	 * Set from is_permission through StringUtils.toBool with false as the default.
	 */
	private boolean isPermission;
	private String travelImage;
	/**
	 * Kept as text, unlike the int status in Review.
	 */
	private String status;
	/**
	 * These two fields and travelTypeId come from the nested travel_type object, not from the
	 * top-level entry.
	 */
	private String travelTypeName;
	private String travelTypeUrl;
	private String targetCity;
	private String targetProvince;
	private int maxUserAllow;

	/*******************************
	 * keys
	 **************************************/
	private static final String DATA_COUNT = "date_count";
	/**
	 * Private field names used only by parseJsonDataAsBean; DATA_COUNT, for example, reads
	 * "date_count" into dataCount.
	 */
	private static final String START_PROVINCE_ID = "start_province_id";
	private static final String START_CITY_ID = "start_city_id";
	private static final String START_ZONE = "start_zone";
	private static final String START_GLATLNG = "start_GLatLng";
	private static final String TARGET_PROVINCE_ID = "target_province_id";
	private static final String TARGET_CITY_ID = "target_city_id";
	private static final String TARGET_GLATLNG = "target_GLatLng";
	private static final String START_TIME = "start_time";
	private static final String BACK_TIME = "back_time";
	private static final String CLOSE_TIME = "close_time";
	private static final String IS_MAX_ALLOW = "is_max_allow";
	private static final String APPROVED_USER_COUNT = "approved_user_count";
	private static final String JOINED_USER_COUNT = "joined_user_count";
	private static final String TRAVEL_ID = "travel_id";
	private static final String TRAVEL_TITLE = "travel_title";
	private static final String TRAVEL_DESCRIPTION = "travel_description";
	private static final String TRAVEL_TEXT = "travel_text";
	private static final String EXPENSE = "expense";
	private static final String IS_PREPAID = "is_prepaid";
	private static final String TRAVEL_TYPE_ID = "travel_type_id";
	private static final String TRAVEL_IMAGE_ID = "travel_image_id";
	private static final String DEADLINE = "deadline";
	private static final String ADD_TIEM = "addtime";
	private static final String USER = "user";
	private static final String START_PROVINCE = "start_province";
	private static final String START_CITY = "start_city";
	private static final String URL = "url";
	private static final String NOTE_COUNT = "note_count";
	private static final String FAV_COUNT = "fav_count";
	private static final String IS_PERMISSION = "is_permission";
	private static final String TRAVEL_IAMGE = "travel_image";
	private static final String STATUS = "status";
	private static final String TRAVEL_TYPE_NAME = "travel_type_name";
	private static final String TRAVEL_TYPE_URL = "travel_type_url";
	private static final String TARGET_CTIY = "target_city";
	private static final String TARGET_PROVINCE = "target_province";
	private static final String MAX_USER_ALLOW = "max_user_allow";

	/**************************
	 * Parses the "data" object, whose keys are numeric indices, into travels
	 * ordered by descending index.
	 **************************/
	public static List<Travel> parseJsonDataAsBeanList(String data) {
		// Remains null when data is empty, has no "data" object, or that object has no keys.
		List<Travel> travels = null;
		JSONObject jsonObject;
		try {
			if (StringUtils.isEmpty(data)) {
				return travels;
			}
			jsonObject = new JSONObject(data);
			// A missing or non-object "data" value makes org.json throw JSONException, so the
			// method returns null through the catch.
			jsonObject = jsonObject.getJSONObject("data");
			if (jsonObject == null) {
				return travels;
			}
			JSONArray keys = jsonObject.names();
			if (keys == null) {
				return travels;
			}
			if (keys.length() < 1) {
				return travels;
			}
			// Allocated before the loop, so an exception during it leaves a partial list instead
			// of null.
			travels = new ArrayList<Travel>();
			int k[] = new int[keys.length()];
			int j;
			Travel t;
			for (j = 0; j < keys.length(); j++) {
				// StringUtils.toInt receives -1 as the default. The key is later rebuilt from the
				// int, so only keys written as plain integers are found again.
				k[j] = StringUtils.toInt(keys.getString(j), -1);
			}
			// Numeric ascending order. With keys "2", "12" and "5", k becomes [2, 5, 12], and the
			// reverse loop adds the travels for 12, 5 and 2 in that order.
			Arrays.sort(k);
			for (j = k.length - 1; j > -1; j--) {
				// Each entry's value is fetched as text and parsed on its own. A null result is
				// added unchanged.
				t = parseJsonDataAsBean(jsonObject.getString(k[j] + ""));
				travels.add(t);
			}
		} catch (JSONException e) {

		}
		return travels;
	}

	/**
	 * Returns null for empty text or when the text is not a JSON object. Otherwise it returns a
	 * Travel whose unset numeric fields default to -1 through the setters.
	 */
	public static Travel parseJsonDataAsBean(String data) {
		Travel travel = new Travel();
		JSONParseUtil util;
		JSONObject jsonObject;
		// Empty input gives a null result without trying to parse.
		if (StringUtils.isEmpty(data)) {
			travel = null;
		} else {
			try {
				// Only JSONException is caught here, while Review's parser catches any Exception.
				util = new JSONParseUtil(new JSONObject(data));
			} catch (JSONException e) {
				return null;
			}
			// Every top-level field is read before util is redirected to travel_type below. Moving
			// these reads after that point would look them up in the nested object.
			travel.setAddTiem(util.getString(Travel.ADD_TIEM));
			travel.setApprovedUserCount(util.getString(Travel.APPROVED_USER_COUNT));
			travel.setBackTime(util.getString(Travel.BACK_TIME));
			travel.setCloseTime(util.getString(Travel.CLOSE_TIME));
			travel.setDataCount(util.getString(Travel.DATA_COUNT));
			travel.setDeadline(util.getString(Travel.DEADLINE));
			travel.setExpense(util.getString(Travel.EXPENSE));
			travel.setFavCount(util.getString(Travel.FAV_COUNT));
			travel.setIsMaxAllow(util.getString(Travel.IS_MAX_ALLOW));
			travel.setIsPrepaid(util.getString(Travel.IS_PREPAID));
			travel.setJoinedUserCount(util.getString(Travel.JOINED_USER_COUNT));
			travel.setMaxUserAllow(util.getString(Travel.MAX_USER_ALLOW));
			travel.setNoteCount(util.getString(Travel.NOTE_COUNT));
			travel.setPermission(util.getString(Travel.IS_PERMISSION));
			travel.setStartCity(util.getString(Travel.START_CITY));
			travel.setStartCityId(util.getString(Travel.START_CITY_ID));
			travel.setStartGlatlng(util.getString(Travel.START_GLATLNG));
			travel.setStartProvince(util.getString(Travel.START_PROVINCE));
			travel.setStartProvinceId(util.getString(Travel.START_PROVINCE_ID));
			travel.setStartTime(util.getString(Travel.START_TIME));
			travel.setStartZone(util.getString(Travel.START_ZONE));
			travel.setStatus(util.getString(Travel.STATUS));
			travel.setTargetCity(util.getString(Travel.TARGET_CTIY));
			travel.setTargetCityId(util.getString(Travel.TARGET_CITY_ID));
			travel.setTargetGlatlng(util.getString(Travel.TARGET_GLATLNG));
			travel.setTargetProvince(util.getString(Travel.TARGET_PROVINCE));
			travel.setTargetProvinceId(util.getString(Travel.TARGET_PROVINCE_ID));
			travel.setTravelDescription(util.getString(Travel.TRAVEL_DESCRIPTION));
			travel.setTravelId(util.getString(Travel.TRAVEL_ID));
			travel.setTravelImage(util.getString(Travel.TRAVEL_IAMGE));
			travel.setTravelImageId(util.getString(Travel.TRAVEL_IMAGE_ID));
			travel.setTravelText(util.getString(Travel.TRAVEL_TEXT));
			travel.setTravelTitle(util.getString(Travel.TRAVEL_TITLE));
			travel.setUrl(util.getString(Travel.URL));
			// The user value is parsed again as JSON text by User's parser.
			travel.setUser(User.parseJsonDataAsBean(util.getString(Travel.USER)));
			try {
				// Nested type object: reading it as text and rebuilding it gives a separate
				// JSONObject.
				jsonObject = new JSONObject(util.getString("travel_type"));
				// From here on, util.getString reads from travel_type, so the three reads below
				// must follow this line.
				util.currentJsonObject = jsonObject;
				travel.setTravelTypeName(util.getString(Travel.TRAVEL_TYPE_NAME));
				travel.setTravelTypeUrl(util.getString(Travel.TRAVEL_TYPE_URL));
				// If building the nested object throws, none of these setters runs. The type name
				// and URL then stay null and travelTypeId stays 0, not -1.
				travel.setTravelTypeId(util.getString(Travel.TRAVEL_TYPE_ID));
			} catch (Exception e) {
			}
		}
		return travel;
	}

	public int getTravelId() {
		return travelId;
	}

	public void setTravelId(String travelId) {
		this.travelId = StringUtils.toInt(travelId, -1);
	}

	public String getTravelTitle() {
		return travelTitle;
	}

	public void setTravelTitle(String travelTitle) {
		this.travelTitle = travelTitle;
	}

	public String getTravelDescription() {
		return travelDescription;
	}

	public void setTravelDescription(String travelDescription) {
		this.travelDescription = travelDescription;
	}

	public String getTravelText() {
		return travelText;
	}

	public void setTravelText(String travelText) {
		this.travelText = travelText;
	}

	public int getDataCount() {
		return dataCount;
	}

	public void setDataCount(String dateCount) {
		// Converted with StringUtils.toInt, passing -1 as the default.
		this.dataCount = StringUtils.toInt(dateCount, -1);
	}

	public int getStartProvinceId() {
		return startProvinceId;
	}

	public void setStartProvinceId(String startProvinceId) {
		this.startProvinceId = StringUtils.toInt(startProvinceId, -1);
	}

	public int getStartCityId() {
		return startCityId;
	}

	public void setStartCityId(String startCityId) {
		this.startCityId = StringUtils.toInt(startCityId, -1);
	}

	public String getStartZone() {
		return startZone;
	}

	public void setStartZone(String startZone) {
		this.startZone = startZone;
	}

	public String getStartGlatlng() {
		return startGlatlng;
	}

	public void setStartGlatlng(String startGlatlng) {
		this.startGlatlng = startGlatlng;
	}

	public int getTargetProvinceId() {
		return targetProvinceId;
	}

	public void setTargetProvinceId(String targetProvinceId) {
		this.targetProvinceId = StringUtils.toInt(targetProvinceId, -1);
	}

	public int getTargetCityId() {
		return targetCityId;
	}

	public void setTargetCityId(String targetCityId) {
		this.targetCityId = StringUtils.toInt(targetCityId, -1);
	}

	public String getTargetGlatlng() {
		return targetGlatlng;
	}

	public void setTargetGlatlng(String targetGlatlng) {
		this.targetGlatlng = targetGlatlng;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		// Times are converted with StringUtils.toLong, passing -1 as the default; backTime,
		// closeTime, deadline and addTiem follow the same rule.
		this.startTime = StringUtils.toLong(startTime, -1);
	}

	public long getBackTime() {
		return backTime;
	}

	public void setBackTime(String backTime) {
		this.backTime = StringUtils.toLong(backTime, -1);
	}

	public long getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = StringUtils.toLong(closeTime, -1);
	}

	public int getIsMaxAllow() {
		return isMaxAllow;
	}

	public void setIsMaxAllow(String isMaxAllow) {
		// Stored as an int, not a boolean, with -1 as the default.
		this.isMaxAllow = StringUtils.toInt(isMaxAllow, -1);
	}

	public int getApprovedUserCount() {
		return approvedUserCount;
	}

	public void setApprovedUserCount(String approvedUserCount) {
		this.approvedUserCount = StringUtils.toInt(approvedUserCount, -1);
	}

	public int getJoinedUserCount() {
		return joinedUserCount;
	}

	public void setJoinedUserCount(String joinedUserCount) {
		this.joinedUserCount = StringUtils.toInt(joinedUserCount, -1);
	}

	public String getExpense() {
		return expense;
	}

	public void setExpense(String expense) {
		// Expense is kept as raw text, with no numeric conversion.
		this.expense = expense;
	}

	public String getIsPrepaid() {
		return isPrepaid;
	}

	public void setIsPrepaid(String isPrepaid) {
		// Kept as the raw string rather than converted to a boolean.
		this.isPrepaid = isPrepaid;
	}

	public int getTravelTypeId() {
		return travelTypeId;
	}

	public void setTravelTypeId(String travelTypeId) {
		// Called only after util has been switched to the travel_type object, so the id comes from
		// that nested object.
		this.travelTypeId = StringUtils.toInt(travelTypeId, -1);
	}

	public int getTravelImageId() {
		return travelImageId;
	}

	public void setTravelImageId(String travelImageId) {
		// Converted with StringUtils.toInt, passing -1 as the default.
		this.travelImageId = StringUtils.toInt(travelImageId, -1);
	}

	public long getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = StringUtils.toLong(deadline, -1);
	}

	public long getAddTiem() {
		return addTiem;
	}

	public void setAddTiem(String addTiem) {
		this.addTiem = StringUtils.toLong(addTiem, -1);
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getStartProvince() {
		return startProvince;
	}

	public void setStartProvince(String startProvince) {
		this.startProvince = startProvince;
	}

	public String getStartCity() {
		return startCity;
	}

	public void setStartCity(String startCity) {
		this.startCity = startCity;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(String noteCount) {
		this.noteCount = StringUtils.toInt(noteCount, -1);
	}

	public int getFavCount() {
		return favCount;
	}

	public void setFavCount(String favCount) {
		this.favCount = StringUtils.toInt(favCount, -1);
	}

	public boolean isPermission() {
		return isPermission;
	}

	public void setPermission(String isPermission) {
		// The parameter is text; the field becomes a boolean through StringUtils.toBool, with
		// false as the default.
		this.isPermission = StringUtils.toBool(isPermission, false);
	}

	public String getTravelImage() {
		return travelImage;
	}

	public void setTravelImage(String travelImage) {
		this.travelImage = travelImage;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		// Stored as received.
		this.status = status;
	}

	public String getTargetCity() {
		return targetCity;
	}

	public void setTargetCity(String targetCity) {
		this.targetCity = targetCity;
	}

	public String getTargetProvince() {
		return targetProvince;
	}

	public void setTargetProvince(String targetProvince) {
		this.targetProvince = targetProvince;
	}

	public int getMaxUserAllow() {
		return maxUserAllow;
	}

	public void setMaxUserAllow(String maxUserAllow) {
		// Converted with StringUtils.toInt, passing -1 as the default, separately from the
		// isMaxAllow value.
		this.maxUserAllow = StringUtils.toInt(maxUserAllow, -1);
	}

	public String getTravelTypeUrl() {
		return travelTypeUrl;
	}

	public void setTravelTypeUrl(String travelTypeUrl) {
		// Set only when travel_type parsing succeeds; otherwise it stays null.
		this.travelTypeUrl = travelTypeUrl;
	}

	public String getTravelTypeName() {
		return travelTypeName;
	}

	public void setTravelTypeName(String travelTypeName) {
		this.travelTypeName = travelTypeName;
	}
	
}
