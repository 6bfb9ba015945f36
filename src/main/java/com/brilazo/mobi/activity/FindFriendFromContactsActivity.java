/*
 * Lists the phone's contacts, marks those whose numbers belong to registered users, and lets the
 * user follow them or send them an SMS invite. onCreate builds the views, then the Handler, then
 * the data, then the listeners; initListener needs the adapter that initData creates. initData
 * starts a worker thread that reads the contacts, posts them, asks the server which numbers are
 * registered, and posts again with registered contacts first. Follow and short-link requests also
 * run on threads started by timeConsumingTask and report back through the Handler's message codes,
 * which update the adapter list, allContacts, registers and hasSelect.
 */
package com.brilazo.mobi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.adapters.ContactsAdapter;
import com.brilazo.adapters.ContactsAdapter.OnContactsItemChildClick;
import com.brilazo.adapters.ContactsAdapter.OnItemCheckeChange;
import com.brilazo.beans.Contacts;
import com.brilazo.beans.Contacts.ContactsRegisterInfo;
import com.brilazo.beans.User;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class FindFriendFromContactsActivity extends BaseActivity {

	/**
	 * Codes shared by task labels and Handler messages; READ_AND_CHECK_CONTACTS only selects a
	 * task and is never handled as a message.
	 */
	private static final int READ_CONTACTS_COMPLETE = 0;
	private static final int CHECK_CONTACTS_COMPLETE = 1;
	private static final int ADD_FLLOW = 2;
	private static final int TURN_TO_SHORT_URL = 4;
	private static final int READ_AND_CHECK_CONTACTS = 3;

	private EditText keyWords;
	private View overlayBg;
	private ContactsAdapter contactsAdapter;
	private ListView listView;
	/**
	 * Search source for updateResult, filled once when the first contact read arrives.
	 */
	private List<Contacts> allContacts;
	private Handler handler;
	private Button backButton;
	private Button multipleChoiceBtn;
	private Button searchButton;
	/**
	 * Phone numbers picked for a group invite.
	 */
	private List<String> hasSelect;
	/**
	 * Contacts with at least one number matching a registered user, rebuilt by checkContacts and
	 * always listed first.
	 */
	private List<Contacts> registers;
	/**
	 * "username" and "url" are placeholders replaced when the SMS is built.
	 */
	private static final String inviteText="我用“漫游”手机APP买景区门票、吃住都有优惠！我是username，好玩儿赶紧来！ url ";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initHandler();
		initData();
		initListener();
	}

	/**
	 * Created on the main thread so worker threads can hand results back for UI updates.
	 */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case READ_CONTACTS_COMPLETE:
					// First pass: raw contacts are shown before the server answers; allContacts
					// keeps these same objects, so register info that checkContacts later writes
					// into them also shows up in search results.
					contactsAdapter.contactsList.clear();
					contactsAdapter.contactsList.addAll(registers);
					contactsAdapter.contactsList.addAll((List<Contacts>) msg.obj);
					contactsAdapter.notifyDataSetChanged();
					allContacts.addAll(contactsAdapter.contactsList);
					break;

				case CHECK_CONTACTS_COMPLETE:
					// Second pass: registered contacts first, then the rest (checkContacts has
					// already removed the registered ones from msg.obj), and the dialog opened by
					// initData is closed.
					contactsAdapter.contactsList.clear();
					contactsAdapter.contactsList.addAll(registers);
					contactsAdapter.contactsList.addAll((List<Contacts>) msg.obj);
					contactsAdapter.notifyDataSetChanged();
					closeProgressDialog();
					break;

				case ADD_FLLOW:
					// msg.obj carries the success or failure text; redrawing shows the number info
					// updated on the worker thread.
					closeProgressDialog();
					showShortToast(msg.obj.toString());
					contactsAdapter.notifyDataSetChanged();
					break;
					
				case TURN_TO_SHORT_URL : 
					//发送短信
					StringBuilder builder=new StringBuilder();
						// Each selected number is followed by ";", e.g. 111 and 222 give
						// "smsto:111;222;". A single contact's invite (arg1 its position) goes to its
						// one number alone.
						if(msg.arg1>=0){
							builder.append(contactsAdapter.contactsList.get(msg.arg1).getNumbers().get(0)+";");
						}else{
							for(String number : hasSelect){
								builder.append(number+";");
							}
						}
					// ACTION_SENDTO with an smsto URI opens the messaging app with the recipients
					// filled in and the body passed in "sms_body".
					Uri smsToUri = Uri.parse("smsto:"+builder.toString());
					Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,smsToUri);
					// Example: with user name A and short link L the body becomes the invite text
					// with A and L in place of the placeholders.
					String inviteMessage=inviteText.replace("username", Infor.getUserName()).replace("url", msg.obj.toString());
					intent.putExtra("sms_body", inviteMessage);
					showShortToast("打开发送信息页,请稍候");
					startActivity(intent);
					closeProgressDialog();
					break;
					
				}
			}
		};
	}

	/**
	 * The progress dialog is posted to run after the current work on the main thread, while the
	 * contact read starts at once.
	 */
	private void initData() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				getProgressDialog("读取通讯录", "请稍候", true, null).show();
			}
		});
		timeConsumingTask(READ_AND_CHECK_CONTACTS);
		contactsAdapter = new ContactsAdapter(this, new ArrayList<Contacts>());
		allContacts = new ArrayList<Contacts>();
		registers = new ArrayList<Contacts>();
		hasSelect=new ArrayList<String>();
		listView.setAdapter(contactsAdapter);
		overlayBg.setVisibility(View.GONE);
		backButton.setText("返回");
	}

	/**
	 * args[0] is the task label, parsed from its text form with -1 as the default; the rest depend
	 * on the label: ADD_FLLOW takes user id, number and list position, TURN_TO_SHORT_URL takes the
	 * long link, the position (-1 for a group invite) and one more int. Each call starts a new
	 * thread with its own Message.
	 */
	private void timeConsumingTask(Object... args) {
		final int label = StringUtils.toInt(args[0].toString(), -1);
		Thread thread = new Thread() {
			Message msg = Message.obtain();

			@Override
			public void run() {
				switch (label) {
				case ADD_FLLOW:
					int friendId = StringUtils.toInt(args[1].toString(), -1);
					String phoneNumber = args[2].toString();
				    int position=StringUtils.toInt(args[3].toString(), -1);
					int code = DataInterface.requestToFllowOtherUser(friendId);
					msg.what = ADD_FLLOW;
					if (code == DataInterface.ADD_FLLOW_RESPONSE_CODE_SUCCESS) {
						msg.obj = "关注成功";
						// On success the number is recorded as followed in the adapter item, and
						// the same record is updated in allContacts and registers so search and
						// later rebuilds show it too.
						Contacts contacts = contactsAdapter.contactsList.get(position);
						contacts.putNumberInfo(phoneNumber, new ContactsRegisterInfo(true, true, phoneNumber, friendId));
						allContacts.get(allContacts.indexOf(contacts)).putNumberInfo(phoneNumber, new ContactsRegisterInfo(true, true, phoneNumber, friendId));
						registers.get(registers.indexOf(contacts)).putNumberInfo(phoneNumber, new ContactsRegisterInfo(true, true, phoneNumber, friendId));
					} else {
						msg.obj = "关注失败";
					}
					handler.sendMessage(msg);
					break;

				case READ_AND_CHECK_CONTACTS:
					checkContacts();
					break;
					
				case TURN_TO_SHORT_URL :
					Log.i("contacts_debug", "invite");
					// The server turns the long invite link into a short one; arg1 tells the
					// Handler whether to text one contact or every number in hasSelect.
					msg.obj=DataInterface.requestToTurnShortUrl(args[1].toString());
					msg.what=TURN_TO_SHORT_URL;
					msg.arg1=StringUtils.toInt(args[2].toString(), -1);
					msg.arg2=StringUtils.toInt(args[3].toString(), 0);
					handler.sendMessage(msg);
					break;
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs on the worker thread. Numbers are sent as one comma-joined string, e.g. a contact with
	 * 111 and 222 gives "111,222,".
	 */
	protected void checkContacts() {
		StringBuffer numberString = new StringBuffer();
		List<Contacts> contacts = Contacts.parseContactsContentResolverToContacts();
		Message msg = Message.obtain();
		msg.obj = contacts;
		msg.what = READ_CONTACTS_COMPLETE;
		handler.sendMessage(msg);
		for (Contacts contact : contacts) {
			for (String string : contact.getNumbers()) {
				numberString.append(string + ",");
			}
		}
		int userId = StringUtils.toInt(Infor.getUser_id(), -1);
		List<User> isRegisters = DataInterface.requestToSearchUserByTel(userId, numberString.toString());
		registers.clear();
		for (Contacts contact : contacts) {
			int registerCount = 0;
			// A null server answer is treated as no registered users.
			if (isRegisters == null) {
				isRegisters=new ArrayList<User>();
			}
			for (User registerNumber : isRegisters) {
				// Users without a phone number can't match and are skipped.
				if (registerNumber==null||registerNumber.getPhoneNumber() == null) {
					continue;
				}
				// Each contact number equal to a user's number gets register info with that user's
				// follow state and id; one match is enough to move the contact into registers.
				for (String string : contact.getNumbers()) {
					if (registerNumber.getPhoneNumber().equals(string)) {
						ContactsRegisterInfo contactsRegisterInfo = new ContactsRegisterInfo(true, registerNumber.isFollow(), string, registerNumber.getUserId());
						contact.putNumberInfo(string, contactsRegisterInfo);
						registerCount++;
					}
				}
			}
			if (registerCount > 0) {
				registers.add(contact);
			}
		}
		// Registered contacts leave the plain list so the second message shows each contact once.
		for (Contacts contacts2 : registers) {
			contacts.remove(contacts2);
		}
		msg = Message.obtain();
		msg.obj = contacts;
		msg.what = CHECK_CONTACTS_COMPLETE;
		handler.sendMessage(msg);
	}

	private void initListener() {
		contactsAdapter.setOnContactsItemChildClick(new OnContactsItemChildClick() {
			@Override
			public void onClick(int position) {
				onClickToRequest(position);
			}
		});
		
		contactsAdapter.setOnItemCheckeChange(new OnItemCheckeChange() {
			@Override
			public void onClick(int position, boolean isChecked) {
				// Only a contact's first number is tracked here, e.g. a contact with 111 and 222
				// adds or removes just 111.
				contactsAdapter.contactsList.get(position).setAdapterItemChecked(isChecked);
				if(isChecked){
					hasSelect.add(contactsAdapter.contactsList.get(position).getNumbers().get(0));
				}else{
					hasSelect.remove(contactsAdapter.contactsList.get(position).getNumbers().get(0));
				}
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// A hidden checkbox sends the tap to the follow/invite request; a contact with
				// several numbers is unchecked (dropping all its numbers from hasSelect) or gets
				// the number choice dialog; a single-number contact simulates a tap on its
				// checkbox.
				CheckBox view2 = (CheckBox) view.findViewById(R.id.select_btn);
				if (view2.getVisibility() == View.GONE) {
					onClickToRequest(position);
					return  ;
				}else if(contactsAdapter.contactsList.get(position).getNumbers().size()>1){
					if(view2.isChecked()){
						for(String phoneNum:contactsAdapter.contactsList.get(position).getNumbers()){
							if(hasSelect.contains(phoneNum)){
								hasSelect.remove(phoneNum);
							}
						}
						contactsAdapter.contactsList.get(position).setAdapterItemChecked(false);
						view2.setChecked(false);
					}else{
						showChoiceDialog(contactsAdapter.contactsList.get(position),position,false);
					}
					return  ;
				}else{
					view2.performClick();
				} 
			}
		});

		keyWords.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Every change of the search text refilters the list.
				updateResult();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		multipleChoiceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Group invite: position -1 makes the Handler text every number in hasSelect.
				if (hasSelect.size() > 0) {
					getProgressDialog("请稍候", "请求中请稍候", true, null).show();
					 timeConsumingTask(TURN_TO_SHORT_URL,"http://invite.example/join?invite_id="+Infor.getUser_id(),-1,0);

				}else{
					Toast.makeText(FindFriendFromContactsActivity.this, "至少邀请一个", Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}

	/**
	 * No registered number: invite, directly for one number or through the choice dialog for
	 * several. Some registered numbers not yet followed: follow, likewise. When every registered
	 * number is followed (e.g. register count 2, friend count 2) nothing happens.
	 */
	private void onClickToRequest(int position) {
		Contacts contacts = contactsAdapter.contactsList.get(position);
		if (contacts.getRegisterCount() == 0) {
			if(contacts.getNumbers().size()>1){
				showChoiceDialog(contacts,position,false);
			}else{
			    getProgressDialog("请稍候", "请求中请稍候", true, null).show();
			    timeConsumingTask(TURN_TO_SHORT_URL,"http://invite.example/join?invite_id="+Infor.getUser_id(),position,0);
			}
		} else if(contacts.getFriendCount()<contacts.getRegisterCount()){
			if(contacts.getNumbers().size()>1){
				showChoiceDialog(contacts,position,false);
			}else{
			  getProgressDialog("请稍候", "请求中请稍候", true, null).show();
			  String phoneNumber=contacts.getNumbers().get(0);
			  // registerIds holds the server user id stored for that number by checkContacts.
			  int userId=contacts.getNumberInfo().get(phoneNumber).registerIds;
			  timeConsumingTask(ADD_FLLOW, userId, phoneNumber, position);
			}
		}
	}
	
	/**
	 * Android requires the custom title feature to be requested before setContentView.
	 */
	private void initView() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.find_friends_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		TextView titleName = (TextView) findViewById(R.id.title_text);
		titleName.setText("查找用户");

		backButton = (Button) findViewById(R.id.left_button);
		// The title bar's right button serves as the group invite button.
		multipleChoiceBtn=(Button)findViewById(R.id.right_button);
		multipleChoiceBtn.setText("邀请");
		keyWords = (EditText) findViewById(R.id.search_key_words);
		overlayBg = findViewById(R.id.overlay_bg);
		listView = (ListView) findViewById(R.id.contacts_list);
		searchButton = (Button) findViewById(R.id.search_button);
	}

	/**
	 * Digits match any number containing the key (e.g. "138"), letters match the toneless
	 * lowercase pinyin of the name, anything else matches the name text. An empty key matches
	 * neither pattern and contains("") is true, so every contact is shown. Registered matches are
	 * inserted at index 0, so they come first, in reverse order.
	 */
	private void updateResult() {
		String key = keyWords.getText().toString();
		boolean isNum = key.matches("[0-9]+");
		boolean isLetter = key.matches("[A-Za-z]+");
		contactsAdapter.contactsList.clear();
		if (isNum) {
			for (Contacts contacts : allContacts) {
				int count = 0;
				for (String str : contacts.getNumbers()) {
					if (str.contains(key)) {
						count++;
					}
				}
				if (count > 0) {
					if(contacts.getRegisterCount()>0){
						contactsAdapter.contactsList.add(0,contacts);
					}else{
						contactsAdapter.contactsList.add(contacts);
					}
				}
			}
		} else if (isLetter) {
			HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
			format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
			format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			format.setVCharType(HanyuPinyinVCharType.WITH_V);
			try {
				for (Contacts contacts : allContacts) {
					// Syllables are joined with no separator and ü is written as v, so a name
					// whose pinyin is "zhangsan" matches "san" but not "zs".
					String string = PinyinHelper.toHanyuPinyinString(contacts.getName(), format, "").toLowerCase();
					if (string.contains(key.toLowerCase())) {
						if(contacts.getRegisterCount()>0){
							contactsAdapter.contactsList.add(0,contacts);
						}else{
							contactsAdapter.contactsList.add(contacts);
						}
					}
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
		} else {
			for (Contacts contacts : allContacts) {
				if (contacts.getName().toLowerCase().contains(key.toLowerCase())) {
					if(contacts.getRegisterCount()>0){
						contactsAdapter.contactsList.add(0,contacts);
					}else{
						contactsAdapter.contactsList.add(contacts);
					}
				}
			}
		}
		contactsAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds one dialog item per number, labeled invite, follow or followed from that number's
	 * register info.
	 */
	private void showChoiceDialog(final Contacts contacts,final int position,final boolean isMultiple){
		
		final String[] numbers = contacts.getNumbers().toArray(new String[contacts.getNumbers().size()]);
		final String[] itemStrings = new String[numbers.length];
		// holds the index of the item currently selected in the dialog
		final Map<String, Object> valueMap = new HashMap<String, Object>();
		// Starts at 0 to match the item preselected by setSingleChoiceItems.
		valueMap.put("itemId", 0);
		ContactsRegisterInfo numberInfo = null;
		for (int i = 0; i < itemStrings.length; i++) {
			numberInfo = null;
			if (contacts.getNumberInfo() != null) {
				if(contacts.getNumberInfo() != null){
					numberInfo = contacts.getNumberInfo().get(numbers[i]);
				}else{
					numberInfo = null;
				}
			}
			String str = null;
			// No info means the number is not registered; isFriend false means registered but not
			// followed.
			if (numberInfo == null) {
				str = "邀请" + numbers[i];
			} else if (!numberInfo.isFriend) {
				str = "+关注" + numbers[i];
			} else {
				str = "已关注" + numbers[i];
			}
			itemStrings[i] = str;
		}
		AlertDialog dialog = new AlertDialog.Builder(this).setSingleChoiceItems(itemStrings, 0, null).setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An unregistered number is added to hasSelect and the row is checked for the
				// later group invite; a registered unfollowed number starts a follow request; a
				// followed number does nothing.
				final int itemId = (Integer) valueMap.get("itemId");
				ContactsRegisterInfo numberInfo = null;
				if (contacts.getNumberInfo() != null) {
					numberInfo = contacts.getNumberInfo().get(numbers[itemId]);
				}
				if (numberInfo == null) {
					  hasSelect.add(numbers[itemId]);
					  contactsAdapter.contactsList.get(position).setAdapterItemChecked(true);
					  contactsAdapter.notifyDataSetChanged();
				} else if (!numberInfo.isFriend) {
					getProgressDialog("请稍候", "请求中请稍候", true, null).show();
					int userId=numberInfo.registerIds;
					timeConsumingTask(ADD_FLLOW,userId, numbers[itemId],position);
				}
			}
		}).create();
		dialog.setTitle("选择");
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		ListView lv = dialog.getListView();
		// The choice list was given no listener, so the selected index is recorded here for the
		// confirm button to read.
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				valueMap.put("itemId", arg2);
			}
		});
		dialog.show();
	}	
}
