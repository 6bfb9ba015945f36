/*
 * getView fills one recycled row per Note: avatar, author line, attachment, the travel note or
 * activity it belongs to, time, a check-in card and counts. Because rows are reused, every branch
 * sets each view's visibility and text both ways, so nothing carries over from the note a row
 * showed before. The avatar click listener is attached once, when a row is inflated, and reads the
 * holder's position, which each bind updates, so it always reports the row's current note. Images
 * go through AppContext.mImageWorker, which is given a default image before each load.
 */
package com.brilazo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilazo.Information.ApplicationData;
import com.brilazo.Information.DateFormat;
import com.brilazo.Information.Infor;
import com.brilazo.beans.BizNoteInfo;
import com.brilazo.beans.Note;
import com.brilazo.beans.User;
import com.brilazo.collection.Image;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.List;

/**
 * 动态列表. notes is the caller's own list: the screens add to it, clear it and then call
 * notifyDataSetChanged.
 */
public class NoteAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Image image;
	public List<Note> notes;
	/**
	 * Optional; avatar taps are ignored while this is null.
	 */
	private onNoteItemChildClickListener noteItemChildClickListener;

	public NoteAdapter(Context context, List<Note> notes) {
		this.inflater = LayoutInflater.from(context);
		this.image = new Image(context);
		this.notes = notes;
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_item_note, null);
			viewHolder = new ViewHolder(convertView);
			// A final copy for the anonymous listener, which outlives this call and must see later
			// position updates.
			final ViewHolder holder = viewHolder;
			// 点击头像
			viewHolder.userPicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (noteItemChildClickListener != null) {
						noteItemChildClickListener.onUserPicClick(v, holder.position);
					}
				}
			});
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.position = position;
		Note note = notes.get(position);
		User user = note.getUser();

		// 头像
		String url = image.getRightImage(user.getAvatarId() + "", "c65x65");
		// Users with sex id 1 get the male placeholder; every other value gets the female one.
		AppContext.mImageWorker.defaultImage(user.getUserSexId() == 1 ? R.drawable.male_50 : R.drawable.female_50)
				.loadImage(url, viewHolder.userPicture, ImageView.ScaleType.FIT_XY);
		// 用户名，商家，说
		viewHolder.userTextView.setText(Infor.getUserTextView(user.getUsername(),
				user.getBusyUserId() > 0 ? user.getBusyUserId() + "" : null,
				note.getOperationSay()));

		// 附件：3 图片，2 位置，4 语音，1 链接
		viewHolder.sendRecord.setVisibility(View.GONE);
		// The voice icon is hidden first, so only the voice branch below shows it again; pictures
		// and maps share sendPicture.
		if (note.getNoteAttachId() == 3) {
			viewHolder.sendPicture.setVisibility(View.VISIBLE);
			String pictureUrl = image.getRightImage(note.getNoteImageId() + "",
					ApplicationData.DOWNLOAD_PIC_SIZE);
			AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(
					pictureUrl, viewHolder.sendPicture, ImageView.ScaleType.FIT_XY);
		} else if (note.getNoteAttachId() == 2) {
			viewHolder.sendPicture.setVisibility(View.VISIBLE);
			// 位置的附件是地图图片的完整地址
			AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(
					note.getAttachment(), viewHolder.sendPicture, ImageView.ScaleType.FIT_XY);
		} else if (note.getNoteAttachId() == 4) {
			viewHolder.sendPicture.setVisibility(View.GONE);
			viewHolder.sendRecord.setVisibility(View.VISIBLE);
			viewHolder.sendRecord.setImageResource(R.drawable.precord);
		} else {
			viewHolder.sendPicture.setVisibility(View.GONE);
		}
		// A link (1) is shown as a second line under the text; it sets no picture, so the branch
		// above hides sendPicture.
		if (note.getNoteAttachId() == 1) {
			viewHolder.sendContent.setText(note.getNoteText() + "\n" + note.getAttachment());
		} else {
			viewHolder.sendContent.setText(note.getNoteText());
		}

		// 所属的游记或活动
		if (StringUtils.isEmpty(note.getOperationTitle())) {
			viewHolder.sendText.setVisibility(View.GONE);
			viewHolder.sendTitle.setVisibility(View.GONE);
		} else {
			viewHolder.sendTitle.setVisibility(View.VISIBLE);
			// Without a belonging label, the title is wrapped in the prefix and suffix only when
			// both are non-empty.
			if (StringUtils.isEmpty(note.getOperationBelong())) {
				viewHolder.sendText.setVisibility(View.GONE);
				if (!StringUtils.isEmpty(note.getOperationPrev())
						&& !StringUtils.isEmpty(note.getOperationBack())) {
					viewHolder.sendTitle.setText(note.getOperationPrev()
							+ note.getOperationTitle() + note.getOperationBack());
				} else {
					viewHolder.sendTitle.setText(note.getOperationTitle());
				}
			} else {
				// With a belonging label, the label goes in sendText and the title is always
				// joined with the prefix and suffix.
				viewHolder.sendText.setVisibility(View.VISIBLE);
				viewHolder.sendText.setText(note.getOperationBelong());
				viewHolder.sendTitle.setText(note.getOperationPrev()
						+ note.getOperationTitle() + note.getOperationBack());
			}
		}

		viewHolder.time.setText(DateFormat.getStrTime(note.getAddTime() + ""));

		// 签到相关
		BizNoteInfo bizNoteInfo = note.getBizNoteInfo();
		// The card layout and its picture are toggled together, since the row may be recycled from
		// a note that had one.
		if (bizNoteInfo == null) {
			viewHolder.busyLayout.setVisibility(View.GONE);
			viewHolder.busyPicture.setVisibility(View.GONE);
		} else {
			viewHolder.busyLayout.setVisibility(View.VISIBLE);
			viewHolder.busyPicture.setVisibility(View.VISIBLE);
			String toYou = bizNoteInfo.getText();
			// 最多显示60个字
			if (toYou.length() > 60) {
				// A 75-character text shows its first 54 characters and six dots, 60 in all; texts
				// of 60 characters or fewer show unchanged.
				viewHolder.busyText.setText(toYou.substring(0, 60 - 6) + "......");
			} else {
				viewHolder.busyText.setText(toYou);
			}
			String busyPictureUrl;
			// The picture source in order: an image id through getRightImage, else an image path
			// appended to Infor.PIC_URL, else a fixed default picture.
			if (!StringUtils.isEmpty(bizNoteInfo.getImageId())) {
				busyPictureUrl = image.getRightImage(bizNoteInfo.getImageId(), "c610x290");
			} else if (!StringUtils.isEmpty(bizNoteInfo.getImage())) {
				busyPictureUrl = Infor.PIC_URL + bizNoteInfo.getImage();
			} else {
				busyPictureUrl = Infor.PIC_URL + "/default/review/610x290.jpg";
			}
			AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(
					busyPictureUrl, viewHolder.busyPicture, ImageView.ScaleType.FIT_XY);
		}

		if (note.getClient() != null) {
			viewHolder.client.setText("来自 " + note.getClient().getText());
		} else {
			viewHolder.client.setText("来自网页版");
		}
		// The counts are concatenated with an empty string to make text; an int passed to setText
		// would be taken as a resource id.
		viewHolder.commentNum.setText(note.getCommentCount() + "");
		viewHolder.favNum.setText(note.getFavCount() + "");
		return convertView;
	}

	public void setNoteItemChildClickListener(onNoteItemChildClickListener noteItemChildClickListener) {
		this.noteItemChildClickListener = noteItemChildClickListener;
	}

	/**
	 * 动态条目中子控件的点击
	 */
	public interface onNoteItemChildClickListener {
		/**
		 * 点击了用户头像
		 */
		void onUserPicClick(View v, int position);
	}

	/**
	 * The constructor stores the holder as the row's tag, so getView's recycle branch finds it
	 * with getTag.
	 */
	private static class ViewHolder {
		int position;
		ImageView userPicture;
		TextView userTextView;
		TextView time;
		TextView sendText;
		TextView sendTitle;
		TextView sendContent;
		ImageView sendPicture;
		ImageView sendRecord;
		TextView commentNum;
		TextView favNum;
		TextView client;
		LinearLayout busyLayout;
		TextView busyText;
		ImageView busyPicture;
		public ViewHolder(View convertView) {
			userPicture = (ImageView) convertView.findViewById(R.id.userPicture);
			userTextView = (TextView) convertView.findViewById(R.id.userTextView);
			time = (TextView) convertView.findViewById(R.id.time);
			sendText = (TextView) convertView.findViewById(R.id.sendText);
			sendTitle = (TextView) convertView.findViewById(R.id.sendTitle);
			sendContent = (TextView) convertView.findViewById(R.id.sendContent);
			sendPicture = (ImageView) convertView.findViewById(R.id.sendPicture);
			sendRecord = (ImageView) convertView.findViewById(R.id.sendRecord);
			commentNum = (TextView) convertView.findViewById(R.id.commentNum);
			favNum = (TextView) convertView.findViewById(R.id.favNum);
			client = (TextView) convertView.findViewById(R.id.client);
			busyLayout = (LinearLayout) convertView.findViewById(R.id.busyLayout);
			busyText = (TextView) convertView.findViewById(R.id.busyText);
			busyPicture = (ImageView) convertView.findViewById(R.id.busyPicture);
			convertView.setTag(this);
		}
	}
}
