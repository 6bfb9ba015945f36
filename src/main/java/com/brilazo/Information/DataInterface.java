/*
 * Wraps each server call of the travel-notes client in a static method that builds a parameter
 * map, adds an endpoint path to the API base, and sends it through HttpUtil by GET or POST. The
 * raw reply then goes to a bean parser (Note, Review, User, Province, AuthorizationInfor), or is
 * reduced here to a status code, an id or a string. Paged list calls share one convention: -1 for
 * the count picks a default of 10, and -1 for the previous id leaves the cursor out so the first
 * page is fetched. No state is kept between calls, so the methods can be called in any order. Each
 * one returns only after its HttpUtil call returns.
 */
package com.brilazo.Information;

import android.util.Log;

import com.brilazo.beans.AuthorizationInfor;
import com.brilazo.beans.Note;
import com.brilazo.beans.Province;
import com.brilazo.beans.Review;
import com.brilazo.beans.User;
import com.brilazo.collection.HttpUtil;
import com.brilazo.collection.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @category 与服务器交互接口类
 * @class DataInterface
 */
public class DataInterface {

	/**
	 * @category--------------------Start Value For update--------------------
	 */
	private static final String URL_UPLOAD_VOICE = "/voice/upload";
	/**
	 * The only endpoint not built on the API base. requestToTurnShortUrl sends it unchanged to the
	 * public Weibo shortening service, with the long link as a query parameter.
	 */
	private static final String URL_TO_SHORT_URL = "https://api.weibo.com/2/short_url/shorten.json";
	private static final String URL_CANCEL_UPDATE = "/client/version_ignore";
	private static final String URL_SEND_TOKEN = "/push/device_token";
	private static final String URL_SET_PLATFORM_TOKEN = "/open/set_token";
	private static final String URL_GET_PLATFORM_TOKEN = "/open/get_token";

	private static final String FIELD_SEARCH_TELS = "tels";

	/**
	 * The open_* keys are the form fields that requestToSendPlatformToken posts.
	 * requestToGetPlatformToken reuses open_type_id to select which platform's token to fetch.
	 */
	public static final String FIELD_PLATFORM_TOKEN = "open_token";
	public static final String FIELD_PLATFORM_EXPIRES_IN = "open_expires_in";
	public static final String FIELD_PLATFORM_TYPE = "open_type_id";
	public static final String FIELD_PLATFORM_CREATE_AT = "open_create_at";
	public static final String FIELD_PLATFORM_USER_ID = "open_user_id";

	public static final String DOWNLOAD_APP_URL = "https://travelnotes.example/app/android";

	private static final String FIELD_CURRENT_VERSION = "version";
	private static final String FIELD_CLIENT_TYPE = "client_id";
	public static final String CLIENT_ID = "client_id";

	public static final int TENCENT_PLATFORM_TYPE = 2;
	public static final int SINA_PLATFORM_TYPE = 1;

	private static final String URL_SEARCH_BY_TEL = "/user/tel_freind";
	private static final String FIELD_DEVICE_TOKEN = "device_token";

	private static final String FIELD_KEYWORD = "keyword";
	private static final String URL_SEARCH_USER = "/user/search";

	/**
	 * @category--------------------Start Value For Image--------------------
	 */

	public static final int UPLOAD_IMAGE_MODEL_IS_RELEASE_NOTE = 2;
	/**
	 * Image uploads go to this path as a multipart POST. The reply is expected to be a JSON object
	 * carrying image_id.
	 */
	private static final String URL_UPLOAD_IMAGE = "/image/upload";
	private static final String FIELD_UPLOAD_FIELD = "upload_field";
	public static final String COMMON_UPLOAD_FIELD = "fileToUpload";
	private static final String FIELD_UPLOAD_CALLBACK_IMAGE_SIZE = "size_type ";
	public static final String UPLOAD_IMAGE_CALLBACK_IMAGE_SIZE = "c170x170";
	private static final String FIELD_UPLOAD_IMAGE_MODEL_ID = "model_id";

	/**
	 * @category--------------------For Add ,Cancel fllow--------------------
	 */

	private static final String URL_CANCEL_FLLOW = "/user/un_follow";
	private static final String URL_FLLOW_USER = "/user/follow";

