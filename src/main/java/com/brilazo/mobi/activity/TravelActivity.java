/*
 * Shows a list of travel reviews in one of three modes, picked from a popup under the shared title
 * bar of MainActivity, and opens a review's detail screen when a row is tapped. The field tag
 * holds the mode ("one", "two" or "three"), and the button handlers, refresh callbacks and row
 * clicks all branch on it. Every load goes through Travel. Travel answers by posting to the
 * handler, which fills the shared list through JSONParser and then calls onLoad to end any
 * pull-to-refresh. Each loader sets clear before its request, and the handler reads it to decide
 * whether the reply replaces the list or is added to it.
 */
package com.brilazo.mobi.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brilazo.Information.TravelAdapter;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.collection.Travel;
import com.brilazo.mobi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TravelActivity extends BaseActivity implements
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    TravelAdapter travelAdapter;
    ListView listView;
    /**
     * The adapter holds this same list instance, so it is changed in place and only
     * notifyDataSetChanged is needed to redraw it. Being static, it outlives any one instance of
     * this activity.
     */
    public static List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    View contentView;
    PopupWindow m_popupWindow;
    Button btn_popup_one;
    Button btn_popup_two;
    Button btn_popup_three;
    /**
     * While true, the list's touch listener consumes every touch. This blocks row taps and
     * scrolling from the start of a pull gesture until onLoad clears the flag.
     */
    private boolean isMove = false;
    Travel travel;
    PullToRefreshView mPullToRefreshView;

    /**
     * True for a first-page load (getTravel, getMoveTravel, getFavTravel), false for a next-page
     * load. The handler reads it when the reply arrives.
     */
    boolean clear = true;

    Handler handler = null;
    /**
     * Every branch tests "one" and then "two". Any other value, in practice "three", is treated as
     * the favourites mode.
     */
    String tag = "one";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel);
        // Creates the review folder on external storage if it is missing. The result of mkdirs is
        // not checked.
        File f = new File(Environment.getExternalStorageDirectory()
                + "/brilazo/review/");
        if (!f.exists()) {
            f.mkdirs();
        }

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.travelrefreshview);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);

        listView = (ListView) findViewById(R.id.travellist);
        listView.setCacheColorHint(0);

        travelAdapter = new TravelAdapter(this, list);
        listView.setAdapter(travelAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent intent = new Intent(TravelActivity.this,
                        TravelContent1.class);
                intent.putExtra("review_id", (String) list.get(position).get(
                        "review_id"));
                intent.putExtra("favNum", (String) list.get(position).get(
                        "fav_count"));
                intent.putExtra("commentNum", (String) list.get(position).get(
                        "commend_count"));
                // In the second and third modes each row map carries a nested "travel" map. Its
                // "travel_title" is passed to the detail screen as "belong".
                if (!tag.equals("one")) {
                    Map<String, String> travel = (Map<String, String>) list
                            .get(position).get("travel");
                    intent.putExtra("belong", travel.get("travel_title")
                            .toString());
                }
                startActivity(intent);
            }

        });

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the ListView never sees touches while a
                // refresh is running.
                return isMove;
            }
        });

        contentView = getLayoutInflater().inflate(R.layout.popup, null, true);

        btn_popup_one = (Button) contentView.findViewById(R.id.btn_popup_one);
        btn_popup_two = (Button) contentView.findViewById(R.id.btn_popup_two);
        btn_popup_three = (Button) contentView
                .findViewById(R.id.btn_popup_three);
        btn_popup_one.setText("游记分享");
        btn_popup_two.setText("活动游记");
        btn_popup_three.setText("游记收藏");
        // The popup is created focusable. A background drawable is set so that touches outside it
        // dismiss it.
        m_popupWindow = new PopupWindow(contentView,
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, true);
        m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
        m_popupWindow.setOutsideTouchable(true);

        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 0 carries parsed data. what 3 and 4 only end the refresh indicator. Any
                // other code is ignored.
                switch (msg.what) {
                case 0:
                    if (clear) {
                        list.clear();
                    }
                    JSONParser.getDataList((Map<String, Object>) msg.obj, list);
                    travelAdapter.notifyDataSetChanged();
                    // Only a first-page load jumps back to the top. An appended page keeps the
                    // user's scroll position.
                    if(clear)
                     listView.setSelection(0);
                    onLoad();
                    break;
                case 3:
                case 4:
                    onLoad();
                    break;
                default:
                    break;
                }
            }

        };
        // Travel receives the handler, so its results arrive on this thread as messages.
        travel = new Travel(this, handler);
        // The first load uses the "one" mode and shows a progress dialog.
        getTravel(true);

    }

    /**
     * Reconfigures MainActivity's static title-bar widgets on every resume and re-binds their
     * listeners to this activity.
     */
    protected void onResume() {
        super.onResume();
        MainActivity.rightButton.setVisibility(View.GONE);
        MainActivity.leftButton.setVisibility(View.VISIBLE);
        MainActivity.leftButton.setText("刷新");
        MainActivity.imageView.setVisibility(View.VISIBLE);
        MainActivity.imageView.setImageResource(R.drawable.down);
        if (tag.equals("one"))
            MainActivity.titleTextView.setText("游记分享");
        else if (tag.equals("two"))
            MainActivity.titleTextView.setText("活动游记");
        else
            MainActivity.titleTextView.setText("游记收藏");

        MainActivity.leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The left title button reloads the first page of whichever mode is current.
                if (tag.equals("one"))
                    getTravel(true);
                else if (tag.equals("two"))
                    getMoveTravel(true);
                else
                    getFavTravel(true);
            }
        });

        MainActivity.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.imageView.setImageResource(R.drawable.up);
                m_popupWindow.showAsDropDown(v, 0, 0);
            }
        });

        m_popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MainActivity.imageView.setImageResource(R.drawable.down);
            }
        });

        btn_popup_one.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is set before loading, so later refreshes and row clicks follow the new
                // mode.
                tag = "one";
                m_popupWindow.dismiss();
                MainActivity.titleTextView.setText("游记分享");
                getTravel(true);
            }
        });

        btn_popup_two.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tag = "two";
                m_popupWindow.dismiss();
                MainActivity.titleTextView.setText("活动游记");
                getMoveTravel(true);
            }
        });

        btn_popup_three.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tag = "three";
                m_popupWindow.dismiss();
                MainActivity.titleTextView.setText("游记收藏");
                getFavTravel(true);
            }
        });
    }

    public void getTravel(boolean showProgressDialog) {
        clear = true;
        // Passing all nulls requests the first page of the unfiltered review list.
        travel.getTravelList(null, null, null, null, showProgressDialog);
    }

    public void getMoreTravel(boolean showProgressDialog) {
        // The review_id of the last row is the paging cursor. For example, with 10 rows loaded it
        // sends the id of row index 9. With an empty list nothing is requested and the indicators
        // are simply closed.
        if (list.size() != 0) {
            clear = false;
            travel.getTravelList(null,
                    null,
                    (String) list.get(list.size() - 1).get("review_id"),
                    null, showProgressDialog);
        } else
            onLoad();
    }

    public void getMoveTravel(boolean showProgressDialog) {
        clear = true;
        // The "1" in the fourth argument is the only thing that separates this request from
        // getTravel.
        travel.getTravelList(null, null, null, "1", showProgressDialog);
    }

    public void getMoreMoveTravel(boolean showProgressDialog) {
        if (list.size() != 0) {
            clear = false;
            travel.getTravelList(null,
                    null,
                    (String) list.get(list.size() - 1).get("review_id"),
                    "1", showProgressDialog);
        } else
            onLoad();
    }

    public void getFavTravel(boolean showProgressDialog) {
        clear = true;
        travel.getFavTravel(null, null, showProgressDialog);
    }

    public void getMoreFavTravel(boolean showProgressDialog) {
        if (list.size() != 0) {
            clear = false;
            // Favourites are paged by the last row's "num" value rather than by its review_id.
            travel.getFavTravel((String) list.get(list.size() - 1).get("num"),
                    null, showProgressDialog);
        } else
            onLoad();
    }

    /**
     * Closes both the header and footer indicators, whichever one started, and unblocks list
     * touches.
     */
    private void onLoad() {
        isMove = false;
        mPullToRefreshView.onHeaderRefreshComplete();
        mPullToRefreshView.onFooterRefreshComplete();

    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // The flag is raised at once. The next-page request for the current mode runs after a 1000
        // ms delay.
        isMove = true;
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tag.equals("one"))
                    getMoreTravel(false);
                else if (tag.equals("two"))
                    getMoreMoveTravel(false);
                else
                    getMoreFavTravel(false);
            }
        }, 1000);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Same as the footer case, but it reloads the first page of the current mode.
        isMove = true;
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tag.equals("one"))
                    getTravel(false);
                else if (tag.equals("two"))
                    getMoveTravel(false);
                else
                    getFavTravel(false);
            }
        }, 1000);
    }
}
