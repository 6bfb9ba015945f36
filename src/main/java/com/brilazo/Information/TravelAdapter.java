/*
 * Binds review maps to list rows, inflating a new row on every call. Each row gets a cover image
 * URL, the author name or a default name, the title, the formatted time, and a "所属活动" line that
 * shows only when the map carries a travel entry.
 */
package com.brilazo.Information;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.collection.Image;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.mobi.activity.CallbackImpl;

import java.util.List;
import java.util.Map;

public class TravelAdapter extends BaseAdapter {
	LayoutInflater inflater;
	List<Map<String,Object>> list = null;
	Image image;
	public TravelAdapter(Context context,List<Map<String,Object>> reviewRange){
		list = reviewRange;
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
	public long getItemId(int id) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated each time. The tag set here is never
		// read back by this adapter.
		View view = inflater.inflate(R.layout.travel_item2, null);
		ViewHolder holder = new ViewHolder(view);
		view.setTag(holder);
		Map<String,Object> map = list.get(position);
		String urlString;
		// A review_image_id of "0" means no image, so a fixed default path under Infor.PIC_URL is
		// used. Any other id is sized to c610x220 through Image.getRightImage.
		if(!map.get("review_image_id").equals("0")){
			urlString = image.getRightImage(""+map.get("review_image_id"),"c610x220");
			new CallbackImpl(holder.userPicture, false);
		}else {
			urlString = Infor.PIC_URL+"/default/review/610x290.jpg";
			new CallbackImpl(holder.userPicture, false);
		}
		AppContext.mImageWorker.defaultImage(R.drawable.female_50).loadImage(urlString, holder.userPicture,ImageView.ScaleType.FIT_XY);
		// An empty user arrives as the string "[]". Anything else is cast to a Map to read
		// user_name.
		if(!map.get("user").equals("[]")){
			holder.user.setText(""+((Map<String,Object>)map.get("user")).get("user_name"));
		}else{
			holder.user.setText("默认名称");
		}
		holder.title.setText((String)map.get("review_title"));
		// getTravelStrTime formats addtime, and a trailing space is appended.
		holder.time.setText(DateFormat.getTravelStrTime((String)map.get("addtime"))+" ");
		// Only the presence of the "travel" key is tested. If it is present, its value must be a
		// Map carrying travel_title.
		if(!map.containsKey("travel")){
			holder.belong.setVisibility(View.GONE);
		}else {
			holder.belong.setVisibility(View.VISIBLE);
			holder.belong.setText("所属活动 :《"+((Map<String,Object>)map.get("travel")).get("travel_title")+"》");
		}
		
		return view;
	}
	/**
	 * Unlike the other holders this one is public and belong is public, so code outside the
	 * adapter can reach it.
	 */
	public class ViewHolder{
		ImageView userPicture;
		TextView user;
		TextView title;
		TextView time;
		public TextView belong;
		public ViewHolder(View view ){
			userPicture = (ImageView)view.findViewById(R.id.travel_item_user_img);
			user = (TextView)view.findViewById(R.id.travel_item_user);
			title = (TextView)view.findViewById(R.id.travel_item_title);
			time = (TextView)view.findViewById(R.id.travel_item_time);
			belong = (TextView)view.findViewById(R.id.travel_item_belong);
		}
	}

}
