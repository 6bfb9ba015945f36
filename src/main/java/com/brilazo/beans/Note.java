/*
 * Turns the JSON text of a note into a bean and builds a list of such beans from a "data" object
 * keyed by numbers. parseJsonDataAsBeanList reads "data", converts its keys to ints, and sorts
 * them. It then calls parseJsonDataAsBean for each key, from highest to lowest, passing the key as
 * the note's index. parseJsonDataAsBean reads each field as a string through
 * JSONParseUtil.getString and passes nested user, client and sign_item text to those types' own
 * parsers. It then points the parser at the nested operation object to read that object's fields.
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

public class Note extends Base {
	/**
	 * These constants are the JSON keys that parseJsonDataAsBean reads. SING_TYPE_ID and
	 * SING_ITEM_ID map to sign_type_id and sign_item_id, and BIZ_NOTE_INFO maps to sign_item.
	 */
	public static final String NOTE_ID = "note_id";
	public static final String NOTE_TEXT = "note_text";
	public static final String NOTE_MODEL_ID = "note_model_id";
	public static final String NOTE_OPERATION_ID = "note_operation_id";
	public static final String ITEM_ID = "item_id";
	public static final String NOTE_OTHER_LINK = "note_otherlink";
	public static final String GPS_X = "gps_x";
	public static final String GPS_Y = "gps_y";
	public static final String BAIDU_X = "baidu_x";
	public static final String BAIDU_Y = "baidu_y";
	public static final String BUSY_USER_ID = "busy_user_id";
	public static final String CLIENT_ID = "client_id";
	public static final String CLIENT_VERSION = "client_version";
	public static final String ADD_TIME = "addtime";
	public static final String USER_ID = "user_id";
	public static final String BELONG_USER_ID = "belong_user_id";
	public static final String NOTE_ATTACH_ID = "note_attach_id";
	public static final String ATTACHMENT = "attachment";
	public static final String ATTACHMENT_BIG = "attachment_big";
	public static final String ATTACHMENT_R610 = "attachment_r610";
	public static final String ATTACHMENT_SOURCE = "attachment_source";
	public static final String FORMAT_ADD_TIME = "format_addtime";
	public static final String URL = "url";
	public static final String COMMENT_COUNT = "comment_count";
	public static final String FAV_COUNT = "fav_count";
	public static final String IS_PERMISSION = "is_permission";
	public static final String IS_REMOVE = "is_remove";
	public static final String USER = "user";
	public static final String NOTE_VOICE_ID = "note_voice_id";
	public static final String NOTE_IMAGE_ID = "note_image_id";
	public static final String SING_TYPE_ID = "sign_type_id";
	public static final String SING_ITEM_ID = "sign_item_id";
	public static final String CLIENT = "client";
	public static final String BIZ_NOTE_INFO = "sign_item";
	/**
	 * OPERATION names a nested object, and the OPERATION_* keys below are looked up inside it, not
	 * in the top-level note. URL and OPERATION_URL share the key "url" but are read from different
	 * objects, so they can hold different values.
	 */
	public static final String OPERATION = "operation";
	public static final String OPERATION_BACK = "back";
	public static final String OPERATION_BELONG = "belong";
	public static final String OPERATION_PREV = "prev";
	public static final String OPERATION_SAY = "say";
	public static final String OPERATION_TITLE = "title";
	public static final String OPERATION_URL = "url";
	
	
	
	private int noteId;
	private String noteText;
	private int noteModelId;
	private int noteOperationId;
	private int itemId;
	private String noteOtherLink;
	private int noteVoiceId;
	private int noteImageId;
	private String gpsX;
	private String gpsY;
	private String baiduX;
	private String baiduY;
	private int busyUserId;
	private int clientId;
	private int clientVersion;
	/**
	 * addTime is a long, but setAddTime fills it through StringUtils.toInt, so it only ever holds
	 * values within int range.
	 */
	private long addTime;
	private int userId;
	private int belongUserId;
	private int noteAttachId;
	private String attachment;
	private String attachmentBig;
	private String attachmentR610;
	private String attachmentSource;
	private String formatAddTime;
	private String url;
	private int commentCount;
	private int favCount;
	/**
	 * Both flags are filled from strings by StringUtils.toBool, which is given false as the
	 * fallback.
	 */
	private boolean isPermission;
	private boolean isRemove;
	/**
	 * These three are built from nested JSON text by User, Client and BizNoteInfo; what they hold
	 * when a key is absent depends on those parsers.
	 */
	private User user;
	private Client client;
	private BizNoteInfo bizNoteInfo;
	private String operationTitle;
	private String operationSay;
	private String operationBelong;
	private String operationPrev;
	private String operationBack;
	private String operationUrl;
	/**
	 * index does not come from the note's own JSON. It is the numeric key under which the note sat
	 * in the "data" object, supplied by the caller of parseJsonDataAsBean.
	 */
	private int index;
	private int signTypeId;
	private int signItemId;
	
	/**
	 * parseJsonDataAsBean never sets client_text; it changes only through setClient_text.
	 */
	private String client_text;
	
	public String getClient_text() {
		return client_text;
	}
	public void setClient_text(String client_text) {
		this.client_text = client_text;
	}
	public int getClientId() {
		return clientId;
	}
	/**
	 * Like the other int setters here, this takes the raw JSON string and converts it with
	 * StringUtils.toInt, passing -1 as the fallback value.
	 */
	public void setClientId(String clientId) {
		this.clientId = StringUtils.toInt(clientId, -1);
	}
	public int getClientVersion() {
		return clientVersion;
	}
	public void setClientVersion(String clientVersion) {
		this.clientVersion = StringUtils.toInt(clientVersion, -1);
	}
	public long getAddTime() {
		return addTime;
	}
	public void setAddTime(String addTime) {
		// The text is parsed as an int and then widened to long, so a time string beyond int range
		// cannot be held exactly.
		this.addTime = StringUtils.toInt(addTime, -1);
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = StringUtils.toInt(userId, -1);
	}
	public int getBelongUserId() {
		return belongUserId;
	}
	public void setBelongUserId(String belongUserId) {
		this.belongUserId = StringUtils.toInt(belongUserId, -1);
	}
	public int getNoteAttachId() {
		return noteAttachId;
	}
	public void setNoteAttachId(String noteAttachId) {
		this.noteAttachId = StringUtils.toInt(noteAttachId, -1);
	}
	public String getAttachment() {
		return attachment;
	}
	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
	public String getAttachmentBig() {
		return attachmentBig;
	}
	public void setAttachmentBig(String attachmentBig) {
		this.attachmentBig = attachmentBig;
	}
	public String getAttachmentR610() {
		return attachmentR610;
	}
	public void setAttachmentR610(String attachmentR610) {
		this.attachmentR610 = attachmentR610;
	}
	public String getAttachmentSource() {
		return attachmentSource;
	}
	
	public void setAttachmentSource(String attachmentSource) {
		this.attachmentSource = attachmentSource;
	}
	public String getFormatAddTime() {
		return formatAddTime;
	}
	public void setFormatAddTime(String formatAddTime) {
		this.formatAddTime = formatAddTime;
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(String commentCount) {
		this.commentCount = StringUtils.toInt(commentCount, -1);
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
	/**
	 * Takes the JSON string and converts it with StringUtils.toBool, passing false as the
	 * fallback.
	 */
	public void setPermission(String isPermission) {
		this.isPermission = StringUtils.toBool(isPermission, false);
	}
	public boolean isRemove() {
		return isRemove;
	}
	public void setRemove(String isRemove) {
		this.isRemove = StringUtils.toBool(isRemove, false);
	}
	public int getNoteId() {
		return noteId;
	}
	public void setNoteId(String noteId) {
		this.noteId = StringUtils.toInt(noteId, -1);
	}
	public String getNoteText() {
		return noteText;
	}
	public void setNoteText(String noteText) {
		this.noteText = noteText;
	}
	public int getNoteModelId() {
		return noteModelId;
	}
	public void setNoteModelId(String noteModelId) {
		this.noteModelId = StringUtils.toInt(noteModelId, -1);
		
	}
	public int getNoteOperationId() {
		return noteOperationId;
	}
	public void setNoteOperationId(String noteOperationId) {
		
		this.noteOperationId = StringUtils.toInt(noteOperationId, -1);
	}
	public int getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = StringUtils.toInt(itemId, -1);
	}
	public String getNoteOtherLink() {
		return noteOtherLink;
	}
	public void setNoteOtherLink(String noteOtherLink) {
		this.noteOtherLink = noteOtherLink;
	}
	public String getGpsX() {
		return gpsX;
	}
	public void setGpsX(String gpsX) {
		this.gpsX = gpsX;
	}
	/**
	 * 语音留言id
	 * @return
	 */
	public int getNoteVoiceId() {
		return noteVoiceId;
	}
	public void setNoteVoiceId(String noteVoiceId) {
		this.noteVoiceId = StringUtils.toInt(noteVoiceId, -1);
	}
	/**
	 * 图片留言id
	 * @return
	 */
	public int getNoteImageId() {
		return noteImageId;
	}
	public void setNoteImageId(String noteImageId) {
		this.noteImageId = StringUtils.toInt(noteImageId, -1);
	}
	public String getGpsY() {
		return gpsY;
	}
	public void setGpsY(String gpsY) {
		this.gpsY = gpsY;
	}
	public String getBaiduX() {
		return baiduX;
	}
	public void setBaiduX(String baiduX) {
		this.baiduX = baiduX;
	}
	public String getBaiduY() {
		return baiduY;
	}
	public void setBaiduY(String baiduY) {
		this.baiduY = baiduY;
	}
	public int getBusyUserId() {
		return busyUserId;
	}
	public void setBusyUserId(String busyUserId) {
		this.busyUserId = StringUtils.toInt(busyUserId, -1);
	}
	/**
	 * 签到类型
	 * @return
	 */
	public int getSignTypeId() {
		return signTypeId;
	}
	public void setSignTypeId(String signTypeId) {
		this.signTypeId = StringUtils.toInt(signTypeId, -1);
	}
	/**
	 * 签到条目
	 * @return
	 */
	public int getSignItemId() {
		return signItemId;
	}
	public void setSignItemId(String signItemId) {
		this.signItemId = StringUtils.toInt(signItemId, -1);
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Client getClient() {
		return client;
	}
	public void setClient(Client client) {
		this.client = client;
	}
	/**
	 * 签到相关
	 * @return
	 */
	public BizNoteInfo getBizNoteInfo() {
		return bizNoteInfo;
	}
	public void setBizNoteInfo(BizNoteInfo bizNoteInfo) {
		this.bizNoteInfo = bizNoteInfo;
	}
	/**
	 * operation对应的title
	 * @return
	 */
	public String getOperationTitle() {
		return operationTitle;
	}
	public void setOperationTitle(String operationTitle) {
		this.operationTitle = operationTitle;
	}
	/**
	 * operation对应say
	 * @return
	 */
	public String getOperationSay() {
		return operationSay;
	}
	public void setOperationSay(String operationSay) {
		this.operationSay = operationSay;
	}
	/**
	 * operation对应的belong
	 * @return
	 */
	public String getOperationBelong() {
		return operationBelong;
	}
	public void setOperationBelong(String operationBelong) {
		this.operationBelong = operationBelong;
	}
	/**
	 * operation对应prev
	 * @return
	 */
	public String getOperationPrev() {
		return operationPrev;
	}
	public void setOperationPrev(String operationPrev) {
		this.operationPrev = operationPrev;
	}
	/**
	 * operation对应back
	 * @return
	 */
	public String getOperationBack() {
		return operationBack;
	}
	public void setOperationBack(String operationBack) {
		this.operationBack = operationBack;
	}
	/**
	 * operation对应url
	 * @return
	 */
	public String getOperationUrl() {
		return operationUrl;
	}
	public void setOperationUrl(String operationUrl) {
		this.operationUrl = operationUrl;
	}
	/**
	 * 留言在集合里面的第几项
	 * @return
	 */
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	
	
	
	
	/**
	 * Builds one Note from the text of a JSON object. It returns null when that text does not
	 * parse as a JSONObject. After that point, missing or bad fields do not stop the build; each
	 * setter applies its own fallback.
	 */
	public static Note parseJsonDataAsBean(String jsonData,int index){
		Note note = new Note();
		note.setIndex(index);
		JSONParseUtil jsonParseUtil = null;
		try {
			jsonParseUtil = new JSONParseUtil(new JSONObject(jsonData));
		} catch (JSONException e) {
			return null;
		}
		// Every value, numeric or not, is read as a string and converted by the matching setter.
		// This keeps all type coercion in the setters rather than in the parsing code.
		note.setNoteId(jsonParseUtil.getString(NOTE_ID));
		note.setNoteText(jsonParseUtil.getString(NOTE_TEXT));
		note.setNoteModelId(jsonParseUtil.getString(NOTE_MODEL_ID));
		note.setNoteOperationId(jsonParseUtil.getString(NOTE_OPERATION_ID));
		note.setItemId(jsonParseUtil.getString(ITEM_ID));
		note.setNoteOtherLink(jsonParseUtil.getString(NOTE_OTHER_LINK));
		note.setGpsX(jsonParseUtil.getString(GPS_X));
		note.setGpsY(jsonParseUtil.getString(GPS_Y));
		note.setBaiduX(jsonParseUtil.getString(BAIDU_X));
		note.setBaiduY(jsonParseUtil.getString(BAIDU_Y));
		note.setNoteVoiceId(jsonParseUtil.getString(NOTE_VOICE_ID));
		note.setNoteImageId(jsonParseUtil.getString(NOTE_IMAGE_ID));
		note.setBusyUserId(jsonParseUtil.getString(BUSY_USER_ID));
		note.setClientId(jsonParseUtil.getString(CLIENT_ID));
		note.setClientVersion(jsonParseUtil.getString(CLIENT_VERSION));
		note.setSignTypeId(jsonParseUtil.getString(SING_TYPE_ID));
		note.setSignItemId(jsonParseUtil.getString(SING_ITEM_ID));
		note.setAddTime(jsonParseUtil.getString(ADD_TIME));
		note.setUserId(jsonParseUtil.getString(USER_ID));
		note.setBelongUserId(jsonParseUtil.getString(BELONG_USER_ID));
		note.setNoteAttachId(jsonParseUtil.getString(NOTE_ATTACH_ID));
		note.setAttachment(jsonParseUtil.getString(ATTACHMENT));
		note.setAttachmentBig(jsonParseUtil.getString(ATTACHMENT_BIG));
		note.setAttachmentR610(jsonParseUtil.getString(ATTACHMENT_R610));
		note.setAttachmentSource(jsonParseUtil.getString(ATTACHMENT_SOURCE));
		note.setFormatAddTime(jsonParseUtil.getString(FORMAT_ADD_TIME));
		note.setUrl(jsonParseUtil.getString(URL));
		note.setCommentCount(jsonParseUtil.getString(COMMENT_COUNT));
		note.setFavCount(jsonParseUtil.getString(FAV_COUNT));
		note.setPermission(jsonParseUtil.getString(IS_PERMISSION));
		note.setRemove(jsonParseUtil.getString(IS_REMOVE));
		// Nested objects are passed on as JSON text, and each nested type parses that text itself.
		note.setUser(User.parseJsonDataAsBean(jsonParseUtil.getString(USER)));
		note.setClient(Client.parseJsonDataAsBean(jsonParseUtil.getString(CLIENT)));
		note.setBizNoteInfo(BizNoteInfo.parseJsonDataAsBean(jsonParseUtil.getString(BIZ_NOTE_INFO)));
		// The operation block is read last because reassigning currentJsonObject makes every later
		// getString call read from the nested operation object, not the note. Any top-level field
		// read after this point would come from the wrong object. If the operation text does not
		// parse as an object, the JSONException is swallowed. In that case none of the six
		// operation fields are set, but the note is still returned.
		try
		{
			
			jsonParseUtil.currentJsonObject = new JSONObject(
					jsonParseUtil.getString(OPERATION)); 
			note.setOperationBack(jsonParseUtil.getString(OPERATION_BACK));
			note.setOperationBelong(jsonParseUtil.getString(OPERATION_BELONG));
			note.setOperationPrev(jsonParseUtil.getString(OPERATION_PREV));
			note.setOperationSay(jsonParseUtil.getString(OPERATION_SAY));
			note.setOperationTitle(jsonParseUtil.getString(OPERATION_TITLE));
			note.setOperationUrl(jsonParseUtil.getString(OPERATION_URL));
		}catch (JSONException e) {
		}
		return note;
	}

	/**
	 * Parses a response whose "data" member is an object keyed by numbers and returns its notes
	 * from highest key to lowest. It returns null for empty input, for a data object with no keys,
	 * or for a JSONException thrown before the list is created. A JSONException thrown inside the
	 * loop returns the notes collected so far.
	 */
	public static List<Note> parseJsonDataAsBeanList(String jsonData) {
		List<Note> notes = null;
		try {
			if(StringUtils.isEmpty(jsonData)) {
				return null;
			}
			JSONObject info = new JSONObject(jsonData);
			JSONObject jsoObjs = info.getJSONObject("data");
			if(jsoObjs==null) return null;
			JSONArray dataNames = jsoObjs.names();
			if(dataNames == null) return null;
			if(dataNames.length()<1) return null;
			
			notes = new ArrayList<Note>();
			// Keys are converted to ints so they sort by number rather than as text. For example,
			// keys "10", "2" and "1" sort to [1, 2, 10]. A key that does not convert is given -1
			// as the fallback.
			int[] listint = new int[dataNames.length()];
			for (int i = 0; i < dataNames.length(); i++) {
				listint[i] = StringUtils.toInt(dataNames.getString(i), -1);
			}
			Arrays.sort(listint);
			// Walks the sorted keys from the end, so keys 1, 2 and 10 yield notes in the order 10,
			// 2, 1. Each int is turned back into a string to fetch its member. A member whose text
			// fails to parse adds a null entry to the list.
			for (int i = listint.length - 1; i > -1; i--) {
				notes.add(parseJsonDataAsBean(jsoObjs.getString(listint[i]+""),listint[i]));
			}
		} catch (JSONException e) {
			
		}
		return notes;
	}
	
}
