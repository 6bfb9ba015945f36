/*
 * Binds feed entries, each a map with nested "user", "operation", "sign_item" and "client" data,
 * to rows inflated from R.layout.myview. getView ignores convertView and inflates a new row and
 * ViewHolder on every call, so no visibility or text carries over from a recycled row. Avatars and
 * attachment pictures load through AppContext.mImageWorker, and the name line comes from
 * Infor.getUserTextView. A touch on an avatar sets the static isChecked flag, which is shared by
 * all instances and never cleared in this class.
 */
package com.brilazo.Information;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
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

import java.util.List;
import java.util.Map;

public class MoveAdapter extends BaseAdapter {
	Context mContext;
	List<Map<String, Object>> list;
	Image image;
	/**
	 * Static, so set by a touch in any MoveAdapter row and left true until code outside this class
	 * resets it.
	 */
	public static boolean isChecked = false;
	LayoutInflater inflater;
	public MoveAdapter(Context context, List<Map<String, Object>> list) {
        mContext = context;
        this.list = list;
        image=new Image(context);
        inflater=(LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
    }

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating each time costs a layout pass per row, but means the GONE and VISIBLE settings
		// below always start from the layout's defaults.
		convertView = inflater.inflate(R.layout.myview, null);
		ViewHolder viewHolder = new ViewHolder(convertView);
		viewHolder.clientTextView.setText("");
		Map<String, Object> map = list.get(position);
		// user_sex_id is a static field on AsyncImageLoader, so the value from the most recently
		// bound row is the one it holds.
		AsyncImageLoader.user_sex_id=((Map<String, String>) map.get("user")).get("user_sex_id").toString();
		// The avatar is requested in the 65x65 crop variant built by Image.getRightImage.
		String url = image.getRightImage(((Map<String, String>) map.get("user"))
				.get("avatar_id").toString(), "c65x65");
		CallbackImpl call1 = new CallbackImpl(viewHolder.userPicture, false);
			AppContext.mImageWorker.loadImage(url, viewHolder.userPicture,ImageView.ScaleType.FIT_XY);

		SpannableStringBuilder sb=Infor.getUserTextView(
				(String) ((Map<String, Object>) map.get("user")).get("user_name"),
				(String) ((Map<String, Object>) map.get("user")).get("busy_user_id"),
				"" + ((Map<String, Object>) map.get("operation")).get("say"));
		viewHolder.userTextView.setText(sb);
		// note_attach_id chooses the attachment display: "3" loads the note picture at 458x286,
		// "4" shows the record icon and hides the divider, and unknown values hide both picture
		// and divider.
		if (map.get("note_attach_id").equals("3")) {
			viewHolder.sendPicture.setVisibility(View.VISIBLE);
			
			String pictureUrl=image.getRightImage("" + (String) map.get("note_image_id"), "c458x286");
			CallbackImpl call2 = new CallbackImpl(viewHolder.sendPicture, false);
			AppContext.mImageWorker.loadImage(pictureUrl, viewHolder.sendPicture, ImageView.ScaleType.FIT_XY);
	
		} else if (map.get("note_attach_id").equals("4")) {
			viewHolder.sendPicture.setVisibility(View.GONE);
			viewHolder.sendRecord.setVisibility(View.VISIBLE);
			viewHolder.sendRecord.setImageResource(R.drawable.precord);
			viewHolder.lines.setVisibility(View.GONE);
		} else if (map.get("note_attach_id").equals("2")) {
			viewHolder.sendPicture.setVisibility(View.VISIBLE);
			CallbackImpl call2 = new CallbackImpl(viewHolder.sendPicture, false);
			
		} else {
			viewHolder.sendPicture.setVisibility(View.GONE);
			viewHolder.lines.setVisibility(View.GONE);
		} 
		// For "1" the attachment value goes on a new line under the note text; since it is
		// concatenated, a missing value shows as the text "null".
		if (map.get("note_attach_id").equals("1")) {
			viewHolder.sendContent.setText(map.get("note_text") + "\n"
					+ map.get("attachment"));
		} else {
			viewHolder.sendContent.setText((String) map.get("note_text"));
		}
		// An empty title hides both title and text views; the title and belong keys must be
		// present, since equals is called on them.
		if (((Map<String, String>)map.get("operation")).get("title").equals("")) {
			viewHolder.sendText.setVisibility(View.GONE);
			viewHolder.sendTitle.setVisibility(View.GONE);
		} else {
			viewHolder.sendTitle.setVisibility(View.VISIBLE);
			// Without a belong value, prev and back wrap the title only when neither is the text
			// "null"; prev "[", title "T", back "]" gives "[T]".
			if (((Map<String, String>)map.get("operation")).get("belong").equals("null")) {
				viewHolder.sendText.setVisibility(View.GONE);
				if (!((Map<String, String>)map.get("operation")).get("prev").equals("null")
						&& !((Map<String, String>)map.get("operation")).get("back").equals("null")) {
					viewHolder.sendTitle.setText(((Map<String, String>)map
							.get("operation")).get("prev")
							+ ((Map<String, String>)map.get("operation")).get("title")
							+ ((Map<String, String>)map.get("operation")).get("back"));
				} else {
					viewHolder.sendTitle.setText(((Map<String, String>)map.get("operation"))
							.get("title"));
				}
			} else {
				viewHolder.sendText.setVisibility(View.VISIBLE);
				viewHolder.sendText.setText(((Map<String, String>)map.get("operation")).get("belong"));
				viewHolder.sendTitle.setText("" + ((Map<String, String>)map.get("operation")).get("prev")
						+ ((Map<String, String>)map.get("operation")).get("title")
						+ ((Map<String, String>)map.get("operation")).get("back"));
			}
		}

		viewHolder.time.setText(DateFormat.getStrTime((String) map.get("addtime")));
		// "[]" marks an empty sign_item array; any other value is cast to a map and must carry a
		// "text" entry.
		if (map.get("sign_item").equals("[]")) {
			viewHolder.busyLayout.setVisibility(View.GONE);
			viewHolder.busyImageView.setVisibility(View.GONE);
		} else {
			viewHolder.busyLayout.setVisibility(View.VISIBLE);
			String toYou=((Map<String, String>)map.get("sign_item")).get("text");
			// Text over 60 characters keeps its first 54 and adds six dots, so an 80-character
			// text shows as exactly 60 characters.
			if(toYou.length()>60){
				String subStr=toYou.substring(0, 60-6);
				viewHolder.busyText.setText(subStr+"......");
			}else{
				viewHolder.busyText.setText(toYou);
			}
			
			String pictureUrl = "";
			Bitmap usePicture = null;
			// A present image_id loads its 610x290 variant; otherwise a default 610x290 picture
			// under PIC_URL is used.
			if (((Map<String, String>)map.get("sign_item")).get("image_id") != null) {
				pictureUrl = image.getRightImage(((Map<String, String>)map
						.get("sign_item")).get("image_id"), "c610x290");
				CallbackImpl call3 = new CallbackImpl(viewHolder.busyImageView, false);
				
			} else {

				pictureUrl = Infor.PIC_URL
						+ "/default/review/610x290.jpg";
			}
			if (usePicture != null)
				viewHolder.busyImageView.setImageBitmap(usePicture);
			else
				AppContext.mImageWorker.loadImage(pictureUrl, viewHolder.busyImageView, ImageView.ScaleType.FIT_XY);
		}
		
		if (map.get("client_id").equals("1")) {
			viewHolder.clientTextView.setText("来自 " + ((Map<String, Object>)map.get("client")).get("text"));
		} else if (map.get("client_id").equals("2")) {
			viewHolder.clientTextView.setText("来自 " + ((Map<String, Object>)map.get("client")).get("text"));
		} else if (map.get("client_id").equals("3")) {
			viewHolder.clientTextView.setText("来自 " + ((Map<String, Object>)map.get("client")).get("text"));
		} else {
			viewHolder.clientTextView.setText("来自 " + ((Map<String, Object>)map.get("client")).get("text"));
		}
		// The counts are cast to String, so the map must hold them as strings or the cast throws
		// ClassCastException.
		viewHolder.commentNub.setText((String) map.get("comment_count"));
		viewHolder.favNub.setText((String) map.get("fav_count"));
		return convertView;
	}

