/*
 * Cover picker: it builds twelve cover URLs, shows them in a grid and lets the user tick one. A
 * grid click updates urlString and clickedPosition, while the adapter's getView redraws the ticks
 * from urlString, so the two must change together. The finish button uploads the choice as
 * (clickedPosition+1)+".png" through User.changeCover when a cover is ticked. It then returns
 * urlString under "urlString1" with RESULT_OK, even when it is empty. The back button finishes
 * without setting a result.
 */
package com.brilazo.mobi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.collection.User;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 封面选择界面
 *
 */
public class CoverChangeActivity extends BaseActivity {
	GridView coverGrid;
	List<String> list;
	Handler handler;
	User user;
	/**
	 * Read from the launching intent's "user_id" extra and passed unchanged to changeCover.
	 */
	String user_id;
	/**
	 * Last clicked grid position, counted from 0; -1 until a cover is clicked, so a first click on
	 * cover 0 picks it. The uploaded name is (clickedPosition+1)+".png", e.g. 2 gives "3.png", the cover
	 * built from name 3 in getCovers.
	 */
	int clickedPosition = -1;
	/**
	 * URL of the ticked cover, or "" when none is ticked. getView compares each item's URL with it
	 * to draw ticks, and the finish button uploads only when it is non-empty.
	 */
	String urlString="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_coverchange);
		//获取user_id
		user_id=this.getIntent().getStringExtra("user_id");
		//设置标题
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		 Button left_Button=(Button)findViewById(R.id.left_button);
		  TextView title=(TextView)findViewById(R.id.title_text);
		  Button right_Button=(Button)findViewById(R.id.right_button);
		  right_Button.setText("完成");
		  left_Button.setText("返回");
		  title.setText("封面选择");
		  left_Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				CoverChangeActivity.this.finish();
			}
		});
		  right_Button.setOnClickListener(new View.OnClickListener() {
				private int i;

				@Override
				public void onClick(View v) {
					// Empty means no cover is ticked, either because none was clicked or because
					// the chosen one was clicked again. The server is then left alone, but the
					// result is still sent back with "".
					if(!urlString.equals("")){
						//封面服务器上传
						user.changeCover(user_id, (clickedPosition+1)+".png", false);
					}
					Intent intent=new Intent(CoverChangeActivity.this,UserHomeActivity.class);
					Bundle bundle=new Bundle();
					bundle.putString("urlString1",urlString);
					intent.putExtras(bundle);
					CoverChangeActivity.this.setResult(RESULT_OK,intent);
					// Cleared only after it has been copied into the bundle, so the caller still
					// receives the chosen URL.
					urlString="";
					CoverChangeActivity.this.finish();
				}
		});
		coverGrid = (GridView) findViewById(R.id.covergrid);
		list = new ArrayList<String>();
		getCovers();
		coverGrid.setAdapter(new CoverAdapter(this, list));
		
		handler =  new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int what = msg.what;
			}
		};
		user = new User(this,handler);
		coverGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                CoverAdapter coverAdapter = (CoverAdapter) coverGrid.getAdapter();
                // Shows the tick on the clicked item and hides it on all others shown (child i is
                // at position first + i; getView ticks the rest as they scroll in). Clicking the
                // position already in clickedPosition toggles its tick through isClick, which is not reset when
                // another cover is clicked.
                for(int i = 0; i < coverGrid.getChildCount(); i ++) {
                    View v = coverGrid.getChildAt(i);
                    CoverAdapter.ViewHolder holder = (CoverAdapter.ViewHolder) v.getTag();
                    if(coverGrid.getFirstVisiblePosition() + i == position) {
                        if(position!= clickedPosition) {	
                            holder.coverPick.setVisibility(View.VISIBLE);
                            // Remember the clicked cover's URL so getView and the finish button
                            // see the new choice.
                            urlString=list.get(position);//封面
                        } else {
                            if(coverAdapter.isClick) {
                                holder.coverPick.setVisibility(View.VISIBLE);
                                urlString=list.get(position);//封面
                                coverAdapter.isClick = false;
                            } else {
                                holder.coverPick.setVisibility(View.INVISIBLE);
                                coverAdapter.isClick = true;
                                urlString="";
                            }
                        }
                        clickedPosition = position;
                    } else {
                        holder.coverPick.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
	}

	/**
	 * 根据图片名，拼接url
	 */
	public String getUrl(String size, String name) {
		// For example, size "big" and name "3" give Infor.PIC_URL +
		// "/img/user_img/mobi_big/3.jpg".
		StringBuilder sb = new StringBuilder();
		sb.append(Infor.PIC_URL).append("/img/user_img/mobi_").append(size)
				.append("/").append(name).append(".jpg");
		return sb.toString();
	}

	/**
	 * 获取封面图片路径
	 */
	public void getCovers() {
		// j runs from 1 to 12, so list index i holds name i+1; the finish button relies on this
		// when it uploads (clickedPosition+1)+".png".
		for (int j = 1; j <= 12; j++) {
			String urlString = getUrl("big", j + "");
			list.add(urlString);
		}
	}

	/**
	 * 封面适配器
	 *
	 */
	public class CoverAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<String> list;
		Context mContext;
		/**
		 * True while the cover at clickedPosition has been unticked by a repeat click. Because it
		 * starts false, the second click on a cover unticks it and a third click ticks it again.
		 */
		boolean isClick = false;

		/**
		 * 封面内容适配器
		 * @param context context
		 * @param list 图片路径列表
		 */
		public CoverAdapter(Context context, List<String> list) {
			this.list = list;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the position rather than the URL; callers that need the URL read list directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled cells reuse their ViewHolder from the tag, so findViewById runs only when a
			// cell is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.coverlist_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String url = list.get(position);
			// A recycled view may carry another cover's tick: only the chosen cover shows one.
			holder.coverPick.setVisibility(url.equals(urlString) ? View.VISIBLE : View.INVISIBLE);
			// The punch drawable is shown as the default image while the cover loads.
			AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(url, holder.cover, ImageView.ScaleType.FIT_CENTER, 0, 48);
			return convertView;
		}

		public class ViewHolder {
			ImageView cover;
			ImageView coverPick;

			public ViewHolder(View view) {
				cover = (ImageView) view.findViewById(R.id.iv_cover);
				coverPick = (ImageView) view.findViewById(R.id.iv_pick);
			}
		}
	}
}
