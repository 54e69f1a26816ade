/*
 * Lets the user pick device contacts that have phone numbers and submit them as new members of a
 * book through the background service. On creation it reads the book id and an optional header
 * from the launching intent. It loads every phone-bearing contact once into contactInfos, and
 * mirrors a filtered subset into showContactInfos, which the list adapter renders. Typing in the
 * search box re-filters that subset, and checking a row records the choice on the shared
 * ContactInfo and fetches its number lazily. The finish button either cancels when nothing is
 * selected or shows a wait dialog and starts the service, whose broadcast reply closes the
 * activity or shows the error.
 */
package me.hada.onenote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import me.hada.onenote.data.TextUtil;
import me.hada.onenote.service.OneNoteService;
import me.hada.onenote.service.net.ErrorCode;
import me.hada.onenote.ui.WaitDlg;

public class SelectContactActivity extends Activity {
	// in
	public static final String kActivityHeaderText = "header";
	public static final String kNames = "names";
	public static final String kPhones = "phones";

	/**
	 * Re-filters the visible list after every edit, using the whole text now in the box; the clear
	 * button's setText("") also lands here and restores the full list.
	 */
	private class SearchEditListener implements TextWatcher {


		@Override
		public void afterTextChanged(Editable s) {
			freshContactList(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

	/**
	 * Cached child views of one row, stored as the row view's tag so getView and the item-click
	 * handler reach the checkbox without new lookups.
	 */
	private class ViewHolder {
		public CheckBox check;
		public TextView name;
	}

	/**
	 * One contact row; the same instance sits in both the full and the filtered lists, so its
	 * checked state survives re-filtering. phoneNum stays null until the contact is first checked.
	 */
	private class ContactInfo {
		ContactInfo(String name, String id) {
			this.name = name;
			checked = false;
			this.id = id;
		};

		private boolean checked;
		String name;
		String id;
		/**
		 * Primary sort key from the contacts provider, the only text the search filter matches
		 * against.
		 */
		private String sortName;
		String phoneNum;

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public String getName() {
			return name;
		}

		public String getSortName() {
			return sortName;
		}

		public void setSortName(String sortName) {
			this.sortName = sortName;
		}

	}

	/**
	 * Renders showContactInfos, so any change to that list must be followed by
	 * notifyDataSetChanged; the item id is just the position.
	 */
	private class ContactItemListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return showContactInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return showContactInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only newly inflated rows get the shared check listener; recycled rows keep theirs
			// and just receive a new tag below.
			if (convertView == null) {
				convertView = lf.inflate(R.layout.view_contact_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.contactName);
				holder.check = (CheckBox) convertView
						.findViewById(R.id.contactCheck);
				holder.check
						.setOnCheckedChangeListener(SelectContactActivity.this.listener);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			ContactInfo item = showContactInfos.get(position);
			holder.name.setText(item.getName());
			// The tag is set before setChecked so that, if the recycled checkbox changes state,
			// the listener writes to this row's ContactInfo and not the one it showed before.
			holder.check.setTag(item);
			holder.check.setChecked(item.isChecked());
			return convertView;
		}

	}

	/**
	 * Used both to order the contact query and as the text searched by isMatch.
	 */
	private static final String kSortName = ContactsContract.Data.SORT_KEY_PRIMARY;
	private static final String TAG = "SelectContactActivity";
	private LayoutInflater lf;
	private ArrayList<ContactInfo> contactInfos;
	private ArrayList<ContactInfo> showContactInfos;
	private EditText searchEdit;
	private View bnClearSearchText;
	private ListView contactList;
	private Button bnOk;
	/**
	 * Number shown on the finish button, adjusted by row clicks in the list.
	 */
	private int selectCount;
	private CompoundButton.OnCheckedChangeListener listener;
	private ContactItemListAdapter adapter;
	private String bookId;
	private String header;
	private WaitDlg waitDlg;
	private BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contact);
		{
			Intent intent = getIntent();
			bookId=intent.getStringExtra("bookId");
			
			// A missing book id only produces a toast; the activity carries on.
			if (bookId == null) {
				Toast toast = Toast.makeText(this, "没有bookId", Toast.LENGTH_LONG);
				toast.show();
			}
            if(intent.hasExtra(kActivityHeaderText))
            	header=intent.getStringExtra(kActivityHeaderText);
			
		}
		// Order matters: contacts and the check listener must exist before initViews builds the
		// adapter, and freshContactList needs the clear button from getViews and the adapter from
		// initViews.
		contactInfos = queryContacts();
		showContactInfos =new ArrayList<ContactInfo>();
		initData();
		lf = getLayoutInflater();
		getViews();
		initViews();
		// Null search text fills the visible list with every loaded contact and hides the clear
		// button.
		freshContactList(null);
		waitDlg=new WaitDlg(this);
        // Reply for the add-member request; a missing error code counts as success, which returns
        // RESULT_OK and closes, otherwise the error_desc text is toasted and the selection stays
        // for another try.
        receiver=new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				waitDlg.dismiss();
				int errorCode=intent.getIntExtra(OneNoteService.kErrorCode, ErrorCode.OK);
				if(errorCode==ErrorCode.OK){
					SelectContactActivity.this.setResult(Activity.RESULT_OK);
					finish();
				}else{
					Toast toast=Toast.makeText(SelectContactActivity.this, intent.getStringExtra("error_desc"), Toast.LENGTH_LONG);
					toast.show();
				}
				
			}
        	
        };
        // Only broadcasts whose action equals the intent_add_member string resource reach the
        // receiver.
        IntentFilter filter=new IntentFilter(getString(R.string.intent_add_member));
        registerReceiver(receiver, filter);
		
	}
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		waitDlg.clear();
		super.onDestroy();
	}
	private void initData() {
		// Shared by every row checkbox; the row's ContactInfo comes from the checkbox tag set in
		// getView. The phone number is queried on the first check only and kept afterwards, even
		// if the row is unchecked.
		listener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				ContactInfo item = (ContactInfo) buttonView.getTag();
				item.setChecked(isChecked);
				if(isChecked&&item.phoneNum==null)
					item.phoneNum=queryPhoneNum(item.id);
			}
		};
		
	}
	
	/**
	 * Finds the first raw contact for the contact id, then that raw contact's first phone row, and
	 * returns the number passed through TextUtil.formatPhoneNum; returns null when either lookup
	 * finds no row. Runs on the thread that called it, here the UI thread via the check listener.
	 */
	private String queryPhoneNum(String id){
		ContentResolver cr = getContentResolver();
		Cursor rawContactsIdCur = cr.query(
				ContactsContract.RawContacts.CONTENT_URI, null,
				ContactsContract.RawContacts.CONTACT_ID + "=?",
				new String[] { id }, null);
		String ret=null;
		if (rawContactsIdCur.moveToFirst()) {

			String rawContactsId = rawContactsIdCur
					.getString(rawContactsIdCur
							.getColumnIndex(ContactsContract.RawContacts._ID));
			// The first cursor is closed on both branches before returning.
			rawContactsIdCur.close();

			Cursor phoneCur = cr
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
									+ "=?", new String[] { rawContactsId }, null);
			String phoneNum = null;
			if (phoneCur.moveToFirst()) {
				phoneNum = phoneCur
						.getString(phoneCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			phoneCur.close();
			if(phoneNum!=null){
				phoneNum=TextUtil.formatPhoneNum(phoneNum);
			}
			ret=phoneNum;
		} else {
			rawContactsIdCur.close();
		}
		return ret;
	}
	
	private void getViews() {
		bnOk = (Button) findViewById(R.id.bnFinishSelect);
		contactList = (ListView) findViewById(R.id.contactList);
		searchEdit = (EditText) findViewById(R.id.editSearchText);
		bnClearSearchText=findViewById(R.id.bnClearSearch);
	}

	private void initViews() {
		if(header!=null)
			((TextView)findViewById(R.id.textHeader)).setText(header);
		adapter = new ContactItemListAdapter();
		contactList.setAdapter(adapter);
		searchEdit.addTextChangedListener(new SearchEditListener());
		bnClearSearchText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
		bnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Walks the full contact list rather than the filtered one, so checked contacts
				// hidden by the current search are still sent; names and phones stay
				// index-aligned.
				ArrayList<String> names = new ArrayList<String>();
				ArrayList<String> phones = new ArrayList<String>();
				for (ContactInfo ele : contactInfos) {
					if (ele.isChecked()) {
						names.add(ele.name);
						phones.add(ele.phoneNum);
					}
				}
				// With nothing checked the activity cancels without contacting the service.
				if(names.isEmpty()){
					setResult(RESULT_CANCELED);
					finish();					
				}else{
					waitDlg.show("添加成员中", null);
					
					// The outcome arrives later through the broadcast receiver registered in
					// onCreate.
					Intent intent=new Intent(SelectContactActivity.this,OneNoteService.class);
					intent.putExtra(OneNoteService.kOperator, OneNoteService.kOpAddMember);
					intent.putStringArrayListExtra("passports", phones);
					intent.putStringArrayListExtra("nicknames", names);
					intent.putExtra("bookId", bookId);
					startService(intent);
				}

			}
		});
		selectCount = 0;
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggling the row's checkbox also fires the shared check listener, which updates
				// the ContactInfo.
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.check.setChecked(!holder.check.isChecked());
				if (holder.check.isChecked())
					++selectCount;
				else
					--selectCount;

				updateSelectCount(selectCount);
			}
		});
		updateSelectCount(selectCount);
	}

	private void updateSelectCount(int selectCount) {
		bnOk.setText("完成(选择" + selectCount + "个)");
	}


	/**
	 * Reads all contacts ordered by sort key and keeps those whose HAS_PHONE_NUMBER value parses
	 * above zero, e.g. "1" is kept and "0" skipped.
	 */
	private ArrayList<ContactInfo> queryContacts() {
		Log.v(TAG, "start query");
		ArrayList<ContactInfo> infos = new ArrayList<ContactInfo>();
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, kSortName);
		int nameIdx = cursor
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		int idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		int sortNameIdx = cursor.getColumnIndex(kSortName);
		if (cursor.moveToFirst()) {
			do {
				if (Integer
						.parseInt(cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					String name = cursor.getString(nameIdx);
					String id = cursor.getString(idIdx);
					ContactInfo info = new ContactInfo(name, id);
					info.setSortName(cursor.getString(sortNameIdx));
					infos.add(info);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		Log.v(TAG, "end query");
		return infos;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * Rebuilds showContactInfos from contactInfos: null or empty text shows everything and hides
	 * the clear button, otherwise only contacts whose sort key matches are kept.
	 */
	private void freshContactList(String searchText){
		showContactInfos.clear();
		if(searchText==null||searchText.length()==0){
			bnClearSearchText.setVisibility(View.INVISIBLE);
			for(ContactInfo ele:contactInfos)
				showContactInfos.add(ele);
		}else{
			bnClearSearchText.setVisibility(View.VISIBLE);
			for(ContactInfo ele:contactInfos){
				if(isMatch(searchText, ele.sortName))
					showContactInfos.add(ele);
			}
		}
		adapter.notifyDataSetChanged();
	}
	// Matches when every character of the upper-cased search word occurs somewhere in the
	// upper-cased text.
	private boolean isMatch(String searchWord,String text){
		String key=searchWord.toUpperCase();
		String upperText=text.toUpperCase();

		boolean ret=true;
		// Order and repetition are ignored: "ba" matches text "ABC", and "aa" matches any text
		// with one A.
		for(int i=0;i!=key.length();++i){
			int ch=key.codePointAt(i);
			if(-1	== upperText.indexOf(ch,0)){
				ret=false;
				break;
			}
		}
		return ret;
	}


}
