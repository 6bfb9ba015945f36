/*
 * Shows one user's reviews in a pull-to-refresh list and opens a review's content screen when a
 * row is tapped. onCreate builds the views, creates an empty ReviewsAdapter, reads the userId
 * extra and starts the first load behind a progress dialog, then wires the pull and click
 * listeners. Every load goes through loadData, whose AsyncTask runs the review request off the
 * main thread and then, on the main thread, either replaces or extends the adapter's reviewsList
 * depending on the load type. The back button clears and nulls the adapter, so any load finishing
 * after that is ignored.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.adapters.ReviewsAdapter;
import com.brilazo.beans.Review;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户所有的游记
 */
public class UserReviewActivity extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
	private static final String TAG = "UserReviewActivity";
	/**
	 * listView
	 */
	private ListView listView;
	/**
	 * listview数据适配器
	 */
	private ReviewsAdapter reviewsAdapter;
	/**
	 * 刷新控件
	 */
	private PullToRefreshView pullToRefreshView;
	/**
	 * 标志上拉加载更多
	 */
	private final int PULL_TO_BOTTOM_REFRESH = 1;
	/**
	 * 标志下拉刷新数据
	 */
	private final int PULL_TO_TOP_REFRESH = 2;
	/**
	 * 标志只是刷新
	 */
	private final int REFRESH = 0;
	
	/**
	 * Declared but never assigned; initHandler is empty.
	 */
	private Handler handler;
	
	private ProgressDialog progressDialog;

	/**
	 * 用户的id
	 */
	private int userId;
	
	/**
	 * 左边的button  返回按钮
	 */
	private Button leftButton;
	
	/**
	 * The order matters: initData needs the views and dialog from initView, and initListener needs
	 * the adapter that initData creates.
	 */
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			initView();//初始化界面
			initData();//初始化数据
			initHandler();//初始化handler
			initListener();//初始化监听器
		}
	
	/**
	 * 初始化监听器
	 */
	private void initListener(){
		pullToRefreshView.setOnFooterRefreshListener(this);
		pullToRefreshView.setOnHeaderRefreshListener(this);
		//左边的按钮的监听
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nulling the adapter makes the null check at the top of onPostExecute drop
				// results of a load still running when the screen closes.
				reviewsAdapter.reviewsList.clear();
				reviewsAdapter.reviewsList = null;
				reviewsAdapter = null;
				finish();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each extra is read from the tapped row's Review; ids and counts are sent as
				// strings.
				Intent intent = new Intent(UserReviewActivity.this,TravelContent1.class);
				intent.putExtra("review_id", reviewsAdapter.reviewsList.get(position).getReviewId() + "");
				intent.putExtra("commentNum", reviewsAdapter.reviewsList.get(position).getCommendCount() + "");
				intent.putExtra("favNum", reviewsAdapter.reviewsList.get(position).getFavoritesCount() + "");
				// The "belong" extra is only sent when the review has a travel, so the receiver
				// can find it absent.
				if(reviewsAdapter.reviewsList.get(position).getTravel() != null)
					intent.putExtra("belong", reviewsAdapter.reviewsList.get(position).getTravel().getTravelTitle());
				intent.putExtra("title", 
						reviewsAdapter.reviewsList.get(position).getReviewTitle());
				// The share image URL is only sent when the image id is neither empty nor "0"; it
				// is built from Infor.PIC_URL, the image id and a fixed size_type.
				if(!StringUtils.isEmpty(reviewsAdapter.reviewsList.get(position).getReviewImageId())
						&& !reviewsAdapter.reviewsList.get(position).getReviewImageId().equals("0"))
					intent.putExtra("share_image_url", Infor.PIC_URL + "/image/" + reviewsAdapter.reviewsList.get(position).getReviewImageId()
						+ "?size_type=c610x220");
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 初始化handler
	 */
	private void initHandler(){
		
	}
	
	/**
	 * 初始化数据
	 * 1.初始化listivew适配器
	 * 2.设置用户id
	 * 3.加载数据
	 */
	private void initData(){
		//设置listivew数据
		reviewsAdapter = new ReviewsAdapter(this, new ArrayList<Review>());
		listView.setAdapter(reviewsAdapter);//设置适配器
		// Falls back to -1 when the Intent has no "userId" extra.
		userId = getIntent().getIntExtra("userId", -1);
		// Only a load of type REFRESH dismisses this dialog, which happens whether or not reviews
		// come back.
		progressDialog.show();
		loadData(userId,-1,-1,REFRESH);
	}
	
	/**
	 * 加载数据
	 * @param userId 用户id
	 * @param cols 查询的数量
	 * @param previousReviewId 当前列表最后一条的索引
	 * @param loadType 加载类型 
	 */
	private void loadData(int userId,int cols,int previousReviewId,int loadType){
		
		// Arguments reach doInBackground as values in the execute order: user id, cols, previous
		// review id, load type.
		AsyncTask<Integer, Integer, List<Review>> task = new AsyncTask<Integer, Integer, List<Review>>() {
			private int state;
			@Override
			protected List<Review> doInBackground(Integer... values) {
				// Stored in the task so onPostExecute knows which kind of load finished; AsyncTask
				// makes this write visible on the main thread.
				state = values[3];//加载类型
				List<Review> reviews  = null;
				if(values[0] == 1)
					reviews = DataInterface.requestGetUserReview(values[0],values[1],values[2]);
				else
					reviews = DataInterface.requestGetUserReview(values[0],values[1],values[2]);
				return reviews;
			}
			@Override
			protected void onPreExecute() {
				//暂空
			}
			@Override
			protected void onPostExecute(List<Review> result) {
				// Set to null by the back button; returning here avoids touching a closed screen's
				// list.
				if(reviewsAdapter == null)
					return;
				pullToRefreshView.onFooterRefreshComplete();
				pullToRefreshView.onHeaderRefreshComplete();
				// Null or empty results keep the current list; a bottom pull appends, while
				// REFRESH and top pulls replace the whole list.
				if(result != null && result.size() > 0){
					if(state != PULL_TO_BOTTOM_REFRESH)
						reviewsAdapter.reviewsList.clear();
					reviewsAdapter.reviewsList.addAll(result);
					reviewsAdapter.notifyDataSetChanged();
				}
				// A top pull only needs the refresh headers closed above, so it does nothing here.
				switch(state){
				case REFRESH:
					progressDialog.dismiss();
					break;
				case PULL_TO_BOTTOM_REFRESH:
					// Moves one row past the last visible row so the first appended review scrolls
					// into view; the case falls through to an empty default.
					listView.smoothScrollToPosition(listView.getLastVisiblePosition() + 1);
				default:
					break;
				}
			}
		};
		task.execute(userId,cols,previousReviewId,loadType);
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		// Must be called before setContentView; setFeatureInt below then puts the title layout in
		// place.
		requestWindowFeature(android.view.Window.FEATURE_CUSTOM_TITLE);//自定义标题栏
		setContentView(R.layout.travellist);//设置布局
		listView = (ListView) findViewById(R.id.travellistactivity);
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.travelrefresh);
		getWindow().setFeatureInt(android.view.Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		listView.setCacheColorHint(0);// 背景色
		leftButton = (Button) findViewById(R.id.left_button);//左边的返回按钮
		leftButton.setText("返回");
		((TextView)findViewById(R.id.title_text)).setText("所有游记");
		findViewById(R.id.right_button).setVisibility(View.GONE); //右边按钮不需要显示
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("加载数据");
		progressDialog.setMessage("加载中，请稍候");
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// -1 as the previous review id asks for the list from its start, and the result replaces
		// the current rows.
		loadData(userId,-1,-1,PULL_TO_TOP_REFRESH);
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 列表为空时没有可作为起点的条目
		if(reviewsAdapter.getCount() == 0){
			pullToRefreshView.onFooterRefreshComplete();
			return;
		}
		// Pages from the index of the last loaded review, so with 15 rows it uses
		// reviewsList.get(14).getIndex().
		loadData(userId,-1,reviewsAdapter.reviewsList.get(reviewsAdapter.getCount() - 1).getIndex(),PULL_TO_BOTTOM_REFRESH);
	}
}
