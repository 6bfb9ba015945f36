/*
 * Binds scan-history maps to list rows and reuses recycled rows through a ViewHolder kept in the
 * view's tag. Each row shows the busy_user's avatar and name, the confirm time, the discount text
 * passed through Infor.getRegularInfo, and a remark line that can be hidden.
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

import java.util.List;
import java.util.Map;

public class ScanAdapter extends BaseAdapter{
	Context mContext;
	Image image;
	LayoutInflater inflater;
	List<Map<String,Object>> list;
	public ScanAdapter(Context context,List<Map<String,Object>> list){
		this.mContext = context;
		image = new Image(context);
		this.list = list;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	public View getView(int position,View convertView, ViewGroup parent) {
		ViewHolder holder ;
		// A ViewHolder is created and tagged only when a row is first inflated; later calls read
		// it back. A reused row keeps its old state, so every field below must be set on each
		// call, which is why both branches of the remarks check set content's visibility.
		if(convertView == null){
		    convertView = inflater.inflate(R.layout.scanhistoryitem, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Map<String,Object> map = list.get(position);
		// busy_user must be a Map with an avatar_id. Calling toString on a missing id throws a
		// NullPointerException.
		String urlString = image.getRightImage(((Map<String,Object>)map.get("busy_user")).get("avatar_id").toString(),"c85x85");
		AppContext.mImageWorker.defaultImage(null).loadImage(urlString, holder.userPicture, ImageView.ScaleType.FIT_XY,ImageView.ScaleType.FIT_XY);
		holder.time.setText(DateFormat.getStrTime((String)map.get("confirm_time")));
		holder.title.setText(Infor.getRegularInfo((String)map.get("discount_text")).toString());
		holder.shop.setText("商家");
		holder.shopName.setText(""+((Map<String,Object>)map.get("busy_user")).get("busy_user_name"));
		// remarks is compared with the text "null", so an absent remark arrives as that string and
		// hides the line. The value "备注" shows the line empty. Any other value, such as "fragile",
		// shows "注:fragile". A missing remarks key throws here.
		if(!map.get("remarks").equals("null")){
			holder.content.setVisibility(View.VISIBLE);
			if(map.get("remarks").equals("备注")){
				holder.content.setText("");
			}else {
				holder.content.setText("注:"+map.get("remarks"));
			}
			
		}else{
			holder.content.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	private class ViewHolder{
		ImageView userPicture;
		TextView shop;
		TextView shopName;
		TextView time;
		TextView title;
		TextView content;
		public ViewHolder(View view){
			userPicture = (ImageView)view.findViewById(R.id.historyuserPicture);
			shop = (TextView)view.findViewById(R.id.historyshop);
			shopName = (TextView)view.findViewById(R.id.shopname);
			time = (TextView)view.findViewById(R.id.historytime);
			title = (TextView)view.findViewById(R.id.historyTitle);
			content = (TextView)view.findViewById(R.id.historyContent);
		}
	}

	
}