	/**
	 * Status codes from the follow and unfollow requests. Codes 1 to 3 come only from
	 * requestToFllowOtherUser, and 4 and 5 only from requestToCancelFllowOtherUser, so a caller
	 * can tell which action produced a code.
	 */
	public static final int ADD_FLLOW_RESPONSE_CODE_SUCCESS = 1;
	public static final int ADD_FLLOW_RESPONSE_CODE_HAVE_FLLOW = 2;
	public static final int ADD_FLLOW_RESPONSE_CODE_ERROR = 3;
	public static final int CANCEL_FLLOW_RESPONSE_CODE_SUCCESS = 4;
	public static final int CANCEL_FLLOW_RESPONSE_CODE_ERROR = 5;

	/**
	 * user_id is shared by the note and review list calls, the follow calls, both user searches
	 * and the platform-token fetch.
	 */
	private static final String FIELD_USER_ID = "user_id";

	/**
	 * @category--------------------For Share Note and favorite
	 *                   Note--------------------
	 */

	private static final String FIELD_RELEASE_NOTE_VOICE_ID = "note_voice_id";
	private static final String FIELD_RELEASE_NOTE_URL = "note_otherlink";
	private static final String FIELD_RELEASE_NOTE_IMAGE_ID = "note_image_id";
	private static final String FIELD_RELEASE_NOTE_BAIDU_POINT = "baidu_point";
	private static final String FIELD_NOTE_ID = "note_id";
	private static final String URL_LOGOUT = "/login/destroy_session";
	private static final String URL_GET_POSITION = "/area/provinces";
	private static final String URL_EDIT_USER = "/my/edit";
	private static final String URL_GET_USER = "/user/get";
	private static final String FIELD_RELEASE_NOTE_TEXT = "note_text";
	private static final String FIELD_RELEASE_NOTE_MODEL_ID = "note_model_id";
	private static final String FIELD_RELEASE_NOTE_OPERATION_ID = "note_operation_id";
	private static final String FIELD_RELEASE_NOTE_ITEM_ID = "item_id";
	private static final String URL_RELEASE_NOTE = "/note/create";
	private static final String URL_REVIEW_FAVORITES = "/review/favs";
	private static final String URL_REVIEW_DEL = "/review/del_review";
	private static final String URL_REVIEW_GET_LIST = "/review/review_list";
	private static final String URL_REVIEW_GET_USER = "/review/get_user_reviews";
	private static final String URL_REVIEW_DOWN = "/review/review_down";
	private static final String URL_NOTE_GET_FAV = "/note/favs";
	private static final String URL_NOTE_GET_USER = "/note/get_by_user";
	private static final String URL_NOTE_GET_OWN = "/note/get_own";
	private static final String URL_NOTE_GET_ALL = "/note/get_all";
	private static final String URL_NOTE_DESTROY_REMOVE = "/note/destroy";
	private static final String URL_NOTE_GET_REMOVE = "/remove";
	private static final String URL_NOTE_GET_ONE = "/note/get";
	private static final String URL_NOTE_GET_RELATIVE = "/note/get_relation";
	private static final String URL_NOTE_CREATE = "/note/create";

	private static final String FIELD_LIMIT = "limit";

	private static final String FIELD_REVIEW_CHAPTER_ID = "chapter_id";
	private static final String FIELD_REVIEW_PAGE_NUM = "page_num";
	private static final String FIELD_REVIEW_PREVIOUS_ID = "perv_id";
	private static final String FIELD_REVIEW_TYPE = "type";
	/**
	 * Values of the type parameter on the shared review list endpoint: requestGetActivityReviews
	 * sends "1" and requestGetShareReviews sends "0".
	 */
	private static final String FIELD_VALUE_REVIEW_TYPE_ACTIVITY = "1";
	private static final String FIELD_VALUE_REVIEW_TYPE_SHARE = "0";
	private static final String FIELD_REVIEW_REVIEW_ID = "review_id";
	private static final String FIELD_COLS = "cols";
	private static final String FIELD_PREVIOUS_ID = "prev_id";
	/**
	 * Page size used only when a list call gets cols == -1. An explicit 0 or any other value is
	 * sent unchanged.
	 */
	private static final int DEFAULT_NOTE_COLS = 10;
	private static final int DEFAULT_REVIEW_COLS = 10;
	private static final String info = "?_client_id=2"
			+ "&_version=" + Infor.version;
	public static final String COMMENT_HTTP_PARAM_CLIENT = "_client_id";
	public static final String COMMENT_HTTP_PARAM_VERSION = "_version";