	private class ViewHolder {
		ImageView userPicture;
		TextView userTextView;
		TextView time;
		TextView sendText;
		TextView clientTextView;
		TextView sendTitle;
		TextView sendContent;
		ImageView sendPicture;
		TextView commentNub;
		TextView favNub;
		LinearLayout busyLayout;
		TextView busyText;
		ImageView busyImageView;
		ImageView sendRecord;
		ImageView lines;
		/**
		 * Looks up every child view once per inflated row; the avatar listener returns false so
		 * the touch is not consumed and still reaches the list's own handling.
		 */
		public ViewHolder(View convertView) {
			userPicture=(ImageView)convertView.findViewById(R.id.userPicture);
			userPicture.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					MoveAdapter.isChecked=true;
					return false;
				}
			});
			userTextView=(TextView)convertView.findViewById(R.id.userTextView);
			time=(TextView)convertView.findViewById(R.id.time);
			sendText=(TextView)convertView.findViewById(R.id.sendText);
			sendTitle=(TextView)convertView.findViewById(R.id.sendTitle);
			sendContent=(TextView)convertView.findViewById(R.id.sendContent);
			sendPicture=(ImageView)convertView.findViewById(R.id.sendPicture);
			sendRecord=(ImageView)convertView.findViewById(R.id.sendRecord);
			commentNub=(TextView)convertView.findViewById(R.id.commentNum);
			favNub=(TextView)convertView.findViewById(R.id.favNum);
			clientTextView=(TextView)convertView.findViewById(R.id.client);
			busyLayout=(LinearLayout)convertView.findViewById(R.id.busyLayout);
			busyText=(TextView)convertView.findViewById(R.id.busyText);
			busyImageView=(ImageView)convertView.findViewById(R.id.busyPicture);
			lines = (ImageView) convertView.findViewById(R.id.iv_lines);
		}
		
		
	}
	
}
