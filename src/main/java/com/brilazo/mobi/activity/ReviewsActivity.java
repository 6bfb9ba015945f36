/*
 * Shows a list of reviews in one of three categories and reloads it when the title-bar button is
 * tapped or the list is pulled down or up. The category is picked from a drop-down popup under
 * MainActivity's shared title bar. Every load goes through loadData, which runs requestData on a
 * worker thread for the category in currentReviewsType. The result is posted to the main-thread
 * handler with msg.what set to the load type, and the handler merges it into listViewData through
 * updateListViewData and ends the matching progress indicator. The title-bar widgets are static
 * fields of MainActivity, so initTitle sets them up once and resetTitle reapplies labels,
 * listeners and the selected category on every resume.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.View.PullToRefreshView.OnFooterRefreshListener;
import com.brilazo.View.PullToRefreshView.OnHeaderRefreshListener;
import com.brilazo.adapters.ReviewsAdapter;
import com.brilazo.beans.Review;
import com.brilazo.collection.StringUtils;
import com.brilazo.collection.Util;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;

public class ReviewsActivity extends BaseActivity implements
		OnHeaderRefreshListener, OnFooterRefreshListener {

	protected static final String TAG = "reviewsActivity";
	/**
	 * Load types that travel through loadData as msg.what. In initHandler each one chooses how the
	 * result is merged and which indicator is ended: the dialog for DATA_INIT, REFRESH and
	 * STATE_CHANGE, the pull header or footer for the two pull types.
	 */
	public static final int LIST_VIEW_DATA_INIT = 0;
	public static final int LIST_VIEW_PULL_TOP_REFRESH = 1;
	public static final int LIST_VIEW_PULL_BOTTOM_REFRESH = 2;
	public static final int LIST_VIEW_REFRESH = 3;
	public static final int LIST_VIEW_STATE_CHANGE = 4;

	/**
	 * Category codes stored in currentReviewsType. requestData uses them to pick the request, and
	 * resetTitle uses them to pick the title and the highlighted popup button.
	 */
	private static final int SHARE_REVIEWS = 0;
	private static final int ACTIVITY_REVIEWS = 1;
	private static final int FAVORITES_REVIEWS = 2;

	/**
	 * Starts at 0, SHARE_REVIEWS, which matches the title that initTitle sets.
	 */
	private int currentReviewsType;
	/**
	 * Category of the last LIST_VIEW_STATE_CHANGE load. The handler compares it with
	 * currentReviewsType to decide whether an empty result should still clear the list.
	 */
	private int previousReviewsType;
	private Handler handler;

	protected View activityContent;
	/**
	 * The same list instance is handed to reviewsAdapter in initView. Updates change it in place
	 * and then notify the adapter, so the field is never reassigned.
	 */
	private List<Review> listViewData;
	private ReviewsAdapter reviewsAdapter;
	private ListView listView;
	private ProgressDialog progressDialog;
	private PullToRefreshView pullToRefreshView;
	private OnClickListener onLeftButtonClick;
	private OnClickListener onRightButtonClick;
	private OnClickListener onPopupWindowClick;
	private PopupWindow popupWindow;
	private Button btn_popup_one, btn_popup_two, btn_popup_three;
	private LinearLayout popuWindowContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityContent = LayoutInflater.from(this).inflate(R.layout.travel,
				null);
		setContentView(activityContent);

		// The handler must exist before loadData, because the worker thread started there posts to
		// it.
		initHandler();
		initView();
		loadData(LIST_VIEW_DATA_INIT, -1, -1);
		initTitle();
		initListener();
	}

	@Override
	public void onResume() {
		super.onResume();

		resetTitle();
		
		// resetTitle has just hidden the right button. With an empty cookie it is shown again and
		// relabelled to open the login screen instead of the publish screen.
		if(Infor.getCookie().equals("")){
			MainActivity.rightButton.setVisibility(View.VISIBLE);
			MainActivity.rightButton.setText("登录");
			MainActivity.rightButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showLoginActivity();
				}
			});
		}

	}

	private void initTitle() {
		MainActivity.rightButton.setVisibility(View.GONE);
		MainActivity.leftButton.setVisibility(View.VISIBLE);

		MainActivity.layout.setVisibility(View.VISIBLE);
		MainActivity.rightButton.setText("发布");
		MainActivity.leftButton.setText("刷新");

		MainActivity.leftButton.setOnClickListener(onLeftButtonClick);
		MainActivity.rightButton.setOnClickListener(onRightButtonClick);
		MainActivity.layout.setOnClickListener(onPopupWindowClick);

		// The popup is focusable. A background drawable is set so that, with outside touch
		// enabled, a tap outside the popup dismisses it.
		popupWindow = new PopupWindow(getLayoutInflater().inflate(
				R.layout.popup, null, true),
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		btn_popup_one = (Button) popupWindow.getContentView().findViewById(
				R.id.btn_popup_one);
		btn_popup_two = (Button) popupWindow.getContentView().findViewById(
				R.id.btn_popup_two);
		btn_popup_three = (Button) popupWindow.getContentView().findViewById(
				R.id.btn_popup_three);
		popuWindowContent = (LinearLayout) popupWindow.getContentView()
				.findViewById(R.id.popu_content);

		btn_popup_one.setText("游记分享");
		btn_popup_two.setText("活动游记");
		btn_popup_three.setText("游记收藏");

		MainActivity.titleTextView.setText("游记分享");
		MainActivity.imageView.setVisibility(View.VISIBLE);
		MainActivity.imageView.setImageResource(R.drawable.down);

	}

	private void resetTitle() {
		MainActivity.rightButton.setVisibility(View.GONE);
		MainActivity.leftButton.setVisibility(View.VISIBLE);

		MainActivity.layout.setVisibility(View.VISIBLE);
		MainActivity.leftButton.setText("刷新");

		// On the first resume these fields hold the listeners built by initListener, which ran
		// after initTitle in onCreate.
		MainActivity.leftButton.setOnClickListener(onLeftButtonClick);
		MainActivity.rightButton.setOnClickListener(onRightButtonClick);
		MainActivity.layout.setOnClickListener(onPopupWindowClick);

		// Restores the title text and the highlighted popup button for the category now in
		// currentReviewsType.
		switch (currentReviewsType) {
		case SHARE_REVIEWS:
			MainActivity.titleTextView.setText("游记分享");
			resetPopupBtnTextColor(btn_popup_one);
			break;
		case ACTIVITY_REVIEWS:
			MainActivity.titleTextView.setText("活动游记");
			resetPopupBtnTextColor(btn_popup_two);
			break;
		case FAVORITES_REVIEWS:
			MainActivity.titleTextView.setText("游记收藏");
			resetPopupBtnTextColor(btn_popup_three);
			break;
		default:
			break;
		}

		MainActivity.imageView.setVisibility(View.VISIBLE);
		MainActivity.imageView.setImageResource(R.drawable.down);
		
		// The third popup button and its divider line1 are shown only when the cookie is
		// non-empty.
		if(Infor.getCookie().equals("")){
			btn_popup_three.setVisibility(View.GONE);
			popupWindow.getContentView().findViewById(R.id.line1)
			.setVisibility(View.GONE);
		}else{
			btn_popup_three.setVisibility(View.VISIBLE);
			popupWindow.getContentView().findViewById(R.id.line1)
			.setVisibility(View.VISIBLE);
		}
	}

	public void initView() {
		listView = (ListView) findViewById(R.id.travellist);
		listViewData = new ArrayList<Review>();
		reviewsAdapter = new ReviewsAdapter(this, listViewData);
		listView.setAdapter(reviewsAdapter);
		listView.setCacheColorHint(0);

		pullToRefreshView = (PullToRefreshView) findViewById(R.id.travelrefreshview);
		// Stays hidden until updateListViewData receives its first accepted result, and after that
		// it remains visible.
		pullToRefreshView.setVisibility(View.GONE);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("加载数据");
		progressDialog.setMessage("加载中，请稍候");
		// One dialog is reused for every non-pull load and dismissed by the handler case for that
		// load type.
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * type becomes msg.what, and cols and previousId are passed on to requestData. previousId is
	 * -1 for a load from the start, or the last row's review id when paging from the footer. Each
	 * call starts its own thread, and results are handled in the order they arrive.
	 */
	public void loadData(final int type, final int cols, final int previousId) {
		// Pull refreshes use the PullToRefreshView indicator. The dialog opened for the
		// other types is dismissed by their handler cases.
		if (type != LIST_VIEW_PULL_BOTTOM_REFRESH && type != LIST_VIEW_PULL_TOP_REFRESH) {
			progressDialog.show();
		}

		new Thread() {
			@Override
			public void run() {
				// handler was created on the main thread in onCreate, so sendMessage hands the
				// result back to that thread, where views may be touched.
				Message msg = Message.obtain();
				msg.obj = requestData(cols, previousId);
				msg.what = type;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Runs on the worker thread and reads currentReviewsType when it runs. For that reason the
	 * popup buttons set the new category before calling loadData. The favorites request takes 100
	 * and previousId and does not use cols. An unknown category returns null.
	 */
	private Object requestData(int cols, int previousId) {
		Object obj = null;
		switch (currentReviewsType) {
		case SHARE_REVIEWS:
			obj = DataInterface.requestGetShareReviews(-1, cols, previousId);
			break;
		case ACTIVITY_REVIEWS:
			obj = DataInterface.requestGetActivityReviews(-1, cols, previousId);
			break;
		case FAVORITES_REVIEWS:
			obj = DataInterface.requestGetFavoritesReviews(100, previousId);
			break;
		default:
			break;
		}
		return obj;
	}

	/**
	 * Casts the result to List<Review>. When Util.isListValid accepts it, the rows are added,
	 * after clearing first if override is set, and the list can scroll to the top. When it is
	 * rejected, rows are kept unless forceOverride is set. For example, switching category with an
	 * empty result clears the old category's rows, while refreshing the same category with an
	 * empty result keeps them.
	 */
	private void updateListViewData(Object obj, boolean override,
			boolean moveToFirst, boolean forceOverride) {
		List<Review> noteList = (List<Review>) obj;
		if (Util.isListValid(noteList)) {
			pullToRefreshView.setVisibility(View.VISIBLE);
			if (override) {
				listViewData.clear();
			}
			listViewData.addAll(noteList);
			reviewsAdapter.notifyDataSetChanged();
			if (moveToFirst) {
				listView.smoothScrollToPosition(0);
			}
		} else {
			if (forceOverride) {
				listViewData.clear();
				reviewsAdapter.notifyDataSetChanged();
			}
		}
	}

	private void listViewPullTopRefresh(Object obj) {

	}

	/**
	 * Appends a page to the end without clearing the list or scrolling.
	 */
	private void listViewPullBottomRefresh(Object obj) {
		List<Review> noteList = (List<Review>) obj;
		if (Util.isListValid(noteList)) {
			listViewData.addAll(noteList);
			reviewsAdapter.notifyDataSetChanged();
		}
	}

	private void listViewRefresh(Object obj) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	/**
	 * Each case passes msg.obj to updateListViewData with flags for its load type, then ends that
	 * type's progress indicator.
	 */
	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				int what = msg.what;
				switch (what) {
				case LIST_VIEW_DATA_INIT:
					updateListViewData(msg.obj, true, true, false);
					progressDialog.dismiss();
					break;
				case LIST_VIEW_PULL_TOP_REFRESH:
					updateListViewData(msg.obj, true, true, false);
					pullToRefreshView.onHeaderRefreshComplete();
					break;
				case LIST_VIEW_PULL_BOTTOM_REFRESH:
					// A footer pull replaces the whole list for favorites. For the other
					// categories it appends the new page after the existing rows.
					if (currentReviewsType == FAVORITES_REVIEWS) {
						updateListViewData(msg.obj, true, false, false);
					} else {
						updateListViewData(msg.obj, false, false, false);
					}
					
					pullToRefreshView.onFooterRefreshComplete();
					// Scrolls one row past the last visible row, so the first appended item comes
					// into view.
					listView.smoothScrollToPosition(listView
							.getLastVisiblePosition() + 1);
					break;
				case LIST_VIEW_REFRESH:
					updateListViewData(msg.obj, true, true, false);
					progressDialog.dismiss();
					break;
				case LIST_VIEW_STATE_CHANGE:
					// forceOverride is used only when the category changed since the last
					// state-change load. previousReviewsType is then updated for the next
					// comparison.
					if (currentReviewsType == previousReviewsType) {
						updateListViewData(msg.obj, true, true, false);
					} else {
						updateListViewData(msg.obj, true, true, true);
					}
					previousReviewsType = currentReviewsType;
					progressDialog.dismiss();
					break;
				default:
					break;
				}
			};
		};
	}

	/**
	 * Must run after initView, which finds the list and the pull view, and after initTitle, which
	 * creates the popup and its three buttons.
	 */
	private void initListener() {
		onRightButtonClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ReviewsActivity.this,
						SendMoveMessage.class);
				i.putExtra("activity", "move");
				startActivityForResult(i, 1);
			}
		};

		onLeftButtonClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A full reload behind the dialog, merged the same way as the first load: replace
				// the rows and scroll to the top.
				loadData(LIST_VIEW_REFRESH, -1, -1);
			}
		};

		onPopupWindowClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the popup below MainActivity.header and flips the arrow up. The dismiss
				// listener set below flips it back down.
				popupWindow.showAsDropDown(MainActivity.header);
				MainActivity.imageView.setImageResource(R.drawable.up);
			}
		};

		btn_popup_one.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();

				MainActivity.titleTextView.setText("游记分享");
				resetPopupBtnTextColor(btn_popup_one);
				MainActivity.imageView.setImageResource(R.drawable.down);
				// Set before loadData so that requestData on the worker thread fetches the newly
				// chosen category.
				currentReviewsType = SHARE_REVIEWS;
				loadData(LIST_VIEW_STATE_CHANGE, -1, -1);
			}
		});

		btn_popup_two.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();

				MainActivity.titleTextView.setText("活动游记");
				resetPopupBtnTextColor(btn_popup_two);
				MainActivity.imageView.setImageResource(R.drawable.down);
				currentReviewsType = ACTIVITY_REVIEWS;
				loadData(LIST_VIEW_STATE_CHANGE, -1, -1);
			}
		});

		btn_popup_three.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();

				MainActivity.titleTextView.setText("游记收藏");
				resetPopupBtnTextColor(btn_popup_three);
				MainActivity.imageView.setImageResource(R.drawable.down);
				currentReviewsType = FAVORITES_REVIEWS;
				loadData(LIST_VIEW_STATE_CHANGE, -1, -1);
			}
		});

		// A tap on the popup's content background closes it, which also resets the arrow through
		// the dismiss listener.
		popuWindowContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				MainActivity.imageView.setImageResource(R.drawable.down);
			}
		});

		pullToRefreshView.setOnHeaderRefreshListener(this);
		pullToRefreshView.setOnFooterRefreshListener(this);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the adapter's reviewsList. Numeric fields are sent as strings
				// by appending an empty string.
				Review review = reviewsAdapter.reviewsList.get(position);
				Intent intent = new Intent(ReviewsActivity.this,
						TravelContent1.class);
				intent.putExtra("review_id", review.getReviewId() + "");
				intent.putExtra("favNum", review.getFavoritesCount() + "");
				intent.putExtra("commentNum", review.getCommendCount() + "");
				intent.putExtra("title", review.getReviewTitle());
				intent.putExtra("url", review.getReviewImage());
				// The share image URL is added only when the image id is non-empty and not "0".
				// For example, id 57 gives Infor.PIC_URL + "/image/57?size_type=c610x220".
				if (!StringUtils.isEmpty(review.getReviewImageId()) && !review.getReviewImageId().equals("0")) {
					intent.putExtra(
							"share_image_url",
							Infor.PIC_URL + "/image/" + review.getReviewImageId()
									+ "?size_type=c610x220");
				}
				// The "belong" extra is added only outside the share category, and only when the
				// review has a travel.
				if (currentReviewsType != SHARE_REVIEWS) {
					if (review.getTravel() != null) {
						intent.putExtra("belong", review.getTravel()
								.getTravelTitle());
					}
				}

				startActivity(intent);
			}
		});

		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter's isBusy flag is true only while the list flings. Idle and touch
				// scrolling both clear it.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					reviewsAdapter.isBusy = false;
					break;

				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					reviewsAdapter.isBusy = false;
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					reviewsAdapter.isBusy = true;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Reloads from the start; the handler replaces the rows and scrolls to the top.
		loadData(LIST_VIEW_PULL_TOP_REFRESH, -1, -1);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Passes the last row's review id as previousId, so the request continues after it. The
		// footer can be pulled only once the pull view is visible, which happens after a non-empty
		// load.
		loadData(LIST_VIEW_PULL_BOTTOM_REFRESH, -1,
				reviewsAdapter.reviewsList.get(reviewsAdapter.getCount() - 1)
						.getReviewId());
	}
	@Override
	public void onPause(){
		listView.smoothScrollBy(0, 10);
		super.onPause();
	}
	
	/**
	 * Sets all three buttons to white and then the given one to blue, so exactly one button is
	 * highlighted.
	 */
	private void resetPopupBtnTextColor(Button btn) {
		btn_popup_one.setTextColor(getResources().getColor(R.color.white));
		btn_popup_two.setTextColor(getResources().getColor(R.color.white));
		btn_popup_three.setTextColor(getResources().getColor(R.color.white));
		btn.setTextColor(getResources().getColor(R.color.blue));
	}
}
