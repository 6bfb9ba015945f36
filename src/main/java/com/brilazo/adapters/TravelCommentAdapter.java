/*
 * Builds one layout_comment_item row per Comment, filling avatar, name, client, time and text,
 * then appends a secondtravelcomment view for every reply. Rows are never recycled, so the
 * ViewHolder only saves repeated lookups within one call. Touch listeners on the avatar, the name
 * and the reply area set flags on the bound Comment and return false. The same press therefore
 * still reaches the list's item click, which finds the flags already set.
 */
package com.brilazo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilazo.Information.DateFormat;
import com.brilazo.Information.Infor;
import com.brilazo.beans.Comment;
import com.brilazo.beans.Comments;
import com.brilazo.collection.Image;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.List;

/**
 * 游记评论列表: each comment with its replies. Touching the avatar or the name marks the comment
 * with setReply(true), touching the reply area marks it as a second comment; the touch then goes
 * on to the list, whose item click reads the marks.
 */
public class TravelCommentAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Comment> list;
	private Image image;

	public TravelCommentAdapter(List<Comment> list, Context context) {
		this.list = list;
		this.image = new Image(context);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Always a new row: the replies are added into holder.layout, and a recycled row would
		// still hold the old ones.
		convertView = inflater.inflate(R.layout.layout_comment_item, null);
		ViewHolder holder = new ViewHolder(convertView);
		// Declared final so the touch listeners below can capture it; each listener writes to this
		// position's Comment.
		final Comment comment = list.get(position);

		View.OnTouchListener replyListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN sets the flag, and it comes before the click the list fires on
				// release; this adapter only ever sets the flag to true.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					comment.setReply(true);
				}
				// Returning false leaves the event unconsumed, so the row is still pressed and
				// clicked as usual.
				return false;
			}
		};
		holder.userPicture.setOnTouchListener(replyListener);
		holder.user.setOnTouchListener(replyListener);
		holder.commentlayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					comment.setSecondCooment(true);
				}
				return false;
			}
		});

		// A comment with no user gets the female_50 placeholder and a fixed name. Otherwise the
		// avatar loads at "c65x65", with male_50 as fallback only when user_sex_id is exactly "1",
		// and female_50 for any other value, null included.
		if (comment.getUserisnull()) {
			holder.userPicture.setImageResource(R.drawable.female_50);
			holder.user.setText("默认名称");
		} else {
			String urlString = image.getRightImage(comment.getAvatar_id(), "c65x65");
			AppContext.mImageWorker.defaultImage("1".equals(comment.getUser_sex_id()) ? R.drawable.male_50 : R.drawable.female_50)
					.loadImage(urlString, holder.userPicture, ImageView.ScaleType.FIT_XY);
			holder.user.setText(Infor.getUserTextView(comment.getUser_username(), null, ""));
		}
		// A comment without a client is shown as sent from the web version; otherwise its client
		// text follows "来自".
		if (comment.getClientisnull()) {
			holder.from.setText("来自网页版");
		} else {
			holder.from.setText("来自" + comment.getClient_text());
		}
		holder.time.setText(DateFormat.getStrTime(comment.getAddtime()));
		holder.sendMsg.setText(comment.getComment_text());

		// 二级评论，编号大的在前
		List<Comments> commentslist = comment.getCommentslist();
		if (commentslist == null || commentslist.size() == 0) {
			holder.layout.setVisibility(View.GONE);
		} else {
			// Walks from the last reply to the first: with three replies, views are added for
			// indexes 2, 1, 0, so index 0 ends up at the bottom of holder.layout.
			for (int i = commentslist.size() - 1; i >= 0; i--) {
				Comments comments = commentslist.get(i);
				// Each reply gets its own inflated view appended to holder.layout, which is why
				// the row itself has to be inflated fresh on every call.
				View view = inflater.inflate(R.layout.secondtravelcomment, null);
				TextView user = (TextView) view.findViewById(R.id.secondtravelUserTextView);
				TextView sendMsg = (TextView) view.findViewById(R.id.secondtravelCommentText);
				TextView time = (TextView) view.findViewById(R.id.travelTime);
				TextView from = (TextView) view.findViewById(R.id.travelFrom);
				ImageView lines = (ImageView) view.findViewById(R.id.line);
				// 最后一条不显示分割线
				if (i == 0) {
					lines.setVisibility(View.GONE);
				}
				user.setText(Infor.getUserTextView(comments.getComments_user_name(), null, ""));
				time.setText(DateFormat.getStrTime(comments.getComments_addtime()));
				from.setText("来自  " + comments.getComments_client_text());
				sendMsg.setText(comments.getComments_comment_text());
				holder.layout.addView(view);
			}
		}
		return convertView;
	}

	/**
	 * Holds the row's views after one lookup each; it is never stored as a tag, because rows are
	 * never reused.
	 */
	private static class ViewHolder {
		ImageView userPicture; //用户图片
		TextView user;//用户名称
		TextView time;//日期
		TextView from;//来自:web client
		TextView sendMsg;//评论内容
		LinearLayout layout;//二级评论
		LinearLayout commentlayout;//回复
		public ViewHolder(View v) {
			userPicture = (ImageView) v.findViewById(R.id.travelUserPicture);
			commentlayout = (LinearLayout) v.findViewById(R.id.travelSendSencondComment);
			user = (TextView) v.findViewById(R.id.travelUserTextView);
			time = (TextView) v.findViewById(R.id.travelTime);
			from = (TextView) v.findViewById(R.id.travelFrom);
			sendMsg = (TextView) v.findViewById(R.id.travelCommentText);
			layout = (LinearLayout) v.findViewById(R.id.travelLayout);
		}
	}
}
