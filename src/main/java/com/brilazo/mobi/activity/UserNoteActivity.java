/*
 * Shows one user's notes in a pull-to-refresh list and opens a note's detail screen on tap.
 * onCreate builds the views, creates an empty NoteAdapter, reads the userId extra and starts a
 * first load behind a progress dialog; the header and footer pull callbacks start further loads.
 * Every load goes through loadData, whose AsyncTask fetches notes off the main thread and then, on
 * the main thread, replaces or extends the adapter's notes list according to the load type. The
 * back button clears and nulls the adapter, so a task that finishes afterwards changes nothing.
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

import com.brilazo.Information.ApplicationData;
import com.brilazo.Information.DataInterface;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.adapters.NoteAdapter;
import com.brilazo.beans.Note;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户所有的动态
 */
public class UserNoteActivity extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
	private static final String TAG = "UserNoteActivity";
	/**
	 * listView
	 */
	private ListView listView;
	/**
	 * 数据适配器
	 */
	private NoteAdapter noteAdapter;
	/**
	 * 刷新控件
	 */
	private PullToRefreshView pullToRefreshView;
	/**
	 * Load types passed to loadData: only PULL_TO_BOTTOM_REFRESH appends, and only REFRESH
	 * dismisses the progress dialog.
	 */
	private final int PULL_TO_BOTTOM_REFRESH = 1;
	private final int PULL_TO_TOP_REFRESH = 2;
	private final int REFRESH = 0;
	
	private Handler handler;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Defaults to -1 when the starting Intent carries no "userId" extra.
	 */
	private int userId;
	
	/**
	 * leftButton
	 */
	private Button leftButton;

	/**
	 * initView must run first because initData uses listView and progressDialog, and initListener
	 * uses the adapter that initData creates.
	 */
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			initView();//初始化控件
			initData();//初始化数据
			initHandler();
			initListener();//初始化监听器
		}
	
	/**
	 * 初始化监听器
	 */
	private void initListener(){
		pullToRefreshView.setOnFooterRefreshListener(this);
		pullToRefreshView.setOnHeaderRefreshListener(this);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nulling the adapter is what makes onPostExecute of a still-running load return
				// early after the screen is closed.
				noteAdapter.notes.clear();
				noteAdapter.notes = null;
				noteAdapter = null;
				finish();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Note note = noteAdapter.notes.get(position);
				Intent intent = new Intent();
				intent.setClass(UserNoteActivity.this, MoveContent.class);
				intent.putExtra("note_id", note.getNoteId() + "");
				intent.putExtra("fromUser", true);
				String imageUrl = null;
				// Attach id 2 passes the attachment string as the share image URL, attach id 3
				// builds one from the note image id, and any other value sends a null extra.
				if (note.getNoteAttachId() == 2)
					imageUrl = note.getAttachment();
				else if (note.getNoteAttachId() == 3)
					imageUrl = "http://images.example/image/" + note.getNoteImageId()
					+ "?size_type=" + ApplicationData.DOWNLOAD_PIC_SIZE;
				intent.putExtra("share_image_url", imageUrl);
				intent.putExtra("username", note.getUser().getUsername());
				intent.putExtra("title", note.getNoteText());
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
	 */
	private void initData(){
		noteAdapter = new NoteAdapter(this, new ArrayList<Note>());
		listView.setAdapter(noteAdapter);//设置适配器
		userId = getIntent().getIntExtra("userId", -1);
		// The dialog opened here is closed only by a load of type REFRESH, even when that load
		// returns nothing.
		progressDialog.show();
			loadData(userId,-1,-1,REFRESH);
	}
	
	/**
	 * 加载数据
	 */
	private void loadData(int userId,int cols,int previousNoteId,int loadType){
		AsyncTask<Integer, Integer, List<Note>> task = new AsyncTask<Integer, Integer, List<Note>>() {
			private int state;
			@Override
			protected List<Note> doInBackground(Integer... values) {
				// The load type is kept in the task so onPostExecute can read it; AsyncTask makes
				// values set in doInBackground visible there.
				state = values[3];
				List<Note> notes  = null;
				// A user id of 1 takes the own-notes request, which is not given the id; every
				// other id goes to the other-user request.
				if(values[0] == 1)
					notes = DataInterface.requestGetOwnNote(values[1],values[2]);
				else
					notes = DataInterface.requestGetOtherUserNote(values[0],values[1],values[2]);
				return notes;
			}
			@Override
			protected void onPreExecute() {
				//暂空
			}
			@Override
			protected void onPostExecute(List<Note> result) {
				if(noteAdapter == null)
					return;
				pullToRefreshView.onFooterRefreshComplete();
				pullToRefreshView.onHeaderRefreshComplete();
				// A null or empty result leaves the list unchanged; otherwise a bottom pull
				// appends, and REFRESH or a top pull replaces the whole list.
				if(result != null && result.size() > 0){
					if(state != PULL_TO_BOTTOM_REFRESH)
						noteAdapter.notes.clear();
					noteAdapter.notes.addAll(result);
					noteAdapter.notifyDataSetChanged();
				}
				switch(state){
				case REFRESH:
					progressDialog.dismiss();
					break;
				case PULL_TO_BOTTOM_REFRESH:
					// Scrolls one row past the last visible one so that the first appended note
					// comes into view; this case falls through to an empty default.
					listView.smoothScrollToPosition(listView.getLastVisiblePosition() + 1);
				default:
					break;
				}
			}
		};
		task.execute(userId,cols,previousNoteId,loadType);
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		// A custom title has to be requested before setContentView, and its layout set after it.
		requestWindowFeature(android.view.Window.FEATURE_CUSTOM_TITLE);//自定义标题栏
		setContentView(R.layout.messagelayout);//设置布局
		listView = (ListView) findViewById(R.id.messagelist);
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.messagerefresh);
		getWindow().setFeatureInt(android.view.Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		((TextView)findViewById(R.id.title_text)).setText("所有动态");
		listView.setCacheColorHint(0);// 背景色
		leftButton = (Button) findViewById(R.id.left_button);//左边的返回按钮
		leftButton.setText("返回");
		findViewById(R.id.right_button).setVisibility(View.GONE); //右边按钮不需要显示
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("加载数据");
		progressDialog.setMessage("加载中，请稍候");
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		loadData(userId,-1,-1,PULL_TO_TOP_REFRESH);
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 列表为空时没有可作为起点的条目
		if(noteAdapter.getCount() == 0){
			pullToRefreshView.onFooterRefreshComplete();
			return;
		}
		// The last note's index is the paging start, so with 20 notes loaded it is
		// notes.get(19).getIndex().
		loadData(userId,-1,noteAdapter.notes.get(noteAdapter.getCount() - 1).getIndex(),PULL_TO_BOTTOM_REFRESH);
	}
}
