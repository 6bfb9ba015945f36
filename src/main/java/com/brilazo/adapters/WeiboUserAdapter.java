/*
 * Shows Weibo friends in a grid and keeps the set of chosen ones, at most MAX_SELECT. A tap on a
 * row, or a call to setItemChecked, goes through toggle. toggle edits hasSelectPosition, redraws
 * the grid with notifyDataSetChanged, then reports the position, the slot in hasSelectPosition and
 * the direction to the OnFriendsGridViewItemClick listener. Selection is keyed by userIdInList, so
 * a chosen friend keeps its hook when users is replaced.
 */
package com.brilazo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.beans.WeiboUser;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 微博好友网格. users is the list shown (the invite screen refills it when searching);
 * hasSelectPosition holds the chosen friends, at most 5, as their userIdInList, in the order they
 * were chosen. A tap on a friend chooses or unchooses it.
 */
public class WeiboUserAdapter extends BaseAdapter {
	/**
	 * 最多可以选择的好友个数
	 */
	private static final int MAX_SELECT = 5;

	private Context context;
	public List<WeiboUser> users;
	public List<Integer> hasSelectPosition = new ArrayList<Integer>();
	private OnFriendsGridViewItemClick onFriendsGridViewItemClick;

	/**
	 * The invite screen creates the adapter while it is itself being constructed, before it has
	 * a base context, so the inflater is only looked up in getView.
	 */
	public WeiboUserAdapter(ArrayList<WeiboUser> users, Context context) {
		this.users = users;
		this.context = context;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.friends_list_adapter, null);
			viewHolder = new ViewHolder(convertView);
			// The click listener is attached once per inflated row and reads holder.position at
			// click time, so a recycled row toggles the friend it currently shows.
			final ViewHolder holder = viewHolder;
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle(holder.position, users.get(holder.position).userIdInList);
				}
			});
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Updated on every bind, so the row's click listener always sees the current position.
		viewHolder.position = position;
		WeiboUser user = users.get(position);
		AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(user.userPicPath,
				viewHolder.userPic, ImageView.ScaleType.FIT_XY);
		viewHolder.userName.setText(user.nick);
		// The int is boxed to Integer, so contains compares ids by value.
		if (hasSelectPosition.contains(user.userIdInList)) {
			viewHolder.hook.setVisibility(View.VISIBLE);
		} else {
			viewHolder.hook.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Unchooses the friend with this userIdInList (a tap on its thumbnail).
	 */
	public void setItemChecked(int userIdInList) {
		// Stays -1 when the friend is not in users, as after a search that leaves it out; toggle
		// still runs and the listener receives -1 as the position.
		int position = -1;
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).userIdInList == userIdInList) {
				position = i;
				break;
			}
		}
		toggle(position, userIdInList);
	}

	/**
	 * Removes a chosen friend, or adds one while fewer than 5 are chosen, and tells the listener
	 * which slot of hasSelectPosition changed.
	 */
	private void toggle(int position, int userIdInList) {
		// indexOf boxes the int and searches by value, while remove below takes an int and
		// therefore removes by index.
		int hasSelectIndex = hasSelectPosition.indexOf(userIdInList);
		boolean isAdd;
		if (hasSelectIndex >= 0) {
			// Entries after the removed slot shift down one. Example: with [7, 3, 9] chosen,
			// removing 3 reports index 1 and leaves [7, 9].
			hasSelectPosition.remove(hasSelectIndex);
			isAdd = false;
		} else {
			// With 5 already chosen, choosing another does nothing: there is no redraw and no
			// callback.
			if (hasSelectPosition.size() >= MAX_SELECT) {
				return;
			}
			hasSelectPosition.add(userIdInList);
			hasSelectIndex = hasSelectPosition.size() - 1;
			isAdd = true;
		}
		// The redraw runs before the callback, so the hooks already match hasSelectPosition when
		// the listener is called.
		notifyDataSetChanged();
		if (onFriendsGridViewItemClick != null) {
			onFriendsGridViewItemClick.onClick(position, hasSelectIndex, isAdd);
		}
	}

	public void setOnFriendsGridViewItemClick(OnFriendsGridViewItemClick onFriendsGridViewItemClick) {
		this.onFriendsGridViewItemClick = onFriendsGridViewItemClick;
	}

	/**
	 * 好友网格项点击
	 */
	public interface OnFriendsGridViewItemClick {
		/**
		 * @param position 网格中的位置
		 * @param hasSelectIndex 在hasSelectPosition中的下标：加入时是新加的一项，去掉时是被去掉的一项（后面的前移）
		 * @param isAdd true为选中，false为取消
		 */
		void onClick(int position, int hasSelectIndex, boolean isAdd);
	}

	private static class ViewHolder {
		int position;
		ImageView userPic;
		ImageView hook;
		TextView userName;
		public ViewHolder(View convertView) {
			userPic = (ImageView) convertView.findViewById(R.id.user_pic);
			hook = (ImageView) convertView.findViewById(R.id.add_frient_hook);
			userName = (TextView) convertView.findViewById(R.id.username);
			// Storing the holder as the tag here is what lets getView fetch it from a recycled
			// row.
			convertView.setTag(this);
		}
	}
}
