/*
 * Shows saved drafts as rows with content, save time, error reason and an attachment-type icon,
 * plus an optional delete checkbox. The checkbox states are kept in checkedArray, indexed by list
 * position. The checkbox listener is attached once per inflated row and writes through the
 * holder's position, which each bind refreshes. notifyDataSetChanged rebuilds or drops
 * checkedArray according to checkedBoxVisible, so callers set the visibility first and then notify
 * to get a fresh all-false selection sized to the list.
 */
package com.brilazo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.beans.Draft;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.R;

import java.util.List;

public class DraftAdapter extends BaseAdapter {
	
	public List<Draft> drafts;
	/**
	 * One slot per draft, true when that draft is marked for deletion. It becomes null whenever a
	 * notify runs while the box is hidden.
	 */
	private boolean[] checkedArray;
	private boolean checkedBoxVisible ;
	private LayoutInflater layoutInflater;
	
	
	
	public DraftAdapter(Context context ,List<Draft> drafts) {
		super();
		this.drafts = drafts;
		this.checkedArray = new boolean[drafts.size()];
		this.layoutInflater = LayoutInflater.from(context);
		
	}

	@Override
	public int getCount() {
		return drafts.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Draft draft = this.drafts.get(position);
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.draft_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
			viewHolder.position = position;
			final ViewHolder holder = viewHolder;
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// holder.position is read when the check changes, so a recycled row writes
						// to the slot of the draft it currently shows.
						DraftAdapter.this.checkedArray[holder.position] = isChecked ;
					}
				};
			viewHolder.isDelCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// 0 hides the label and 1 to 4 each pick an icon. Any other value leaves the label's
		// visibility and image as the recycled row last had them.
		switch (draft.getAttachmentType()) {
			case 0:
			{
				viewHolder.draftTypeLabel.setVisibility((View.GONE));
			}
				break;
			case 1:
			{
				viewHolder.draftTypeLabel.setVisibility((View.VISIBLE));
				viewHolder.draftTypeLabel.setImageResource(R.drawable.pic);
			}
				break;
			case 2:
			{
				viewHolder.draftTypeLabel.setVisibility((View.VISIBLE));
				viewHolder.draftTypeLabel.setImageResource(R.drawable.map);
			}	
				break;
			case 3:
			{
				viewHolder.draftTypeLabel.setVisibility((View.VISIBLE));
				viewHolder.draftTypeLabel.setImageResource(R.drawable.record);
			}	
			   break;
			case 4:
			{
				viewHolder.draftTypeLabel.setVisibility((View.VISIBLE));
				viewHolder.draftTypeLabel.setImageResource(R.drawable.web);
			}	
			   break;
			default:
				break;
		}
		// Must come before setChecked below. setChecked fires the change listener, which writes
		// checkedArray at holder.position, so a stale position would copy this row's state into
		// another draft's slot.
		viewHolder.position = position;
		viewHolder.draftContent.setText(draft.getContentText());
		viewHolder.draftSaveTime.setText(StringUtils.getFormatTimeFromSystem(draft.getAddTime()));
		viewHolder.draftState.setText(draft.getErrorReason());
		if(isCheckedBoxVisible()){
			viewHolder.isDelCheckBox.setVisibility((View.VISIBLE));
			// Requires checkedArray to be non-null and at least position+1 long.
			// notifyDataSetChanged guarantees this once checkedBoxVisible has been set to true.
			viewHolder.isDelCheckBox.setChecked(this.checkedArray[position]);
		}else{
			viewHolder.isDelCheckBox.setVisibility((View.GONE));
		}
		
		return convertView;
	}

	/**
	 * @return the checkedBoxVisible
	 */
	public boolean isCheckedBoxVisible() {
		return checkedBoxVisible;
	}

	/**
	 * @param checkedBoxVisible the checkedBoxVisible to set
	 */
	public void setCheckedBoxVisible(boolean checkedBoxVisible) {
		this.checkedBoxVisible = checkedBoxVisible;
		
	}

	/**
	 * @return the checkedArray
	 */
	public boolean[] getCheckedArray() {
		return checkedArray;
	}

	@Override
	public void notifyDataSetChanged() {
		if(checkedBoxVisible){
			// For example, with 5 drafts and the box visible, a new boolean[5] of all false
			// replaces any earlier marks. With the box hidden, the array becomes null and
			// getCheckedArray returns null.
			this.checkedArray = new boolean[drafts.size()];
		}else{
			this.checkedArray = null;
		}
		super.notifyDataSetChanged();
	}

	public static class ViewHolder {
		public int position;
		public TextView draftContent;
		public TextView draftState;
		public TextView draftSaveTime;
		public CheckBox isDelCheckBox;
		public ImageView draftTypeLabel;
		
		public ViewHolder(View convertView){
			super();
			this.draftContent = (TextView)convertView.findViewById(R.id.drafts_content);
			this.draftState = (TextView)convertView.findViewById(R.id.draft_error_reason);
			this.draftSaveTime = (TextView)convertView.findViewById(R.id.draft_save_time);
			this.draftTypeLabel = (ImageView)convertView.findViewById(R.id.draft_type_label);
			this.isDelCheckBox = (CheckBox)convertView.findViewById(R.id.isDel);
		}
	}
}
