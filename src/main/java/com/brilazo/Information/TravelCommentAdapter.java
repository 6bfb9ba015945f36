/*
 * Binds top-level comment maps to list rows, with each comment's replies under "comments" laid out
 * inside its row. getView inflates a new row, fills in the author, client, time and text, then
 * sorts the reply keys in descending numeric order and inflates one sub-view per reply into
 * holder.layout. The scratch list listComment is cleared at the start of each call and is only
 * meaningful during that call. Two static flags, isChecked and isSecondComment, are written by
 * touch listeners on each row's holder and can be read through the class.
 */
package com.brilazo.Information;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilazo.collection.Image;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.mobi.activity.AsyncImageLoader;
import com.brilazo.mobi.activity.CallbackImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TravelCommentAdapter extends BaseAdapter {
	LayoutInflater inflater;
	List<Map<String,Object>> list;
	Context mContext;
	Image image;
	public static boolean isSecondComment = false;//表示是否点击过  二级评论
	public static boolean isChecked = false;	//表示点击了用户头像
	/**
	 * Scratch buffer of reply keys, parsed to integers, shared by all getView calls.
	 */
	List<Integer> listComment = new ArrayList<Integer>();
	public TravelCommentAdapter(Context context,List<Map<String,Object>> list){
		mContext = context;
		this.list = list;
		image = new Image(context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		ViewHolder holder;
		try{
			// Clearing first stops keys from the previously bound row from mixing into this one.
			listComment.clear();
			if(convertView != null){
				convertView = null;
			}
			convertView  = inflater.inflate(R.layout.layout_comment_item,null);
			 holder = new ViewHolder(convertView);
		}catch(Exception e){return convertView;}
		 try{
		    Map<String,Object> map = list.get(position);
		    // A user given as "[]" gets the default name. toString throws when the user or its
		    // user_sex_id is missing. The catch then skips all text below.
			if(!map.get("user").equals("[]")){
		    AsyncImageLoader.user_sex_id = ((Map<String, Object>)map.get("user")).get("user_sex_id").toString();//获取评论人的性别id
			String urlString = image.getRightImage(""+((Map<String,Object>)map.get("user")).get("avatar_id"),"c65x65");
			new CallbackImpl(holder.userPicture, false);
			AppContext.mImageWorker.defaultImage(R.drawable.female_50).loadImage(urlString, holder.userPicture, ImageView.ScaleType.FIT_XY);
				holder.user.setText(Infor.getUserTextView((String)((Map<String,Object>)map.get("user")).get("user_name"), null, ""));
			}else{
				holder.user.setText("默认名称");
			}
			holder.from.setText("来自"+((Map<String,Object>)map.get("client")).get("text"));
			holder.time.setText(DateFormat.getStrTime((String)map.get("addtime")));
			holder.sendMsg.setText((String)map.get("comment_text"));
			  // No replies arrive as the string "[]". Otherwise "comments" is a Map keyed by
			  // numeric strings. A non-numeric key makes parseInt throw, and the catch then skips
			  // all remaining replies.
			  if(!map.get("comments").equals("[]") ){
					
					for(Map.Entry<String, Object> m:((Map<String,Object>)map.get("comments")).entrySet()){
					
						listComment.add(Integer.parseInt(m.getKey()));
					}
					// A bubble sort swaps adjacent keys whenever the left one is smaller. Keys 3,
					// 10, 7 become 10, 3, 7 and then 10, 7, 3.
					for(int i=1;i<listComment.size();i++)//二级评论按编号从大到小排序
							for(int j=0; j<(listComment.size()-i); j++)     
								if(listComment.get(j)<listComment.get(j+1))
								{   int temp=listComment.get(j+1);
									listComment.set((j+1), listComment.get(j));
									listComment.set(j,temp);
								}
					
					for(int i=0;i<listComment.size();i++){
						// The key is looked up again as String.valueOf of the parsed int. A key
						// written as "07" parses to 7 but looks up "7", finds nothing, and throws
						// on the next map access.
						final Map<String,Object> map1 = (Map<String,Object>)((Map<String,Object>)map.get("comments")).get(""+String.valueOf(listComment.get(i)));
						final View view = inflater.inflate(R.layout.secondtravelcomment, null);
						TextView user = (TextView)view.findViewById(R.id.secondtravelUserTextView);
						TextView sendMsg = (TextView)view.findViewById(R.id.secondtravelCommentText);
						TextView time = (TextView)view.findViewById(R.id.travelTime);
						final TextView from = (TextView)view.findViewById(R.id.travelFrom);
						ImageView lines = (ImageView) view.findViewById(R.id.line);
						// The divider line under a reply is hidden for the last reply only.
						if(i==listComment.size()-1){
							lines.setVisibility(View.GONE);
						}
						final Map<String,Object> userMap = (Map<String,Object>)map1.get("user");
						user.setText(Infor.getUserTextView(""+userMap.get("user_name")+"", null, ""));
						time.setText(DateFormat.getStrTime(""+map1.get("addtime")));
						from.setText("来自  "+((Map<String,Object>)map1.get("client")).get("text"));
						sendMsg.setText(""+map1.get("comment_text"));
						// Each reply goes in at index i, so the sorted replies come first in
						// layout, ahead of any children the layout already holds.
						holder.layout.addView(view,i);
					}		
				}else{
					// With no replies the container is hidden. Rows are always freshly inflated,
					// so nothing needs to make it visible again elsewhere.
					holder.layout.setVisibility(View.GONE);
				}
		}catch(Exception e){			
		}
		 
		  return convertView;
		}
	private class ViewHolder{
		ImageView userPicture; //用户图片
		TextView user;//用户名称
		TextView time;//日期
		TextView from;//来自:web client
		TextView sendMsg;//	通知内容
		LinearLayout layout;
		LinearLayout commentlayout;
		public ViewHolder(View v){
			userPicture = (ImageView)v.findViewById(R.id.travelUserPicture);
			commentlayout = (LinearLayout)v.findViewById(R.id.travelSendSencondComment);
			user = (TextView)v.findViewById(R.id.travelUserTextView);
			time = (TextView)v.findViewById(R.id.travelTime);
			from =(TextView)v.findViewById(R.id.travelFrom);
			sendMsg = (TextView)v.findViewById(R.id.travelCommentText);
			layout = (LinearLayout)v.findViewById(R.id.travelLayout);
			userPicture.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The static flag is set to true and is never cleared here. Returning false
					// lets the touch continue to other handlers.
					isChecked = true;
					return false;
				}
			});
			 commentlayout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Each touch event this listener receives flips the static flag, so it
					// alternates between true and false across events.
					if(isSecondComment)
						isSecondComment = false;
					else
						isSecondComment = true;
					return false;
				}
			});
		}
		 
	}

}
