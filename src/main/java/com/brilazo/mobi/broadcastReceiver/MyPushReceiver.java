/*
 * Handles two JPush broadcasts. A received custom message is parsed into three counts. If any
 * count is non-zero, the counts are broadcast to the screens under ACTION_UPDATE_UI and shown in a
 * notification whose intent opens MainActivity on the message tab with the same counts. An opened
 * notification starts MainActivity on that tab directly.
 */
package com.brilazo.mobi.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.activity.MainActivity;

import org.json.JSONObject;

/**
 * 推送接收: AppContext registers it for the JPush actions. A custom message carries the unread
 * counts {"comment":n,"notice":n,"message":n}; they go to the screens through the "updateui"
 * broadcast and to the user as a notification that opens the message tab.
 */
public class MyPushReceiver extends BroadcastReceiver {
	/**
	 * The message notification; the message screen removes it when the messages are read.
	 */
	private static final int MESSAGE_NOTIFICATION_ID = 100;
	private static final int MESSAGE_TAB = 3;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			int commentCount = 0, noticCount = 0, messageCount = 0;
			try {
				JSONObject json = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
				// A missing key or an unreadable message stops parsing at that point: counts read
				// before it are kept and the rest stay 0. If all three are 0, nothing is sent.
				commentCount = json.getInt("comment");
				noticCount = json.getInt("notice");
				messageCount = json.getInt("message");
			} catch (Exception e) {
			}
			// 没有新消息
			if (commentCount == 0 && noticCount == 0 && messageCount == 0) {
				return;
			}
			// 通知主界面和消息界面更新消息数
			Intent updateIntent = new Intent(MainActivity.ACTION_UPDATE_UI);
			putCounts(updateIntent, commentCount, noticCount, messageCount);
			context.sendBroadcast(updateIntent);

			// Example: {"comment":0,"notice":2,"message":1} gives "系统消息(2) 用户私信(1)" once the
			// trailing space is trimmed.
			StringBuilder content = new StringBuilder();
			if (noticCount != 0) {
				content.append("系统消息(").append(noticCount).append(") ");
			}
			if (messageCount != 0) {
				content.append("用户私信(").append(messageCount).append(") ");
			}
			if (commentCount != 0) {
				content.append("评论我的(").append(commentCount).append(") ");
			}
			Intent mainIntent = new Intent(context, MainActivity.class);
			mainIntent.putExtra(MainActivity.ACTIVITY_SELECTED_ID, MESSAGE_TAB);
			putCounts(mainIntent, commentCount, noticCount, messageCount);
			AppContext.sendNotificationMessage(context, MESSAGE_NOTIFICATION_ID, "您有新的消息",
					"漫游", content.toString().trim(), mainIntent, true);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// 打开通知，进入消息界面
			Intent mainIntent = new Intent(context, MainActivity.class);
			mainIntent.putExtra(MainActivity.ACTIVITY_SELECTED_ID, MESSAGE_TAB);
			// A receiver's context is not an activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mainIntent);
		}
	}

	private void putCounts(Intent intent, int commentCount, int noticCount, int messageCount) {
		// The broadcast and the notification intent both use this method, so both carry the counts
		// under the same keys.
		intent.putExtra("comment_count", commentCount);
		intent.putExtra("message_count", messageCount);
		intent.putExtra("notic_count", noticCount);
	}
}
