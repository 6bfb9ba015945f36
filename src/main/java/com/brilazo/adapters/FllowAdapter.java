/*
 * Binds User records to follow-list rows showing an avatar, a name and a follow toggle button.
 * Each inflated row gets one ViewHolder, tagged onto the view by its own constructor, and two
 * click listeners that report the holder's position to the optional OnFollowButtonClick and
 * OnUserPicClick callbacks. getView refreshes that position on every bind, so recycled rows report
 * the user they now show. The callbacks carry only a position, so receivers look the user up in
 * users.
 */
package com.brilazo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.beans.User;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.List;

public class FllowAdapter extends BaseAdapter{
	/**
	 * @return the onFollowButtonClick
	 */
	public OnFollowButtonClick getOnFollowButtonClick() {
		return onFollowButtonClick;
	}
	/**
	 * @param onFollowButtonClick the onFollowButtonClick to set
	 */
	public void setOnFollowButtonClick(OnFollowButtonClick onFollowButtonClick) {
		this.onFollowButtonClick = onFollowButtonClick;
	}
	/**
	 * @return the layoutInflater
	 */
	public LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}
	/**
	 * @param layoutInflater the layoutInflater to set
	 */
	public void setLayoutInflater(LayoutInflater layoutInflater) {
		this.layoutInflater = layoutInflater;
	}
	/**
	 * Its context is also used for resource lookup when colouring the button, so replacing it
	 * through the setter changes both inflation and colours.
	 */
	private LayoutInflater layoutInflater;
	public List<User> users;
	private OnFollowButtonClick onFollowButtonClick;
	private OnUserPicClick onUserPicClick;
	
	public FllowAdapter(Context context, List<User> users)
	{
		this.layoutInflater=LayoutInflater.from(context);
		this.users = users;
	}
	
	@Override
	public int getCount() {
		return this.users.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the position, so getItem gives no User; callers index users directly.
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		User user = this.users.get(position);
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.followlist_item, null);
			viewHolder = new ViewHolder(convertView);
			final ViewHolder holder = viewHolder;
			View.OnClickListener onFollowClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Checked at click time, so callbacks may be set or replaced after rows are
					// built; if none is set, the tap does nothing.
					if(onFollowButtonClick!=null){
						onFollowButtonClick.onClick(holder.position);
					}
				}
			};
			viewHolder.fllowBtn.setOnClickListener(onFollowClickListener);
			View.OnClickListener onUserPicClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(onUserPicClick!=null){
						onUserPicClick.onClick(holder.position);
					}
				}
			};
			viewHolder.userPic.setOnClickListener(onUserPicClickListener);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		viewHolder.position = position;
		// A sex id of 1 shows male_50 as the placeholder and any other id shows female_50, while
		// the image at a fixed base URL plus getAvatarS loads.
		AppContext.mImageWorker.defaultImage(user.getUserSexId() == 1 ? R.drawable.male_50 : R.drawable.female_50).loadImage(
		               "http://avatars.example/" + user.getAvatarS(), viewHolder.userPic,ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY,0,48);
		viewHolder.userName.setText(user.getUsername());
		// Users already followed show "取消" in white and all others show "关注" in blue. Both text
		// and colour are set on every bind because a recycled button keeps the last row's values.
		if(user.isFollow()){
			viewHolder.fllowBtn.setText("取消");
			viewHolder.fllowBtn.setTextColor(layoutInflater.getContext().getResources(
					).getColor(R.color.white));
		}else{
			viewHolder.fllowBtn.setText("关注");
			viewHolder.fllowBtn.setTextColor(layoutInflater.getContext().getResources(
					).getColor(R.color.blue));
		}
		return convertView;
	}
	
	public static class ViewHolder {
		public int position;
	    public ImageView userPic;
		public TextView userName;
		public Button fllowBtn;
		
		public ViewHolder(View convertView){
			super();
			userPic = (ImageView)convertView.findViewById(R.id.followuserphoto);
			userName = (TextView)convertView.findViewById(R.id.followname);
			fllowBtn = (Button)convertView.findViewById(R.id.followbtn);
			convertView.setTag(this);
		}
	 }
	/**
	 * @return the onUserPicClick
	 */
	public OnUserPicClick getOnUserPicClick() {
		return onUserPicClick;
	}
	/**
	 * @param onUserPicClick the onUserPicClick to set
	 */
	public void setOnUserPicClick(OnUserPicClick onUserPicClick) {
		this.onUserPicClick = onUserPicClick;
	}
	
	public interface OnFollowButtonClick{
		void onClick(int position);
	}
	
	public interface OnUserPicClick{
		void onClick(int position);
	}
}
