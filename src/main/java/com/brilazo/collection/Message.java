/*
 * Builds parameter maps for message, dialog, comment and system-notice queries. Each map goes to
 * BaseAPI.getJSONMap with a relative endpoint path, the HTTP verb as text and the handler given at
 * construction, so every result goes to that one handler. The list queries share one paging rule:
 * prev_id is sent only when non-null, and cols falls back to "10".
 */
package com.brilazo.collection;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class Message {
	private BaseAPI baseAPI = null;
	private Handler handler = null;

	/**
	 * The handler is kept for every later call; the constructor sends no request.
	 */
	public Message(Context context, Handler dialog_handler) {
		baseAPI = new BaseAPI(context);
		handler = dialog_handler;

	}

	/*
	 * 获取接收的消息
	 * 
	 * user_id 用户ID, prev_id 最后一条信息的id, 可为null, cols 条数, 为null时取10,
	 * dialog_show是否需要显示进度条
	 */

	public void getReceivedMsg(String user_id, String prev_id, String cols,
			boolean dialog_show) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("user_id", user_id);
		// A null prev_id sends no prev_id key at all rather than an empty value. cols "5" sends 5,
		// and null sends 10.
		if (prev_id != null) {
			values.put("prev_id", prev_id);
		}
		if (cols == null) {
			values.put("cols", "10");
		} else {
			values.put("cols", cols);
		}
		baseAPI.getJSONMap("message/message_list", values, "get", handler,
				dialog_show);
	}

	/*
	 * 发送消息
	 * 
	 * from_user_name 发送者的用户名, to_user_name 接收者的用户名, message_text 需要发送的内容
	 */

	public void sendMsg(String from_user_name, String to_user_name,
			String message_text, boolean dialog_show) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("from_user_name", from_user_name);
		values.put("to_user_name", to_user_name);
		values.put("message_text", message_text);
		// The only call here that uses "post"; all three fields are put into the map even when
		// null.
		baseAPI.getJSONMap("message/send", values, "post", handler, dialog_show);
	}

	/*
	 * 获取系统消息
	 * 
	 * prev_id 最后一条信息的id, 可为null, cols 条数, 为null时取10, dialog_show是否需要显示进度条
	 */

	public void getSystemMsg(String prev_id, String cols, boolean dialog_show) {
		// System notices take no user_id, unlike the other queries.
		Map<String, String> values = new HashMap<String, String>();
		if (prev_id != null) {
			values.put("prev_id", prev_id);
		}
		if (cols == null) {
			values.put("cols", "10");
		} else {
			values.put("cols", cols);
		}
		baseAPI.getJSONMap("notice/get", values, "get", handler, dialog_show);
	}

	/*
	 * 获取消息对话 user_id 用户ID dialog_id 聊天的对象ID prev_id 最后一条信息的id, 可为null,
	 * cols 条数, 为null时取10, dialog_show是否需要显示进度条
	 */

	public void getMsgDialog(String user_id, String dialog_id, String prev_id,
			String cols, boolean dialog_show) {
		// Same paging as getReceivedMsg, plus dialog_id for the other side of the conversation.
		Map<String, String> values = new HashMap<String, String>();
		values.put("user_id", user_id);
		values.put("dialog_id", dialog_id);
		if (prev_id != null) {
			values.put("prev_id", prev_id);
		}
		if (cols == null) {
			values.put("cols", "10");
		} else {
			values.put("cols", cols);
		}
		baseAPI.getJSONMap("message/message_dialog", values, "get", handler,
				dialog_show);
	}

	/*
	 * 获取评论我的消息
	 * 
	 * prev_id 最后一条信息的id, 可为null, cols 条数, 为null时取10, dialog_show是否需要显示进度条
	 */

	public void getCommentOnmy(String user_id, String prev_id, String cols,
			boolean dialog_show) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("user_id", user_id);
		if (prev_id != null) {
			values.put("prev_id", prev_id);
		}
		if (cols == null) {
			values.put("cols", "10");
		} else {
			values.put("cols", cols);
		}
		baseAPI.getJSONMap("message/comment_on_my", values, "get", handler,
				dialog_show);
	}
}
