/*
 * Backs a list of activity names: each row is inflated once, then recycled with its ViewHolder,
 * and every bind resets the row to unselected. The row id equals the position, and getItem returns
 * the name string itself.
 */
package com.brilazo.Information;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.mobi.R;

import java.util.List;

/**
 * 活动选择列表: one row per activity name with a check icon. The choosing screen shows and hides
 * the icons itself through each row's ViewHolder, kept in the row's tag.
 */
public class ActivityAdapter extends BaseAdapter {
	LayoutInflater inflater;
	List<String> list;
	/**
	 * Read and flipped by ActivityChooseActivity when the selected row is tapped again: true means
	 * the next tap on it selects it. Each new list starts with nothing selected.
	 */
	public static boolean isClick = true;

	public ActivityAdapter(Context context, List<String> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		isClick = true;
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
		// Positions serve as ids, so an id does not follow its name when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// With a null parent, the list supplies the row's layout parameters instead of those
			// declared on the root of layout_item.
			convertView = inflater.inflate(R.layout.layout_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			// Recycled rows already carry the holder that was stored when they were first
			// inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(list.get(position));
		// 默认不显示选中图标
		holder.icon.setVisibility(View.INVISIBLE);
		return convertView;
	}

	public static class ViewHolder {
		public TextView name;//活动名称
		public ImageView icon;//选中图标
		public ViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.tv_activity);
			icon = (ImageView) view.findViewById(R.id.iv_pick);
		}
	}
}
