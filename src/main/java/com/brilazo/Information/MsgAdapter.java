/*
 * Shows private messages and notifications in rows from R.layout.mylayout. An entry with a
 * "dialog_user" key is a private message: it shows the other user, message text, time and a
 * direction arrow, and tapping the avatar opens OtherUserActivity for that user. Other entries are
 * notifications from "user" about a comment on a review or a note. Rows are inflated fresh on each
 * call, and nested values are turned into text with "" + so a missing one shows as "null" instead
 * of throwing.
 */
package com.brilazo.Information;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.collection.Image;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.mobi.activity.AsyncImageLoader;
import com.brilazo.mobi.activity.CallbackImpl;
import com.brilazo.mobi.activity.OtherUserActivity;

import java.util.List;
import java.util.Map;

/** 私信通知Adapter **/
public class MsgAdapter extends BaseAdapter {
	Image image;
	List<Map<String, Object>> list;
	LayoutInflater inflater;
	Context context;
	public MsgAdapter(Context context, List<Map<String, Object>> list) {
		this.list = list;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		image = new Image(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> map = list.get(position);
		View view = inflater.inflate(R.layout.mylayout, null);
		ViewHolder viewHolder = new ViewHolder(view);
		// Only private messages show the direction arrow; in notifications it keeps the layout's
		// default visibility.
		if (map.containsKey("dialog_user")) {
			viewHolder.directionPicture.setVisibility(View.VISIBLE);
			AsyncImageLoader.user_sex_id = "" + ((Map<String, Object>) map.get("dialog_user")).get("user_sex_id");
			String url = image.getRightImage(""
					+ ((Map<String, Object>) map.get("dialog_user")).get("avatar_id"), "c85x85");
			String sex_id = "" + ((Map<String, Object>) map.get("dialog_user")).get("user_sex_id");
			CallbackImpl call = new CallbackImpl(viewHolder.userPicture, false);
			// Sex id "2" selects the female default avatar and anything else, including "null",
			// the male one.
			AppContext.mImageWorker.defaultImage(
					sex_id.equals("2")?R.drawable.female_50:R.drawable.male_50)
					.loadImage(url, viewHolder.userPicture, ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY);
			viewHolder.fromUser.setText(""
					+ ((Map<String, Object>) map.get("dialog_user")).get("user_name"));
			viewHolder.messageText.setText("" + map.get("message_text"));
			viewHolder.timeTextView.setText(DateFormat.getStrTime("" + map.get("addtime")));
			// Status "1" shows the outgoing arrow and "2" the incoming one; any other status
			// leaves the layout's default image.
			if (map.get("status").equals("1")) {
				viewHolder.directionPicture.setImageResource(R.drawable.out);
			} else if (map.get("status").equals("2")) {
				viewHolder.directionPicture.setImageResource(R.drawable.in);
			}
			// The listener captures the final map, so a later tap opens the user from this row's
			// data; the id is converted from its text form with StringUtils.toInt.
			viewHolder.userPicture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, OtherUserActivity.class);
					intent.putExtra("userId",
							StringUtils.toInt(""
									+ ((Map<String, Object>) map.get("dialog_user")).get("user_id"),-1));
					intent.putExtra("userName", ""
							+ ((Map<String, Object>) map.get("dialog_user")).get("user_name"));
					// The followme extra is set to true on every intent built here.
					intent.putExtra("followme", true);
					context.startActivity(intent);

				}
			});
		} else {
			AsyncImageLoader.user_sex_id = "" + ((Map<String, Object>) map.get("user")).get("user_sex_id");
			String sex_id = "" + ((Map<String, Object>) map.get("user")).get("user_sex_id");
			String url = image.getRightImage(
					"" + ((Map<String, Object>) map.get("user")).get("avatar_id"), "c85x85");
			CallbackImpl call = new CallbackImpl(viewHolder.userPicture, true);
			AppContext.mImageWorker.defaultImage(
					sex_id.equals("2")?R.drawable.female_50:R.drawable.male_50)
					.loadImage(url, viewHolder.userPicture, ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY);
			viewHolder.fromUser.setText(""
					+ ((Map<String, Object>) map.get("user")).get("user_name"));
			// A review key takes priority over a note key; a note that is not a map leaves the
			// message text at the layout default.
			if (map.containsKey("review")) {
				viewHolder.messageText.setText("评论了我的游记" + " ："
						+ "《" + ((Map<String, Object>) map.get("review")).get("review_title") + "》");
			} else if (map.containsKey("note")) {
				if (map.get("note") instanceof Map) {
					viewHolder.messageText.setText("评论了我的动态" + " ："
							+ "《" + ((Map<String, Object>) map.get("note")).get("note_text")
							+ "》");
				}
			}
			viewHolder.timeTextView.setText(DateFormat.getStrTime("" + map.get("addtime")));
		}

		return view;
	}

	/**
	 * Built once per inflated row, since getView never reuses convertView.
	 */
	private class ViewHolder {
		ImageView userPicture;
		//发送方向指针
		ImageView directionPicture;
		//发送者名称
		TextView fromUser;
		//私信时间
		TextView timeTextView;
		//私信通知中的文本信息
		TextView messageText;

		public ViewHolder(View convertView) {
			userPicture = (ImageView) convertView.findViewById(R.id.msgImage);
			directionPicture = (ImageView) convertView.findViewById(R.id.directionImage);
			fromUser = (TextView) convertView.findViewById(R.id.fromUser);
			timeTextView = (TextView) convertView.findViewById(R.id.msgTime);
			messageText = (TextView) convertView.findViewById(R.id.MessageText);
		}
	}

}
