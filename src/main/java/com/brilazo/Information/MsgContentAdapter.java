/*
 * Binds a conversation's message maps to list rows in reverse order, so the last map in the list
 * appears at position 0. Each getView call inflates a fresh row. It picks one of two layouts by
 * the map's "status", fills in the text and the formatted time, and loads an avatar through the
 * shared AppContext.mImageWorker. Before each load it writes the sender's sex id into the static
 * AsyncImageLoader.user_sex_id. Each avatar gets a click listener that opens either the other
 * user's page or MainActivity.
 */
package com.brilazo.Information;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.brilazo.mobi.activity.MainActivity;
import com.brilazo.mobi.activity.OtherUserActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MsgContentAdapter extends BaseAdapter{

	LayoutInflater inflater;
	private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();//消息列表
	Context context;
	Image image;
	String timas;
	
	public MsgContentAdapter(Context context,List<Map<String,Object>> list){
		this.list = list;
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.image = new Image(context);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions are read from the end. With 5 maps, position 0 shows index 4 and position 1
		// shows index 3. The list must keep the size that getCount reported, or this index goes
		// out of range.
		final Map<String, Object> map = list.get(list.size()-1-position);
		// The recycled view is dropped, so every call inflates a new row and no text, image or
		// listener from an earlier message is left on it.
		if(convertView != null){
			convertView = null;
		}
		String urlString = null;
		
		// "status" is compared as a string. "1" is a message sent, shown with the own "user"
		// avatar; "2", a message received, or any other status is shown with the dialog_user's.
		if(!map.get("status").equals("1")){//2是别人发信给自己
			convertView = inflater.inflate(R.layout.layout_msg_item1, null);
			ViewHolder holder = new ViewHolder(convertView);
			holder.sendMsg.setText(""+map.get("message_text"));
			holder.time.setText(DateFormat.getStrTime(""+map.get("addtime")));
			// The static field is overwritten on each bind, so it holds the sex id of the row
			// bound most recently. "dialog_user" must be a Map, or the cast throws.
			AsyncImageLoader.user_sex_id =""+((Map<String, Object>)map.get("dialog_user")).get("user_sex_id");//获取发信人的性别id
			urlString = image.getRightImage(""+((Map<String, Object>)map.get("dialog_user")).get("avatar_id"), "c85x85");
			new CallbackImpl(holder.userPicture, false);
			AppContext.mImageWorker.defaultImage(R.drawable.female_50).loadImage(urlString, holder.userPicture, ImageView.ScaleType.FIT_XY);
			holder.userPicture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent();
					intent.setClass(context, OtherUserActivity.class);
					// user_id is converted with StringUtils.toInt, given -1 as its second
					// argument.
					intent.putExtra("userId", StringUtils.toInt(""+((Map<String, Object>)map.get("dialog_user")).get("user_id"), -1));
					intent.putExtra("userName", ""+((Map<String, Object>)map.get("dialog_user")).get("user_name"));
					intent.putExtra("followme", true);
					context.startActivity(intent);
				}
			});
		}else{//自己发信给别人
			convertView = inflater.inflate(R.layout.layout_msg_item2, null);
			ViewHolder holder = new ViewHolder(convertView);
			holder.sendMsg.setText(""+map.get("message_text"));
			holder.time.setText(DateFormat.getStrTime(""+map.get("addtime")));
			DateFormat.getStrTime(""+map.get("addtime"));
			holder.times.setText("                  ");
			// Sent messages take the sex id and avatar from the own "user" map instead of
			// dialog_user.
			AsyncImageLoader.user_sex_id =""+((Map<String, Object>)map.get("user")).get("user_sex_id");
			urlString = image.getRightImage(""+ ((Map<String,Object>)map.get("user")).get("avatar_id"), "c85x85");
			new CallbackImpl(holder.userPicture, false);
			AppContext.mImageWorker.defaultImage(R.drawable.female_50).loadImage(urlString, holder.userPicture, ImageView.ScaleType.FIT_XY);
			holder.userPicture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, MainActivity.class);
					// Tapping your own avatar opens MainActivity with selection id 4 rather than a
					// profile page.
					intent.putExtra("activity_selected_id", 4);
					context.startActivity(intent);
				}
			});
		}
		
		
		
		return convertView;
	}
	/**
	 * Finds the four views once per inflated row. It is never stored as a tag because rows are not
	 * reused here.
	 */
	private class ViewHolder{
		ImageView userPicture; //用户图片
		TextView sendMsg;//	通知内容
		TextView time;//日期
		TextView times;
		public ViewHolder(View v){
			userPicture = (ImageView)v.findViewById(R.id.msg_userImage);
			time = (TextView)v.findViewById(R.id.msg_time);
			times = (TextView)v.findViewById(R.id.msgs_time);
			sendMsg = (TextView)v.findViewById(R.id.msg_content);
			// Returning false leaves the touch unconsumed, so the click listener set in getView
			// still receives the tap.
			userPicture.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}
}
