/*
 * Binds comment entries to rows from R.layout.commentview, reusing convertView through a
 * ViewHolder kept as the view's tag. A "user" value equal to "[]" marks a comment without a user:
 * the avatar URL is empty and a fixed placeholder name is shown. The default avatar drawable
 * follows the sex id, "1" giving the male image and anything else the female one. A touch on an
 * avatar sets the static isChecked flag.
 */
package com.brilazo.Information;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.collection.Image;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.mobi.activity.AsyncImageLoader;
import com.brilazo.mobi.activity.CallbackImpl;

import java.util.List;
import java.util.Map;

public class MoveCommentAdapter extends BaseAdapter{
	Context mContext;
	List<Map<String, Object>> list;
	public static boolean isChecked=false;
	Image image;
	LayoutInflater inflater;
	public MoveCommentAdapter(Context context, List<Map<String, Object>> list) {
        mContext = context;
        image=new Image(context);
        this.list = list;
        inflater=(LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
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
		ViewHolder viewHolder = null;
		// A view is inflated only when there is none to reuse; every view is set again below, so a
		// reused row keeps no stale text.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.commentview,
					null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);
		
		// An empty user ("[]") has no avatar, so only the placeholder below shows.
		AsyncImageLoader.user_sex_id=map.get("user").equals("[]") ? "" : ((Map<String, String>)map.get("user")).get("user_sex_id").toString();
		String url = map.get("user").equals("[]") ? "" : image.getRightImage(((Map<String, String>)map.get("user")).get("avatar_id").toString(), "c60x60");
		CallbackImpl call = new CallbackImpl(viewHolder.userPicture, false);
		// An empty user leaves user_sex_id as "", which takes the female default image.
		if(AsyncImageLoader.user_sex_id.equals("1")){
			AppContext.mImageWorker.defaultImage(R.drawable.male_50).loadImage(url, viewHolder.userPicture, ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY);
		}else{
			AppContext.mImageWorker.defaultImage(R.drawable.female_50).loadImage(url, viewHolder.userPicture, ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY);
		}
		if(!map.get("user").equals("[]")){
			viewHolder.user.setText(((Map<String, String>)map.get("user")).get("user_name"));
		}else{
			viewHolder.user.setText("默认名称");
		}
		viewHolder.time.setText(DateFormat.getStrTime((String)map.get("addtime")));
		viewHolder.sendMsg.setText((String)map.get("comment_text"));
		// A comment written on the web site has no client (null).
		viewHolder.from.setText(map.get("client") instanceof Map ? "来自 " +((Map<String, Object>)map.get("client")).get("text") : "来自网页版");
		return convertView;
	}
	
	private class ViewHolder {
		ImageView userPicture;
		TextView user;
		TextView time;
		TextView sendMsg;
		TextView from;
		public ViewHolder(View convertView){
			userPicture=(ImageView)convertView.findViewById(R.id.commentUserPicture);
			user=(TextView)convertView.findViewById(R.id.commentUser);
			time=(TextView)convertView.findViewById(R.id.commentTime);
			sendMsg=(TextView)convertView.findViewById(R.id.commentMsg);
			from=(TextView)convertView.findViewById(R.id.from);
			userPicture.setOnTouchListener(new View.OnTouchListener() {
				
				// Returning false leaves the touch unconsumed, so list handling still sees it
				// after the flag is set.
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					MoveCommentAdapter.isChecked=true;
					return false;
				}
			});
		}
	}

}
