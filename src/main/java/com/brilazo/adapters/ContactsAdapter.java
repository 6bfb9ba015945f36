/*
 * Binds contacts to list rows that offer either an invite checkbox or a follow action, chosen from
 * each contact's register and friend counts. Rows are recycled through a ViewHolder that tags
 * itself onto its view. Listeners are attached once per inflated row and read the holder's
 * position at click time, which getView refreshes on every bind. Clicks are forwarded to the
 * OnContactsItemChildClick and OnItemCheckeChange callbacks set by the owner.
 */
package com.brilazo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brilazo.beans.Contacts;
import com.brilazo.mobi.R;

import java.util.List;

public class ContactsAdapter extends BaseAdapter{
	
	public List<Contacts> contactsList;
	/**
	 * Sized to the list at construction and exposed through a getter and setter. getView never
	 * reads or writes it, so the checkbox state shown in rows comes from
	 * Contacts.isAdapterItemChecked.
	 */
	private boolean[] checkedArray;
	
	private LayoutInflater inflater;
	private OnContactsItemChildClick onContactsItemChildClick;
	private OnItemCheckeChange onItemCheckeChange;
	
	public ContactsAdapter(Context context,List<Contacts> contactsList){
		this.checkedArray = new boolean[contactsList.size()];
		this.contactsList = contactsList;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return contactsList.size();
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
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.contacts_list_item, null);
			viewHolder = new ViewHolder(convertView);
			viewHolder.position = position;
			final ViewHolder holder = viewHolder;
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				  // The callback is looked up at click time, so it may be set after rows exist; if
				  // none is set, the click is ignored.
				  if(onContactsItemChildClick!=null){
					  onContactsItemChildClick.onClick(holder.position);
				  }
				}
			};
			viewHolder.operation.setOnClickListener(clickListener);
			View.OnClickListener checkBoxListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// onItemCheckeChange is called directly, so it must be set before any checkbox
					// click can reach this listener.
					onItemCheckeChange.onClick(holder.position, ((CheckBox)v).isChecked());
				}
			};
			viewHolder.multipleChoice.setOnClickListener(checkBoxListener);
			// setOnClickListener makes a view clickable, so this call must come after it to turn
			// that back off. The checkbox then leaves its clicks to the surrounding row.
			viewHolder.multipleChoice.setClickable(false);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		Contacts contacts = this.contactsList.get(position);
		// Updated on every bind, whether the row is new or recycled, so the listeners created with
		// the row report the position the row shows now.
		viewHolder.position = position;
		viewHolder.contactsName.setText(contacts.getName());
		
		// A contact with no registrations shows the checkbox, with its state from
		// isAdapterItemChecked, and hides the operation button; the invite text and orange colour
		// are set on that button but stay unseen. For example, registerCount 3 and friendCount 1
		// gives "+关注" in blue, while 2 and 2 falls through to the gray "已关注".
		if(contacts.getRegisterCount()==0){
			viewHolder.operation.setText("邀请");
			viewHolder.operation.setTextColor(inflater.getContext().getResources().getColor(R.color.orange));
			viewHolder.multipleChoice.setVisibility((View.VISIBLE));
			viewHolder.operation.setVisibility((View.GONE));
			viewHolder.multipleChoice.setChecked(contacts.isAdapterItemChecked());
		}else if(contacts.getRegisterCount()>contacts.getFriendCount()){
			viewHolder.operation.setText("+关注");
			viewHolder.operation.setVisibility((View.VISIBLE));
			viewHolder.multipleChoice.setVisibility((View.GONE));
			viewHolder.operation.setTextColor(inflater.getContext().getResources().getColor(R.color.blue));
		}else{
			viewHolder.operation.setVisibility((View.VISIBLE));
			viewHolder.multipleChoice.setVisibility((View.GONE));
			viewHolder.operation.setText("已关注");
			viewHolder.operation.setTextColor(Color.GRAY);
		}
		return convertView;
	}
	/**
	 * @return the onContactsItemChildClick
	 */
	public OnContactsItemChildClick getOnContactsItemChildClick() {
		return onContactsItemChildClick;
	}

	/**
	 * @param onContactsItemChildClick the onContactsItemChildClick to set
	 */
	public void setOnContactsItemChildClick(
			OnContactsItemChildClick onContactsItemChildClick) {
		this.onContactsItemChildClick = onContactsItemChildClick;
	}

	/**
	 * @return the checkedArray
	 */
	public boolean[] getCheckedArray() {
		return checkedArray;
	}

	/**
	 * @param checkedArray the checkedArray to set
	 */
	public void setCheckedArray(boolean[] checkedArray) {
		this.checkedArray = checkedArray;
	}

	/**
	 * @return the onItemCheckeChange
	 */
	public OnItemCheckeChange getOnItemCheckeChange() {
		return onItemCheckeChange;
	}

	/**
	 * @param onItemCheckeChange the onItemCheckeChange to set
	 */
	public void setOnItemCheckeChange(OnItemCheckeChange onItemCheckeChange) {
		this.onItemCheckeChange = onItemCheckeChange;
	}

	public static class ViewHolder{
		public  TextView contactsName;
		public  CheckBox multipleChoice;
		public  TextView operation;
		public  int position;
		public ViewHolder(View convertView){
			super();
			contactsName = (TextView)convertView.findViewById(R.id.contacts_name);
			operation = (TextView)convertView.findViewById(R.id.operation_button);
			multipleChoice = (CheckBox)convertView.findViewById(R.id.select_btn);
			convertView.setTag(this);
		}
	}
	
	public interface OnItemCheckeChange{
		void onClick(int position,boolean checked);
	}
	
	public interface OnContactsItemChildClick{
		void onClick(int position);
	}
}
