/*
 * Reads the phone's address book into one Contacts object per contact id, each holding its
 * normalized, distinct numbers. Registration info from the server is attached later, number by
 * number, with putNumberInfo. getRegisterCount and getFriendCount then count over that info, and
 * adapterItemChecked holds the row's check state for a list screen. The number list and the info
 * map are handed out as held, so a caller that changes them changes the contact.
 */
package com.brilazo.beans;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.brilazo.mobi.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机通讯录中的一个联系人及其号码. equals is left as identity: the contacts screen finds the same
 * object again in several lists with indexOf and remove.
 */
public class Contacts {
	private String name;
	/**
	 * Distinct numbers in provider order. A contact is only created once a non-empty number is
	 * read, so this list is never empty.
	 */
	private List<String> numbers = new ArrayList<String>();
	/**
	 * 号码对应的注册信息，只有注册过的号码才有; null until the first putNumberInfo.
	 */
	private Map<String, ContactsRegisterInfo> numberInfo;
	private boolean adapterItemChecked;

	public String getName() {
		return name;
	}

	public List<String> getNumbers() {
		return numbers;
	}

	/**
	 * A second put for the same number replaces the earlier info. Keys only line up with
	 * getNumbers when they are in formatNumber's form.
	 */
	public void putNumberInfo(String number, ContactsRegisterInfo contactsRegisterInfo) {
		if (numberInfo == null) {
			numberInfo = new HashMap<String, ContactsRegisterInfo>();
		}
		numberInfo.put(number, contactsRegisterInfo);
	}

	/**
	 * Contacts whose numbers never got info keep a null map here, so callers must check for null.
	 */
	public Map<String, ContactsRegisterInfo> getNumberInfo() {
		return numberInfo;
	}

	/**
	 * 已注册的号码个数
	 */
	public int getRegisterCount() {
		// Counts numbers, not users: two registered numbers of one contact count as 2.
		int count = 0;
		if (numberInfo != null) {
			for (ContactsRegisterInfo info : numberInfo.values()) {
				if (info.isRegister) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * 已注册且已关注的号码个数
	 */
	public int getFriendCount() {
		int count = 0;
		if (numberInfo != null) {
			for (ContactsRegisterInfo info : numberInfo.values()) {
				// An entry with isFriend set but isRegister false is not counted.
				if (info.isRegister && info.isFriend) {
					count++;
				}
			}
		}
		return count;
	}

	public boolean isAdapterItemChecked() {
		return adapterItemChecked;
	}

	public void setAdapterItemChecked(boolean adapterItemChecked) {
		this.adapterItemChecked = adapterItemChecked;
	}

	/**
	 * 读取手机通讯录: every phone number of the contacts provider, grouped per contact, in the
	 * provider's order by name. Numbers lose spaces, '-' and a leading +86, so they match the
	 * numbers the server knows. Never null.
	 */
	public static List<Contacts> parseContactsContentResolverToContacts() {
		// Keyed by contact id. The LinkedHashMap keeps first-seen order, which is the DISPLAY_NAME
		// order of the query, even when one contact's rows are not adjacent.
		Map<Long, Contacts> contactsMap = new LinkedHashMap<Long, Contacts>();
		ContentResolver resolver = AppContext.myApplication.getContentResolver();
		// Phone rows give one row per number, so a contact with three numbers yields three rows
		// that are merged below. A null cursor gives an empty list.
		Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[] {
				Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				Phone.DISPLAY_NAME);
		if (cursor != null) {
			try {
				int idIndex = cursor.getColumnIndex(Phone.CONTACT_ID);
				int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
				int numberIndex = cursor.getColumnIndex(Phone.NUMBER);
				while (cursor.moveToNext()) {
					String number = formatNumber(cursor.getString(numberIndex));
					// Rows whose number is empty after formatting are skipped, so a contact with
					// no usable number never appears.
					if (number.length() == 0) {
						continue;
					}
					long id = cursor.getLong(idIndex);
					Contacts contacts = contactsMap.get(id);
					if (contacts == null) {
						contacts = new Contacts();
						// The name comes from the first row seen for that id.
						contacts.name = cursor.getString(nameIndex);
						// 没有名字的联系人用号码作为名字
						if (contacts.name == null) {
							contacts.name = number;
						}
						contactsMap.put(id, contacts);
					}
					// Duplicates are removed after formatting: "138 0000 0000" and
					// "+8613800000000" become one entry.
					if (!contacts.numbers.contains(number)) {
						contacts.numbers.add(number);
					}
				}
			} finally {
				// The cursor is closed even when a read throws, but the exception still reaches
				// the caller.
				cursor.close();
			}
		}
		return new ArrayList<Contacts>(contactsMap.values());
	}

	/**
	 * "+86 138-0000 0000" gives "13800000000".
	 */
	private static String formatNumber(String number) {
		if (number == null) {
			// "" is what the caller treats as a row to skip.
			return "";
		}
		number = number.replace(" ", "").replace("-", "");
		// Only a leading "+86" is removed, and only after spaces and dashes are gone, so "+ 86
		// 138" still loses it. Other prefixes such as "0086" stay.
		if (number.startsWith("+86")) {
			number = number.substring(3);
		}
		return number;
	}

	/**
	 * 号码的注册信息
	 */
	public static class ContactsRegisterInfo {
		public boolean isRegister;
		public boolean isFriend;
		/**
		 * 该号码注册的用户id
		 */
		public int registerIds;

		public ContactsRegisterInfo(boolean isRegister, boolean isFriend,
				String phoneNumber, int registerIds) {
			this.isRegister = isRegister;
			this.isFriend = isFriend;
			this.registerIds = registerIds;
		}
	}
}