	/**
	 * @category 获取用户与关注人的Note
	 * @param cols
	 *            需要获取的note个数，默认为10
	 * @param previousNoteId
	 *            查询note起始ID
	 * @return 获取的Note列表
	 */
	public static List<Note> requestRelationNote(int cols, int previousNoteId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// For example, cols -1 sends cols=10 and cols 20 sends cols=20. prev_id is added only for
		// a real previous id, so passing -1 asks for the newest page.
		map.put(FIELD_COLS, cols == -1 ? DEFAULT_NOTE_COLS : cols);
		if (previousNoteId != -1) {
			map.put(FIELD_PREVIOUS_ID, previousNoteId);
		}
		String url = "http://travelnotes.example/api2" + URL_NOTE_GET_RELATIVE;
		String json = HttpUtil.requestByGet(url, map, 1);
		// How a null or error reply maps to a list is decided entirely by
		// Note.parseJsonDataAsBeanList. Nothing is checked here.
		return Note.parseJsonDataAsBeanList(json);
	}

	/**
	 * @category 获取指定的Note详细信息
	 * @param noteId
	 *            指定noteid
	 * @return Note
	 */
	public static Note requestOneNote(int noteId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FIELD_NOTE_ID, noteId);
		String url = "http://travelnotes.example/api2" + URL_NOTE_GET_ONE;
		String json = HttpUtil.requestByGet(url, map, 1);
		// The note id is not range-checked, so any int, including -1, is sent as note_id. The -1
		// passed here is the parser's second argument.
		return Note.parseJsonDataAsBean(json, -1);
	}

	/**
	 * @category 删除note
	 * @param noteId
	 *            需要删除的note
	 */
	public static boolean requestDestroyNote(int noteId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FIELD_NOTE_ID, noteId);
		return false;
	}

	public static boolean requestRemoveNote(int noteId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FIELD_NOTE_ID, noteId);
		return false;
	}

	/**
	 * @category 获取所有Note
	 * @param cols
	 *            需要获取的note个数，默认为10
	 * @param previousNoteId
	 *            查询note起始ID
	 * @return 获取的Note列表
	 */
	public static List<Note> requestGetAllNote(int cols, int previousNoteId) {
		// Same paging rules as requestRelationNote, applied to the all-notes endpoint. The order
		// of the put calls has no effect, because a HashMap holds the parameters.
		Map<String, Object> map = new HashMap<String, Object>();
		if (previousNoteId != -1) {
			map.put(FIELD_PREVIOUS_ID, previousNoteId);
		}
		map.put(FIELD_COLS, cols == -1 ? DEFAULT_NOTE_COLS : cols);
		String url = "http://travelnotes.example/api2" + URL_NOTE_GET_ALL;
		String json = HttpUtil.requestByGet(url, map, 1);
		return Note.parseJsonDataAsBeanList(json);
	}

	/**
	 * @category 查询自己所有的note
	 * @param cols
	 *            需要获取的note个数，默认为10
	 * @param previousNoteId
	 *            起始note
	 * @return 获取的Note列表
	 */
	public static List<Note> requestGetOwnNote(int cols, int previousNoteId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FIELD_COLS, cols == -1 ? DEFAULT_NOTE_COLS : cols);
		if (previousNoteId != -1) {
			map.put(FIELD_PREVIOUS_ID, previousNoteId);
		}
		String url = "http://travelnotes.example/api2" + URL_NOTE_GET_OWN;
		String json = HttpUtil.requestByGet(url, map, 1);
		return Note.parseJsonDataAsBeanList(json);
	}

	/**
	 * @category 获取另一个用户发行的Note
	 * @param userId
	 *            需要查询note的用户ID
	 * @param cols
	 *            需要获取的note个数，默认为10
	 * @param previousNoteId
	 *            起始note
	 * @return 被查询用户的Note列表
	 */
	public static List<Note> requestGetOtherUserNote(int userId, int cols,
			int previousNoteId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Paging follows the shared rules. In addition, a userId of -1 leaves user_id out of the
		// query entirely.
		map.put(FIELD_COLS, cols == -1 ? DEFAULT_NOTE_COLS : cols);
		if (previousNoteId != -1) {
			map.put(FIELD_PREVIOUS_ID, previousNoteId);
		}
		if (userId != -1) {
			map.put(FIELD_USER_ID, userId);
		}
		String url = "http://travelnotes.example/api2" + URL_NOTE_GET_USER;
		String json = HttpUtil.requestByGet(url, map, 1);
		return Note.parseJsonDataAsBeanList(json);
	}

	public static List<Note> requestGetFavorites(int cols, int previousNoteId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// This endpoint takes the page size under limit rather than cols. The -1 default still
		// yields 10, for example limit=10.
		map.put(FIELD_LIMIT, cols == -1 ? DEFAULT_NOTE_COLS : cols);
		if (previousNoteId != -1) {
			map.put(FIELD_PREVIOUS_ID, previousNoteId);
		}
		String url = "http://travelnotes.example/api2" + URL_NOTE_GET_FAV;
		String json = HttpUtil.requestByGet(url, map, 1);
		return Note.parseJsonDataAsBeanList(json);
	}

	/**
	 * @category 查看某篇游记的某张图片的详细评论信息
	 * @param reviewId
	 *            游记ID
	 * @param chapterId
	 *            某张图片编号
	 * @param pageNum
	 *            第一张图片为2开始
	 */
	public static void requestGetReviewsDetail(int reviewId, int chapterId,
			int pageNum) {
	}

	/**
	 * @category 获取游记列表
	 * @param userId
	 *            用户ID
	 * @param cols
	 *            需要获取的Review个数，默认为10
	 * @param previousReviewId
	 *            起始Review
	 * @return Review列表
	 */
	public static List<Review> requestGetShareReviews(int userId, int cols,
			int previousReviewId) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (previousReviewId != -1) {
			map.put(FIELD_PREVIOUS_ID, previousReviewId);
		}
		// Builds the same query as requestGetActivityReviews, except that type is "0". Both hit
		// the review list endpoint and differ only in that one value.
		map.put(FIELD_REVIEW_TYPE, FIELD_VALUE_REVIEW_TYPE_SHARE);
		if (userId != -1) {
			map.put(FIELD_USER_ID, userId);
		}
		// Review lists send the page size as limit with DEFAULT_REVIEW_COLS as the fallback, so
		// cols -1 sends limit=10.
		map.put(FIELD_LIMIT, cols == -1 ? DEFAULT_REVIEW_COLS : cols);
		String url = "http://travelnotes.example/api2" + URL_REVIEW_GET_LIST;
		String json = HttpUtil.requestByGet(url, map, 1);
		return Review.parseJsonDataAsBeanList(json);
	}

	/**
	 * @category 获取活动Review
	 * @param userId
	 *            用户ID
	 * @param cols
	 *            需要获取的Review个数，默认为10
	 * @param previousReviewId
	 *            起始Review
	 * @return Review列表
	 */
	public static List<Review> requestGetActivityReviews(int userId, int cols,
			int previousReviewId) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (previousReviewId != -1) {
			map.put(FIELD_PREVIOUS_ID, previousReviewId);
		}
		map.put(FIELD_REVIEW_TYPE, FIELD_VALUE_REVIEW_TYPE_ACTIVITY);
		if (userId != -1) {
			map.put(FIELD_USER_ID, userId);
		}
		map.put(FIELD_LIMIT, cols == -1 ? DEFAULT_REVIEW_COLS : cols);
		String url = "http://travelnotes.example/api2" + URL_REVIEW_GET_LIST;
		String json = HttpUtil.requestByGet(url, map, 1);
		return Review.parseJsonDataAsBeanList(json);
	}

	/**
	 * @category 获取收藏Review
	 * @param cols
	 *            需要获取的Review个数，默认为10
	 * @param previousReviewId
	 *            起始Review
	 * @return Review列表
	 */
	public static List<Review> requestGetFavoritesReviews(int cols,
			int previousReviewId) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (previousReviewId != -1) {
			map.put(FIELD_PREVIOUS_ID, previousReviewId);
		}
		// No type or user_id is sent. Only the cursor and limit select the page of favourite
		// reviews.
		map.put(FIELD_LIMIT, cols == -1 ? DEFAULT_REVIEW_COLS : cols);
		String url = "http://travelnotes.example/api2" + URL_REVIEW_FAVORITES;
		String json = HttpUtil.requestByGet(url, map, 1);
		return Review.parseJsonDataAsBeanList(json);
	}

	/**
	 * @category 下载游记
	 */
	public static void requestDownloadReview() {
	}

	/**
	 * @category 查询某个用户的游记列表
	 * @param userID
	 *            查询的用户ID
	 * @param cols
	 *            需要获取的note个数，默认为10
	 * @param previousReviewId
	 *            起始review
	 * @return Reivew列表
	 */
	public static List<Review> requestGetUserReview(int userID, int cols,
			int previousReviewId) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (previousReviewId != -1) {
			map.put(FIELD_PREVIOUS_ID, previousReviewId);
		}

		map.put(FIELD_LIMIT, cols == -1 ? DEFAULT_REVIEW_COLS : cols);

		// A userID of -1 is treated as absent and is not sent.
		if (userID != -1) {
			map.put(FIELD_USER_ID, userID);
		}

		String url = "http://travelnotes.example/api2" + URL_REVIEW_GET_USER;
		String json = HttpUtil.requestByGet(url, map, 1);
		return Review.parseJsonDataAsBeanList(json);
	}

	/**
	 * @category 用户基本信息与游记
	 * @param userID
	 *            用户ID
	 * @return User信息
	 */
	public static User requestGetUser(int userID) {
		Map<String, Object> map = new HashMap<String, Object>();
		// user_id is always sent, even when userID is -1, unlike the list calls that treat -1 as
		// absent.
		map.put(FIELD_USER_ID, userID);
		String json = HttpUtil.requestByGet("http://travelnotes.example/api2"
				+ URL_GET_USER, map, 1);
		return User.parseJsonDataAsBean(json);
	}

	/**
	 * 编辑用户资料
	 * 
	 * @param pageTitle
	 *            个人一句话
	 * @param userSign
	 *            个性签名
	 * @param avatarId
	 *            头像编辑ID
	 */
	public static void requestUpdateUserData(String pageTitle,
			String userSign, int avatarId, int provinceId, int cityId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Each field is optional. Strings that StringUtils treats as empty are left out, and so
		// are ints equal to -1, so only supplied values are posted. For example, ("", "hi", -1, 5,
		// -1) posts only user_sign=hi and province_id=5.
		if (!StringUtils.isEmpty(pageTitle)) {
			map.put("page_title", pageTitle);
		}
		if (!StringUtils.isEmpty(userSign)) {
			map.put("user_sign", userSign);
		}
		if (avatarId != -1) {
			map.put("avatar_id", avatarId);
		}
		if (provinceId != -1) {
			map.put("province_id", provinceId);
		}
		if (cityId != -1) {
			map.put("city_id", cityId);
		}
		String url = "http://travelnotes.example/api2" + URL_EDIT_USER;
		// The reply is discarded, so callers get no sign of success or failure.
		HttpUtil.requestByPost(url, map, null, 1);
	}

	/**
	 * 获得城市信息
	 * 
	 * @return
	 */
	public static List<Province> requestPositionData() {
		String url = "http://travelnotes.example/api2" + URL_GET_POSITION;
		// Sends null parameters, since the province list needs no query fields. Turning the reply
		// into Province beans, including a failed reply, is left to the parser.
		String json = HttpUtil.requestByGet(url, null, 1);
		return Province.parseJsonDataAsBeanList(json);
	}

	/**
	 * 退出登陆
	 * 
	 * @return
	 */
	public static boolean requestLogout() {
		String url = "http://travelnotes.example/api2" + URL_LOGOUT;
		String string = HttpUtil.requestByGet(url, null, 1);
		// Returns true only for a non-null reply that contains the text success anywhere. Any
		// other reply, including null, counts as failure.
		return string != null && string.contains("success");
	}

	/**
	 * @category 加关注
	 * @param userID
	 *            被关注用户ID
	 * @return
	 */
	public static int requestToFllowOtherUser(int userID) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FIELD_USER_ID, userID);
		String url = "http://travelnotes.example/api2" + URL_FLLOW_USER;
		String json = HttpUtil.requestByPost(url, map, null, 1);
		// A null reply maps to ADD_FLLOW_RESPONSE_CODE_ERROR (3) and a reply containing success
		// maps to 1. Any other non-null reply is reported as already following (2).
		return json == null ? ADD_FLLOW_RESPONSE_CODE_ERROR
				: json.contains("success") ? ADD_FLLOW_RESPONSE_CODE_SUCCESS
				: ADD_FLLOW_RESPONSE_CODE_HAVE_FLLOW;
	}

	/**
	 * @category 取消关注
	 * @param userId
	 *            被关注用户
	 * @return 状态码
	 */
	public static int requestToCancelFllowOtherUser(int userId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FIELD_USER_ID, userId);
		String url = "http://travelnotes.example/api2" + URL_CANCEL_FLLOW;
		String json = HttpUtil.requestByPost(url, map, null, 1);
		// Only a non-null reply containing success yields 4. A null reply or any other text yields
		// 5.
		return json != null && json.contains("success") ? CANCEL_FLLOW_RESPONSE_CODE_SUCCESS
				: CANCEL_FLLOW_RESPONSE_CODE_ERROR;
	}

	/**
	 * @category 发布纯文字预览
	 * @param noteText
	 *            note内容
	 * @param itemId
	 *            活动ID 分享Note itemId=-1，参加活动 itemId=活动ID
	 * @return
	 */
	public static String requestToReleasePlainTextNote(String noteText,
			int itemId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// An itemId of -1 sends note_model_id 2 and note_operation_id 1 with no item_id. Any other
		// itemId, for example 7, sends 1, 3 and item_id=7. The four release methods below repeat
		// this choice and differ only in the extra field they add.
		int noteModelID = itemId != -1 ? 1 : 2;
		map.put(FIELD_RELEASE_NOTE_MODEL_ID, noteModelID);
		map.put(FIELD_RELEASE_NOTE_OPERATION_ID, itemId != -1 ? 3 : 1);
		map.put(FIELD_RELEASE_NOTE_TEXT, noteText);
		if (itemId != -1) {
			map.put(FIELD_RELEASE_NOTE_ITEM_ID, itemId);
		}
		String url = "http://travelnotes.example/api2" + URL_RELEASE_NOTE;
		// Returns the raw reply string exactly as HttpUtil gives it. No parsing or success check
		// is done here.
		return HttpUtil.requestByPost(url, map, null, 1);
	}

	/**
	 * @category 发布note，内容包含图片
	 * @param noteText
	 *            note内容
	 * @param noteImageId
	 *            note图片ID
	 * @param itemId
	 *            活动ID 分享Note itemId=-1，参加活动 itemId=活动ID
	 * @return
	 */
	public static String requestToReleaseNoteContainImage(String noteText,
			int noteImageId, int itemId) {
		Map<String, Object> map = new HashMap<String, Object>();
		int noteModelID = itemId != -1 ? 1 : 2;
		map.put(FIELD_RELEASE_NOTE_MODEL_ID, noteModelID);
		map.put(FIELD_RELEASE_NOTE_OPERATION_ID, itemId != -1 ? 3 : 1);
		map.put(FIELD_RELEASE_NOTE_TEXT, noteText);
		// noteImageId is sent without any check, so a -1 value is posted as is.
		map.put(FIELD_RELEASE_NOTE_IMAGE_ID, noteImageId);
		if (itemId != -1) {
			map.put(FIELD_RELEASE_NOTE_ITEM_ID, itemId);
		}
		String url = "http://travelnotes.example/api2" + URL_RELEASE_NOTE;
		return HttpUtil.requestByPost(url, map, null, 1);
	}

	/**
	 * @category 发布note，包含位置信息
	 * @param noteText
	 *            note内容
	 * @param longitude
	 *            经度
	 * @param latitude
	 *            纬度
	 * @param itemId
	 *            活动ID 分享Note itemId=-1，参加活动 itemId=活动ID
	 * @return
	 */
	public static String requestToReleaseNoteContainLocation(String noteText,
			double longitude, double latitude, int itemId) {
		Map<String, Object> map = new HashMap<String, Object>();
		int noteModelID = itemId != -1 ? 1 : 2;
		map.put(FIELD_RELEASE_NOTE_MODEL_ID, noteModelID);
		map.put(FIELD_RELEASE_NOTE_OPERATION_ID, itemId != -1 ? 3 : 1);
		map.put(FIELD_RELEASE_NOTE_TEXT, noteText);
		// Longitude comes first, joined by a comma using Java's default double-to-string
		// conversion. For example, 116.4 and 39.9 become "116.4,39.9".
		map.put(FIELD_RELEASE_NOTE_BAIDU_POINT, longitude + "," + latitude);

		if (itemId != -1) {
			map.put(FIELD_RELEASE_NOTE_ITEM_ID, itemId);
		}
		String url = "http://travelnotes.example/api2" + URL_RELEASE_NOTE;
		return HttpUtil.requestByPost(url, map, null, 1);
	}

	/**
	 * @category 发布note，包含音频
	 * @param noteText
	 *            note内容
	 * @param noteVoiceId
	 *            音频ID
	 * @param itemId
	 *            活动ID 分享Note itemId=-1，参加活动 itemId=活动ID
	 * @return
	 */
	public static String requestToReleaseNoteContainVoice(String noteText,
			int noteVoiceId, int itemId) {
		Map<String, Object> map = new HashMap<String, Object>();
		int noteModelID = itemId != -1 ? 1 : 2;
		map.put(FIELD_RELEASE_NOTE_MODEL_ID, noteModelID);
		map.put(FIELD_RELEASE_NOTE_OPERATION_ID, itemId != -1 ? 3 : 1);
		map.put(FIELD_RELEASE_NOTE_TEXT, noteText);
		// noteVoiceId is sent without any check. requestToUploadVoice reports failure as -1, and
		// that value would be posted as is.
		map.put(FIELD_RELEASE_NOTE_VOICE_ID, noteVoiceId);
		if (itemId != -1) {
			map.put(FIELD_RELEASE_NOTE_ITEM_ID, itemId);
		}
		String url = "http://travelnotes.example/api2" + URL_RELEASE_NOTE;
		return HttpUtil.requestByPost(url, map, null, 1);
	}

	/**
	 * @category 发布note,包含link
	 * @param noteText
	 *            note内容
	 * @param otherLink
	 *            url地址
	 * @param itemId
	 *            活动ID 分享Note itemId=-1，参加活动 itemId=活动ID
	 * @return
	 */
	public static String requestToReleaseNoteContainUrl(String noteText,
			String otherLink, int itemId) {
		Map<String, Object> map = new HashMap<String, Object>();
		int noteModelID = itemId != -1 ? 1 : 2;
		map.put(FIELD_RELEASE_NOTE_MODEL_ID, noteModelID);
		map.put(FIELD_RELEASE_NOTE_OPERATION_ID, itemId != -1 ? 3 : 1);
		map.put(FIELD_RELEASE_NOTE_TEXT, noteText);
		// otherLink is put in exactly as given. Shortening a link is a separate call,
		// requestToTurnShortUrl, and does not happen here.
		map.put(FIELD_RELEASE_NOTE_URL, otherLink);
		if (itemId != -1) {
			map.put(FIELD_RELEASE_NOTE_ITEM_ID, itemId);
		}
		String url = "http://travelnotes.example/api2" + URL_RELEASE_NOTE;
		return HttpUtil.requestByPost(url, map, null, 1);
	}

	/**
	 * @category 上传图片
	 * @param modelId
	 * @param uploadField
	 * @param imageFiles
	 * @return
	 */
	public static int requestToUploadImage(int modelId,
			String uploadField, Map<String, File> imageFiles) {
		Map<String, Object> map = new HashMap<String, Object>();
		// A modelId of -1 leaves model_id out entirely.
		if (modelId != -1) {
			// 此字段表示图片上传后的用途分叉 ，为2时上传了Note图片
			map.put(FIELD_UPLOAD_IMAGE_MODEL_ID, modelId);
		}

		map.put(FIELD_UPLOAD_FIELD, COMMON_UPLOAD_FIELD);
		String url = "http://travelnotes.example/api2" + URL_UPLOAD_IMAGE;
		try {
			// The files travel as the multipart part of the POST. The reply must be a JSON object
			// with an image_id string, which is converted to int with -1 passed as the fallback.
			String returnCode = HttpUtil.requestByPost(url, map, imageFiles, 1);
			JSONObject object = new JSONObject(returnCode);
			String returnId = object.getString("image_id");
			return StringUtils.toInt(returnId, -1);
		} catch (Exception e) {
			// Every failure returns -1, so -1 is the only error signal callers see. That includes
			// a null or non-JSON reply, a missing image_id, or an exception thrown during the
			// request.
			return -1;
		}
	}

	/**
	 * @category 上传音频
	 * @param voiceFiles
	 * @return
	 */
	public static int requestToUploadVoice(Map<String, File> voiceFiles) {
		String url = "http://travelnotes.example/api2" + URL_UPLOAD_VOICE;
		try {
			// Posts no form fields, only the files. voice_id is read and converted exactly as
			// image_id is in requestToUploadImage, including the -1 result on any exception.
			String returnCode = HttpUtil.requestByPost(url, null, voiceFiles, 1);
			JSONObject object = new JSONObject(returnCode);
			String returnId = object.getString("voice_id");
			return StringUtils.toInt(returnId, -1);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 搜索用户返回结果
	 * 
	 * @param keyword
	 *            搜索关键字
	 * @return
	 */
	public static List<User> requestToSearchUserResult(int userId, String keyword) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The caller's own id is sent along with the keyword. What a null or empty reply becomes
		// is decided by User.parseJsonDataAsBeanList.
		map.put(FIELD_USER_ID, userId);
		map.put(FIELD_KEYWORD, keyword);
		String url = "http://travelnotes.example/api2" + URL_SEARCH_USER;
		String responseResult = HttpUtil.requestByPost(url, map, null, 1);
		return User.parseJsonDataAsBeanList(responseResult);
	}

	/**
	 * @category 通过电话号码搜索用户
	 * @param userId
	 *            当前用户id
	 * @param userPhoneString
	 *            手机号码
	 * @return
	 */
	public static List<User> requestToSearchUserByTel(int userId,
			String userPhoneString) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FIELD_USER_ID, userId);
		// The whole phone string goes as a single tels value. The reply is read with a parser
		// separate from the one the keyword search uses.
		map.put(FIELD_SEARCH_TELS, userPhoneString);

		String url = "http://travelnotes.example/api2" + URL_SEARCH_BY_TEL;
		String responseResult = HttpUtil.requestByPost(url, map, null, 1);
		return User.parseJsonDataAsBeanListDataTypeIsSearchByTelsResult(responseResult);
	}

	/**
	 * 获得短链接
	 * 
	 * @param url
	 *            长链接
	 * @return
	 */
	public static String requestToTurnShortUrl(String url) {
		Map<String, Object> map = new HashMap<String, Object>();
		// source carries the application key that the shortening service expects with each
		// request.
		map.put("source", "YOUR_WEIBO_APP_KEY");
		map.put("url_long", url);

		String url_return = HttpUtil.requestByGet(URL_TO_SHORT_URL, map, 1);
		// 解析url_short
		if (!StringUtils.isEmpty(url_return)) {

			// Only the first entry of urls is read, so {"urls":[{"url_short":"s"}]} yields s. An
			// empty or null reply skips parsing and returns null.
			try {
				JSONObject json_object = new JSONObject(url_return);
				JSONArray array = json_object.getJSONArray("urls");
				url_return = array.getJSONObject(0).getString("url_short");
				return url_return;
			} catch (Exception e) {
				// Malformed JSON, an empty urls array or a missing url_short all end here,
				// printing the trace and returning null.
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}

	}

	/**
	 * 取消更新
	 * 
	 * @param version
	 *            版本号
	 */
	public static void requestToCancelUpdate(String version) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FIELD_CURRENT_VERSION, version);
		// client_id is fixed at 2, the same value that the info query string carries as
		// _client_id.
		map.put(FIELD_CLIENT_TYPE, 2);
		String url = "http://travelnotes.example/api2" + URL_CANCEL_UPDATE;
		HttpUtil.requestByPost(url, map, null, 1);
	}

	/**
	 * 向服务器发送Client Token
	 * 
	 * @param token
	 */
	public static void requestToSendClientToken(String token) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FIELD_DEVICE_TOKEN, token);
		String url = "http://travelnotes.example/api2" + URL_SEND_TOKEN;
		String result = HttpUtil
				.requestByPost(url, map, null, 1);
		// The reply is only written to the log and nothing is returned, so callers cannot see
		// whether the token was accepted.
		Log.i("DataInterface", "RESULT:" + result);
	}

	/**
	 * 发送平台令牌
	 * 
	 * @param openToken
	 * @param openExpireIn
	 * @param openPlatformType
	 * @param openUserId
	 */
	public static void requestToSendPlatformToken(String openToken,
			long openExpireTime, long openExpireIn, long openPlatformType,
			String openUserId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Derives the token's creation time in seconds, taking openExpireTime in milliseconds and
		// openExpireIn in seconds. For example, 5,000,000 ms and 3,600 s give 5,000 - 3,600 =
		// 1,400.
		map.put(FIELD_PLATFORM_CREATE_AT, openExpireTime / 1000 - openExpireIn);
		map.put(FIELD_PLATFORM_TOKEN, openToken);
		map.put(FIELD_PLATFORM_EXPIRES_IN, openExpireIn);
		map.put(FIELD_PLATFORM_TYPE, openPlatformType);
		map.put(FIELD_PLATFORM_USER_ID, openUserId);
		// This call and the token fetch below use the HTTPS form of the API base, unlike the other
		// endpoints.
		String url = "https://travelnotes.example/api2" + URL_SET_PLATFORM_TOKEN;
		HttpUtil.requestByPost(url, map, null, 1);
	}

	/**
	 * 从服务器获取令牌
	 * 
	 * @param auth_type
	 * @return
	 */
	public static AuthorizationInfor requestToGetPlatformToken(int auth_type) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FIELD_PLATFORM_TYPE, auth_type);
		// user_id comes from Infor.getUser_id(), so the current user must be known before this
		// call is made.
		map.put(FIELD_USER_ID, Infor.getUser_id());
		String url = "https://travelnotes.example/api2" + URL_GET_PLATFORM_TOKEN;
		String result = HttpUtil.requestByPost(url, map, null, 1);
		// How the reply is turned into an AuthorizationInfor is left entirely to the parser,
		// including what a null reply becomes.
		return AuthorizationInfor.parseJsonDataToAuthorizationInforBean(result);
	}
}
