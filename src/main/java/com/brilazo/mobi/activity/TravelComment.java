/*
 * Lists the comments on one travel review, whose id comes from the intent extra "review_id", and
 * lets the user post a comment on the review or a reply to another comment. Loads and posts go
 * through Comment, which reports back to the handler. what 0 fills or extends the list through
 * JSONParser, and what 1 reloads from the first page. Replies to a comment are written in
 * TravelComment2, launched for result with request code 1000. The returned text is posted in
 * onActivityResult against the comment at the saved row position. Taps on a row are told apart by
 * static flags on TravelCommentAdapter.
 */
package com.brilazo.mobi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.Information.TravelCommentAdapter;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.collection.Comment;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelComment extends BaseActivity implements View.OnClickListener,
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
    ListView listView;
    PullToRefreshView mPullToRefreshView;

    Button travelCommentButton;
    EditText travelEditText;
    Button travelEditButton;

    Comment comment;
    TravelCommentAdapter travelCommentAdapter;
    public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    Handler handler;
    boolean clear = true;
    Map<String, Object> jsonMap;

    public static boolean is = false;

    String review_id;

    /**
     * The row index saved when a reply to a comment starts. onActivityResult reads it to find the
     * comment_id being replied to.
     */
    int position;

    private boolean isMove = false;

    InputMethodManager mInputMethodManager;
    /**
     * -1 means no reply is in progress. 0 means a reply to a comment through TravelComment2. 1
     * means a comment on the review through the inline box. sendComment posts only in mode 1.
     */
    int replyMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        review_id = getIntent().getStringExtra("review_id");

        // The custom title feature must be requested before setContentView, and setFeatureInt must
        // come after it, or the title layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.travelcomment);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title);

        Button left_Button = (Button) findViewById(R.id.left_button);
        TextView title_Text = (TextView) findViewById(R.id.title_text);
        Button right_Button = (Button) findViewById(R.id.right_button);

        left_Button.setText("返回");
        left_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title_Text.setText("游记评论");
        right_Button.setVisibility(View.GONE);

        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.travel_comment_refresh);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);

        listView = (ListView) findViewById(R.id.travel_comment_listview);

        travelCommentButton = (Button) findViewById(R.id.travelCommentButton);
        travelCommentButton.setOnClickListener(this);

        travelEditText = (EditText) findViewById(R.id.travelEditText);
        travelEditButton = (Button) findViewById(R.id.travelEditButton);

        listView.setCacheColorHint(0);

        travelCommentAdapter = new TravelCommentAdapter(TravelComment.this,
                list);
        listView.setAdapter(travelCommentAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                //点击评论回复别人的评论
                if (TravelCommentAdapter.isSecondComment) {
                    // Records the mode and the row position before launching the editor, so the
                    // result can be matched to this comment.
                    replyMode = 0;
                    TravelComment.this.position = position;
                    Intent intent = new Intent(TravelComment.this,
                            TravelComment2.class);
                    startActivityForResult(intent, 1000);
                }
                //点击其他位置时收起输入框
                else {
                    travelEditButton.setVisibility(View.VISIBLE);
                    travelEditText.setVisibility(View.GONE);
                    travelEditText.setText("");
                }
                //点击个人头像跳转的事件处理
                if (TravelCommentAdapter.isChecked) {
                    // Compares the row's top-level user_id with the logged-in user. A match opens
                    // the user's own tab in MainActivity (tagNum 4). Otherwise OtherUserActivity
                    // opens with the nested user's id, parsed to int with -1 as fallback.
                    if (list.get(position).get("user_id")
                            .equals(Infor.getUser_id())) {
                        Intent intent = new Intent(TravelComment.this,
                                MainActivity.class);
                        intent.putExtra("tagNum", 4);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(TravelComment.this,
                                OtherUserActivity.class);
                        intent.putExtra("userId", StringUtils.toInt(
                                (String) ((HashMap<String, Object>) list.get(position).get(
                                        "user")).get("user_id"), -1));
                        intent.putExtra("userName",
                                (String) ((HashMap<String, Object>) list.get(position)
                                        .get("user"))
                                        .get("user_name"));
                        intent.putExtra("followme", true);
                        startActivity(intent);
                    }
                    // Resets the flag so the next row tap is not taken as another avatar tap.
                    TravelCommentAdapter.isChecked = false;
                }
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return isMove;
            }
        });

        travelEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (travelEditText.hasFocus()) {
                    mInputMethodManager.showSoftInput(v, 0);
                    // 如果焦点离开了EditText,则将掉下去的键盘收回去
                } else {
                    mInputMethodManager.hideSoftInputFromWindow(
                            v.getWindowToken(), 0);// 隐藏掉下去的键盘
                }
            }
        });

        travelEditButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The inline box always targets the review itself, so replyMode becomes 1 here.
                travelEditText.setHint("回复此游记");
                travelEditButton.setVisibility(View.GONE);
                travelEditText.setVisibility(View.VISIBLE);
                travelEditText.requestFocus();
                replyMode = 1;
            }
        });

        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Runs for every message, whatever its what, so the input row is collapsed and
                // emptied after both loads and sends.
                mInputMethodManager.hideSoftInputFromWindow(
                        travelEditText.getWindowToken(), 0);// 隐藏掉下去的键盘
                travelEditText.setText("");
                travelEditButton.setVisibility(View.VISIBLE);
                travelEditText.setVisibility(View.GONE);
                switch (msg.what) {
                case 0:
                    if (clear)
                        list.clear();
                    JSONParser.getCommentList((Map<String, Object>) msg.obj,
                            list);
                    travelCommentAdapter.notifyDataSetChanged();
                    onLoad();
                    break;
                case 1:
                    // A full reload from the first page with a progress dialog.
                    getTravelComment(true);
                    break;
                default:
                    break;
                }
            }
        };
        comment = new Comment(this, handler);
        getTravelComment(true);

    }

    public void getTravelComment(boolean showProgressDialog) {
        clear = true;
        // With no cursor, this requests the first page of comments for review_id.
        comment.getComment("2", review_id, null, null, "1",
                showProgressDialog);
    }

    public void getMoreTravelComment(boolean showProgressDialog) {
        // The last row's comment_id is the paging cursor. With an empty list nothing is requested
        // and the indicators are just closed.
        if (list.size() != 0) {
            clear = false;
            comment.getComment("2", review_id, (String) list.get(
                    list.size() - 1).get("comment_id"), null, "1",
                    showProgressDialog);
        } else
            onLoad();
    }

    public void sendComment() {
        // Posts the untrimmed box text against the review. Replies to comments do not pass through
        // here; they are sent from onActivityResult.
        if (replyMode == 1)
            comment.sendComment("2", review_id, travelEditText.getText()
                    .toString(), false);
    }

    @Override
    public void onClick(View v) {
        if (v == travelCommentButton) {
            // Validation works on the trimmed text. An all-space entry counts as empty, and 141
            // trimmed characters are rejected while 140 pass.
            if (travelEditText.getText().toString().trim().equals("")) {
                Dialog.createNewDialog(this,
                        "请输入评论的内容");
            } else if (travelEditText.getText().toString().trim().length() > 140) {
                Dialog.createNewDialog(this,
                        "评论内容不能超过140字");
            } else
                sendComment();
        }
    }

    /**
     * Ends both refresh indicators and lets the list take touches again.
     */
    private void onLoad() {
        isMove = false;
        mPullToRefreshView.onHeaderRefreshComplete();
        mPullToRefreshView.onFooterRefreshComplete();
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Blocks list touches at once. The next page is requested after a 1000 ms delay.
        isMove = true;
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getMoreTravelComment(false);
            }
        }, 1000);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Blocks list touches at once and reloads the first page after a 1000 ms delay.
        isMove = true;
        mPullToRefreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                getTravelComment(false);
            }
        }, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 1000:

            // Only RESULT_OK carries text. Leaving the editor with its back button gives no
            // result, so nothing is sent.
            if (resultCode == RESULT_OK) {
                String str = data.getExtras().getString("comment");
                // Type "3" posts the text as a reply to the comment at the row position saved when
                // the editor was opened.
                comment.sendComment("3", (String) list.get(position).get(
                        "comment_id"), str, false);
            }
            break;
        default:
            break;
        }
    }

}
