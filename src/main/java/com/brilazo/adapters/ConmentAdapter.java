/*
 * Binds a list of Commentuser records to rows of a comment list. It inflates the commentview
 * layout once per recycled row and caches the row's child views in a ViewHolder stored as the
 * row's tag. Each bind fills in the user name, comment text, formatted time, source label and
 * avatar. Touching any avatar raises the shared static isChecked flag.
 */
package com.brilazo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.Information.DateFormat;
import com.brilazo.beans.Commentuser;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.List;

public class ConmentAdapter extends BaseAdapter {
	private Context context;
	List<Commentuser> comList;
	LayoutInflater inflater;
	/**
	 * Static, so every instance shares it. Any avatar touch sets it to true, and nothing in this
	 * class sets it back to false.
	 */
	public static boolean isChecked = false;
	
	/**
	 * 构造函数
	 * @param context 上下文
	 * @param comList 评论内容 
	 */
	public ConmentAdapter(Context context, List<Commentuser> comList) {
		this.context = context;
		this.comList = comList;
		this.inflater=LayoutInflater.from(context);
	}
	
	
	/**
	 * 返回子项数量
	 */
	@Override
	public int getCount() {
		return comList.size();
	}

	/**
	 * 获取子项内容项
	 */
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Commentuser at that position, so callers must index
		// comList themselves.
		return position;
	}

	/**
	 * 获取子项ID
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 获取子项显示视图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// convertView为null的时候初始化convertView。
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.commentview, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.user.setText(comList.get(position).getUserName().toString());
		viewHolder.message.setText(comList.get(position).getText().toString());
		viewHolder.time.setText(DateFormat.getStrTime(comList.get(position).getTime()));
		// Comments flagged by isClientis get a fixed web-client label; all others show the text of
		// getFrom after a "from" prefix.
		if(comList.get(position).isClientis()){
			viewHolder.from.setText("来自网页版");
		}else{
		    viewHolder.from.setText("来自 "+comList.get(position).getFrom().toString());
		}
		String imageAddress = comList.get(position).getUserPic();
		 // Sex "1" uses the male drawable as the placeholder, and any other value uses male_50.
		 // The same FIT_XY scale type is passed for both scale arguments.
		 if(comList.get(position).getSex().equals("1")){
			 AppContext.mImageWorker.defaultImage(R.drawable.male).loadImage(
				     imageAddress, viewHolder.userPicture,ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY);
			}else{
				AppContext.mImageWorker.defaultImage(R.drawable.male_50).loadImage(
	                      imageAddress, viewHolder.userPicture,ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY);
			}
		return convertView;
	}

	private class ViewHolder {
		ImageView userPicture;
		TextView user, time, message, from;
		public ViewHolder(View view) {
			userPicture = (ImageView) view.findViewById(R.id.commentUserPicture);
			user = (TextView) view.findViewById(R.id.commentUser);
			time = (TextView) view.findViewById(R.id.commentTime);
			message = (TextView) view.findViewById(R.id.commentMsg);
			from = (TextView) view.findViewById(R.id.from);
			userPicture.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					isChecked = true;
					// Returning false leaves the touch unconsumed, so the row's own click and
					// scroll handling still receive it.
					return false;
				}
			});
		}
	}
	       
}
