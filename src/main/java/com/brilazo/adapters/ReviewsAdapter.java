/*
 * Binds each Review of a shared list to a travel_item row: cover picture, title, writer, time, the
 * activity it belongs to, and two counts. getView reuses recycled rows through a ViewHolder kept
 * as the row's tag, so every view is set again on every bind. Covers load through
 * AppContext.mImageWorker. While isBusy is true a null address is passed, so only the punch
 * drawable shows, and rows bound then keep that picture until they are bound again.
 */
package com.brilazo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.Information.DateFormat;
import com.brilazo.Information.Infor;
import com.brilazo.beans.Review;
import com.brilazo.collection.Image;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.List;

/**
 * 游记列表. reviewsList is the caller's own list, changed by the screens before
 * notifyDataSetChanged.
 */
public class ReviewsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Image image;
	public List<Review> reviewsList;
	/**
	 * true while the list flings: rows bound then show the default picture and load nothing.
	 */
	public boolean isBusy = false;

	public ReviewsAdapter(Context context, List<Review> reviewsList) {
		this.inflater = LayoutInflater.from(context);
		this.image = new Image(context);
		this.reviewsList = reviewsList;
	}

	@Override
	public int getCount() {
		return reviewsList.size();
	}

	@Override
	public Object getItem(int position) {
		return reviewsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a freshly inflated row builds a ViewHolder; a recycled row brings back the holder
		// stored in its tag, still showing the previous item's texts until they are overwritten
		// below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.travel_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Review review = reviewsList.get(position);
		// 游记封面，review_image_id为"0"时没有图片，用默认图片
		if (isBusy) {
			// 滑动中只显示默认图片（地址为空时不加载）
			AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(null,
					holder.reviewPicture, ImageView.ScaleType.FIT_XY);
		} else {
			String urlString;
			// Example: id "4512" becomes getRightImage("4512", "c610x220"), while an empty id or
			// "0" falls to the fixed default path under Infor.PIC_URL.
			if (!StringUtils.isEmpty(review.getReviewImageId())
					&& !review.getReviewImageId().equals("0")) {
				urlString = image.getRightImage(review.getReviewImageId(), "c610x220");
			} else {
				urlString = Infor.PIC_URL + "/default/review/610x290.jpg";
			}
			AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(urlString,
					holder.reviewPicture, ImageView.ScaleType.FIT_XY);
		}
		holder.title.setText(review.getReviewTitle());
		if (review.getUser() != null) {
			holder.writer.setText(review.getUser().getUsername());
		} else {
			holder.writer.setText("默认名称");
		}
		// addTime is turned into text with + "" before formatting, and a space is appended after
		// the formatted time.
		holder.time.setText(DateFormat.getTravelStrTime(review.getAddTime() + "") + " ");
		// 所属活动
		if (review.getTravel() == null) {
			// Both branches set visibility because a recycled row may have been hidden or shown
			// for the previous review.
			holder.belong.setVisibility(View.GONE);
		} else {
			holder.belong.setVisibility(View.VISIBLE);
			holder.belong.setText("所属活动 :《" + review.getTravel().getTravelTitle() + "》");
		}
		// The comment count shown is getCommendCount; both counts become text via + "".
		holder.commentNum.setText(review.getCommendCount() + "");
		holder.favNum.setText(review.getFavoritesCount() + "");
		return convertView;
	}

	/**
	 * Caches the seven child views of one row, so findViewById runs once per inflated row rather
	 * than on every bind.
	 */
	private static class ViewHolder {
		ImageView reviewPicture;
		TextView title;
		TextView writer;
		TextView time;
		TextView belong;
		TextView commentNum;
		TextView favNum;
		public ViewHolder(View view) {
			reviewPicture = (ImageView) view.findViewById(R.id.travel_item_user_img);
			title = (TextView) view.findViewById(R.id.travel_item_title);
			writer = (TextView) view.findViewById(R.id.travel_item_writer);
			time = (TextView) view.findViewById(R.id.travel_item_time);
			belong = (TextView) view.findViewById(R.id.travel_item_belong);
			commentNum = (TextView) view.findViewById(R.id.travel_item_commentNum);
			favNum = (TextView) view.findViewById(R.id.travel_item_favNum);
		}
	}
}
