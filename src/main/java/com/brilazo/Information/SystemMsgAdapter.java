/*
 * Binds system notices to list rows and reuses recycled rows through a ViewHolder kept in the
 * view's tag. Each row's text is built by Infor.getUserTextView from the "who" user's name and the
 * "which" activity's title, worded by notice_model_id, and its time comes from addtime.
 */
package com.brilazo.Information;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilazo.mobi.R;

import java.util.List;
import java.util.Map;

public class SystemMsgAdapter extends BaseAdapter {
	LayoutInflater inflater;
	List<Map<String, Object>> list;

	public SystemMsgAdapter(Context context, List<Map<String, Object>> list) {
		this.list = list;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int arg0) {

		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder is tagged on first inflate and read back on reuse, so both TextViews are
		// rewritten on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.systemlayout, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SpannableStringBuilder content = null;
		// notice_model_id "1" is worded as the user signing up for your activity. Any other value
		// is worded as an invitation. The first argument is "系统通知:" plus who's user_name, the
		// second is null, and the third wraps which's title in the action phrase. A missing
		// notice_model_id throws.
		if (list.get(position).get("notice_model_id").equals("1")) {
			content = Infor.getUserTextView("系统通知:" + (String) ((Map<String, Object>) list.get(position).get("who")).get("user_name"), null, " 报名参加您发起的活动 " + ((Map<String, Object>) list.get(position).get("which")).get("title") + " ");

		} else {
			content = Infor.getUserTextView("系统通知:" + (String) ((Map<String, Object>) list.get(position).get("who")).get("user_name"), null, " 邀请您参加活动 " + ((Map<String, Object>) list.get(position).get("which")).get("title") + " ");
		}
		holder.messageText.setText(content);
		holder.time.setText(DateFormat.getStrTime((String) list.get(position).get("addtime")));
		return convertView;
	}

	private class ViewHolder {
		TextView time;
		TextView messageText;

		public ViewHolder(View view) {
			time = (TextView) view.findViewById(R.id.systemTime);
			messageText = (TextView) view.findViewById(R.id.systemText);
		}

	}
}
