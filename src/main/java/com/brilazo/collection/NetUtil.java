/*
 * Builds request URLs from Infor's base address, client id and version, and turns the server's
 * JSON for comments and travel reviews into bean objects, with HttpUtil doing the network calls.
 * getUrl builds a comment-list query that getJson fetches and parses. getTravelUrl builds a review
 * query whose answer getTravel parses, either by fetching a URL itself or by parsing text already
 * fetched, for example through getString. sendComment and FavouriteTravel post form data. JSON
 * failures are printed and the caller gets whatever was built so far instead of an exception;
 * isNetworkConnected asks ConnectivityManager for an active network.
 */
package com.brilazo.collection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.brilazo.Information.Infor;
import com.brilazo.beans.ChapterList;
import com.brilazo.beans.Comments;
import com.brilazo.beans.TravelContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 获取服务器端数据
 * 
 * */
public class NetUtil {
	/***
	 * 获取评论list的url
	 * */
	public static String getUrl(String url, String comment_model_id, String item_id, String prev_id, String cols, String second) {
		StringBuffer str = new StringBuffer();
		String url_address = "";
		// Only the paging arguments get defaults: prev_id "0", cols "50", second "0". The other
		// arguments are concatenated as given, so a null comment_model_id becomes the text "null",
		// and values must already be valid inside a query string.
		if (prev_id == null) {
			prev_id = "0";
		}
		if (cols == null) {
			cols = "50";
		}
		if (second == null) {
			second = "0";
		}
		// Example: url "x" with all paging arguments null gives Infor.URL +
		// "x?_client_id=..&_version=..&second=0&comment_model_id=..&item_id=..&prev_id=0&cols=50".
		url_address = Infor.URL + url + "?_client_id=" 
			+ Infor.client_id + "&_version=" + Infor.version + "&second=" + second
			+ "&comment_model_id=" + comment_model_id + "&item_id=" + item_id
			+ "&prev_id=" + prev_id + "&cols=" + cols;
		str.append(url_address);
		Log.i("xiao", "GetUrl------------------" + str.toString());
		return str.toString();
	}
	
	/***
	 * 将json返回列表
	 * */
	public static List<com.brilazo.beans.Comment> getJson(String url, String showComments) {
		// The returned list is never null; it stays empty when there is no answer or when the
		// top-level "data" array is missing.
		List<com.brilazo.beans.Comment> list = new ArrayList<com.brilazo.beans.Comment>();
		Log.i("xiao", "url------getjson------" + url);
		String jsonstring = HttpUtil.requestByGet(url, null, 0);// json字符串
		Log.i("xiao", "获取到的Json：" + jsonstring);
		if (jsonstring == null) // no answer, or an update notice HttpUtil has shown
			return list;
		try {
			JSONObject data = new JSONObject(jsonstring);
			// getJSONArray throws when "data" is absent or not an array, and the catch below then
			// returns the empty list.
			JSONArray array = data.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				com.brilazo.beans.Comment comment = new com.brilazo.beans.Comment();
				// "count" is read from the top-level object, so each comment carries the same
				// total; a missing count throws on the first item and ends parsing.
				comment.setCommentNum(data.getString("count"));
				comment.setUser_id(item.getString("user_id"));
				comment.setComment_id(item.getString("comment_id"));
				comment.setAddtime(item.getString("addtime"));
				comment.setComment_text(item.getString("comment_text"));
				// optJSONObject yields null for a missing key as well as for a JSON null or
				// non-object value, and the userisnull flag tells readers to skip the user fields.
				if (item.optJSONObject("user") == null) {
					comment.setUserisnull(true);
				} else {
					// user非空获取内容
					comment.setUserisnull(false);
					JSONObject jsonuser =item.getJSONObject("user");
					comment.setUser_sex_id(jsonuser.getString("user_sex_id"));
					comment.setAvatar_id(jsonuser.getString("avatar_id"));
					comment.setUser_username(jsonuser.getString("user_name"));// 用户名
				}
				/**
				 * 评论客户端信息
				 * */
				if (item.isNull("client")) {
					comment.setClientisnull(true);
				} else {
					Log.i("xiao", "存在client" + item.isNull("client"));
					// isNull above covers both a missing key and JSON null; if "client" holds
					// something other than an object, getJSONObject throws and parsing of the
					// whole list stops.
					JSONObject jsonclient = item.getJSONObject("client");
					comment.setClient_text(jsonclient.getString("text"));
				}
				
				/**
				 * 对评论评论
				 * */
				Log.i("xiao",item.optJSONObject("comments") + "==comments:");
				// Replies are read only when "comments" is a JSON object, keyed by numeric reply
				// ids, and showComments is "1".
				if (item.optJSONObject("comments") != null && showComments.equals("1")) {
					List<Comments> commentslist = new ArrayList<Comments>();
					JSONObject jsoncomments =item.getJSONObject("comments");
					JSONArray jsonarray = jsoncomments.names();
					// setGeshu receives the number of replies under this comment.
					comment.setGeshu(jsonarray.length());
					// names() gives the keys in no set order, and getInt parses each numeric key;
					// a non-numeric key throws.
					int[] arr = new int[jsonarray.length()];
					for (int j = 0; j < jsonarray.length(); j++) {
						arr[j] = jsonarray.getInt(j);
					}
					// Sorting as ints gives ascending reply ids: keys "12" and "3" come out as 3
					// then 12, where string order would put "12" first.
					Arrays.sort(arr);// 给键值排序
					for (int k = 0; k < arr.length; k++) {
						Comments comments = new Comments();
						JSONObject obj1 = jsoncomments.getJSONObject(arr[k] + "");
						// Each reply's fields are also written onto the parent comment,
						// overwriting on each pass, so the parent ends up with the reply that has
						// the highest id, while commentslist keeps them all.
						comment.setComments_comment_text(obj1.getString("comment_text"));
						comments.setComments_comment_text(obj1.getString("comment_text"));
						comment.setComments_addtime(obj1.getString("addtime"));
						comments.setComments_addtime(obj1.getString("addtime"));
						// Each reply needs "user" and "client" objects; if either is missing, the
						// exception ends the whole parse.
						JSONObject comments_user = obj1.getJSONObject("user");
						comment.setComments_user_name(comments_user.getString("user_name"));
						comments.setComments_user_name(comments_user.getString("user_name"));
						JSONObject comments_client = obj1.getJSONObject("client");
						comment.setComments_client_text(comments_client.getString("text"));
						comments.setComments_client_text(comments_client.getString("text"));
						commentslist.add(comments);
					}
					comment.setCommentslist(commentslist);
				}
				/**
				 * 评论评论完毕
				 * */
				list.add(comment);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException, and returns the comments that were fully parsed
		// before the failure.
		return list;
	}

	/***
	 * 发送评论
	 * */
	public static void sendComment(String url, String comment_model_id, String item_id, String client_id, String comment_text) {
		StringBuffer str = new StringBuffer();
		String url_address = "";
		// The four comment fields go in the POST body, and only client id and version go in the
		// query string.
		Map<String,Object> postdata = new HashMap<String,Object>();
		postdata.put("comment_model_id", comment_model_id);
		postdata.put("item_id", item_id);
		postdata.put("client_id", client_id);
		postdata.put("comment_text", comment_text);
		url_address = Infor.URL + url + "?_client_id=" + Infor.client_id + "&_version="+ Infor.version;
		// The loop only logs the values, in HashMap order.
		Iterator<String> it = postdata.keySet().iterator();//取出那键的集合
		while (it.hasNext()) {
			Log.i("xiao", "sendComment-------------" + postdata.get(it.next()));
		}
		// The server's answer is discarded, so the caller cannot tell whether the post succeeded.
		HttpUtil.requestByPost(url_address, postdata,null,0);
	}
	
	/**
	 * 获取游记Url
	 * */
	public static String getTravelUrl(String api, String review_id, String chapter_id, String page_num) {
		String url = "";
		StringBuffer str = new StringBuffer();
		// The URL shape depends on which arguments are non-null. review and chapter without a page
		// give a chapter query; all three add page_num; any other case sends review_id alone,
		// which may be the text "null". Example: ("x","5","2",null) ends in
		// "&review_id=5&chapter_id=2".
		if (chapter_id != null && page_num == null && review_id != null) {

			str.delete(0, str.length());
			str.append(Infor.URL+api+"?_client_id="+Infor.client_id+
					"&_version="+Infor.version+
					"&review_id="+review_id+"&chapter_id="+chapter_id);
			url = str.toString();
		}
		else if (chapter_id != null && page_num != null && review_id != null) {

			str.delete(0, str.length());
			str.append(Infor.URL+api+"?_client_id="+Infor.client_id+
					"&_version="+Infor.version+
					"&review_id="+review_id+"&chapter_id="+chapter_id+"&page_num="+page_num);
			url = str.toString();
		}
		else {			
			str.delete(0, str.length());
			str.append(Infor.URL+api+"?_client_id="+Infor.client_id+
					"&_version="+Infor.version+
					"&review_id="+review_id);
			url = str.toString();
		}
		return url;
	}
	
	/**
	 * Posts review_id to fav/review. It returns the server's "text" on success, its "error_text"
	 * when the answer has an "error" key, and an empty string when there is no answer or the JSON
	 * fails to parse.
	 */
	public static String FavouriteTravel(String review_id){
		Map<String,Object> postdata = new HashMap<String,Object>();
		postdata.put("review_id", review_id);
		String fav = HttpUtil.requestByPost(Infor.URL+"fav/review?_client_id="+Infor.client_id+"&_version="+Infor.version, postdata, null, 0);
		String text = new String();
		String error = new String();
		if (fav == null) // no answer, or an update notice HttpUtil has shown
			return text;
		try {
			JSONObject jsonobject = new JSONObject(fav);
			// If "error" is present but "error_text" is missing, the exception is caught and the
			// empty text is returned.
			if (jsonobject.has("error")) {
				error = jsonobject.getString("error_text");
				return error;
			}else {
				text = jsonobject.getString("text");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return text;
	}
	
	/**
	 * Returns the raw body, or null, unparsed; such text can be passed to getTravel with
	 * isJsonString true.
	 */
	public static String getString(String url){
		return HttpUtil.requestByGet(url, null, 0);
	}
	
	/***
	 * 将游记转为json对象
	 * */
	public static TravelContent getTravel(String url, boolean isJsonString) {
		List<TravelContent> list = new ArrayList<TravelContent>();// 建立游记列表
		String str = "";
		JSONObject jsonobject = null;
		TravelContent travel = new TravelContent();
		// When isJsonString is true, the url parameter holds JSON text instead of an address. A
		// null there returns null, the only case in which this method returns null.
		if (isJsonString) {
			if (url == null) {
				return null;
			}
			try {
				// Invalid JSON leaves jsonobject null, so the block below is skipped and an empty
				// TravelContent is returned.
				jsonobject = new JSONObject(url);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else {
			try {
				str = HttpUtil.requestByGet(url, null, 0);
				if (str != null) // null: no answer, or an update notice HttpUtil has shown
					jsonobject = new JSONObject(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// 解析失败时跳过内容读取
		if (jsonobject != null) {
			try {
				// "content" is optional; when it is an object, the content flag and its version
				// are set.
				if (jsonobject.optJSONObject("content") != null) {
					travel.setContent(true);
					JSONObject jo = jsonobject.getJSONObject("content");
					travel.setVersion(jo.getString("version"));
				}
				
				// error_text must be present with "error", or parsing stops here.
				if (jsonobject.has("error")) {
					Log.i("xiao", "error");
					travel.setError(true);
					travel.setError_text(jsonobject.getString("error_text"));
					travel.setErrorstring(jsonobject.getString("error"));
				}
				// 是否有error
				
				JSONObject review = jsonobject.getJSONObject("review");
				travel.setUserid(review.getString("user_id"));
				travel.setUsername(review.getString("user_name"));
				travel.setUsersign(review.getString("user_sign"));
				travel.setUser_sex_id(review.getString("user_sex_id"));
				travel.setUser_style_mobi_small(review.getString("user_style_mobi_small"));
				travel.setUser_style_mobi_big(review.getString("user_style_mobi_big"));
				travel.setReview_title(review.getString("review_title"));
				travel.setAddtime(review.getString("addtime"));
				travel.setAvatar_id(review.getString("avatar_id"));
				travel.setReview_image(review.getString("review_image"));

				
				// Chapter keys are sorted numerically, as with comment replies. Each one becomes a
				// ChapterList entry, while travel's single chapterid and chaptername end on the
				// highest id.
				JSONObject chapter_list = jsonobject.getJSONObject("chapter_list");
				JSONArray array = chapter_list.names();
				int[] ids = new int[array.length()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = array.getInt(i);
				}
				Arrays.sort(ids);// 给键值排序
				List<ChapterList> chapterlist = new ArrayList<ChapterList>();
				for (int i = 0; i < array.length(); i++) {
					Log.i("xiao", ids[i] + "");
					ChapterList chapter = new ChapterList();
					chapter.setChapter_id(ids[i]+"");
					chapter.setChapter_name(chapter_list.getString(ids[i] + ""));
					travel.setChapterid(ids[i]+"");
					travel.setChaptername(chapter_list.getString(ids[i] + ""));
					chapterlist.add(chapter);
				}
				
				// note
				if (!jsonobject.isNull("notes")) {
					JSONObject notes = jsonobject.getJSONObject("notes");
					JSONArray notesarray = notes.names();
					int[] arr = new int[notesarray.length()];
					for (int i = 0; i < notesarray.length(); i++) {
						arr[i] = notesarray.getInt(i);
					}
					List<com.brilazo.beans.Note> notelist = new ArrayList<com.brilazo.beans.Note>();
					for (int i = 0; i < notesarray.length(); i++) {
						com.brilazo.beans.Note note = new com.brilazo.beans.Note();
						JSONObject obj = notes.getJSONObject(arr[i] + "");
						note.setNoteId(obj.getString("note_id"));
						note.setAddTime(obj.getString("addtime"));
						note.setNoteText(obj.getString("note_text"));
						note.setNoteAttachId(obj.getString("note_attach_id"));
						note.setAttachment(obj.getString("attachment"));
						JSONObject client = obj.getJSONObject("client");
						note.setClient_text(client.getString("text"));
						notelist.add(note);
					}
					travel.setNote(notelist);
				}

				
				// The chapter list is attached only after notes parse, so a failure in notes
				// leaves it unset. The four paging strings below are required, and a missing one
				// throws after the list is already set.
				travel.setChapterlist(chapterlist);// 章节列表
				travel.setChapter_page(jsonobject.getString("chapter_page"));
				travel.setChapter_count(jsonobject.getString("chapter_count"));
				travel.setChapter_page_num(jsonobject.getString("chapter_page_num"));
				travel.setChapter_page_count(jsonobject.getString("chapter_page_count"));
				
				list.add(travel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.i("xiao","-------------------------------------------" + travel.getAddtime());
		Log.i("xiao","-------------------------------------------"+ travel.getComment_num());
		return travel;
	}
	/***
	 * 描述：判断网络是否有效.<br>
	 **/
	public static boolean isNetworkConnected(Context context) {
		// A non-null active NetworkInfo is enough to return true, because its connected state is
		// not consulted; a null context returns false.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return true;
			}
		}
		return false;
	}
}
