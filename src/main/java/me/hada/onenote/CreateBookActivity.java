/*
 * Collects a book name, checks it, and asks OneNoteService to create the book, then waits for the
 * service's reply broadcast. The create button validates the name with TextUtil and calls
 * createBook, which shows a cancellable wait dialog and starts the service with the create
 * operator. The receiver registered in onCreate handles the reply. On success it opens
 * SelectContactActivity with the returned bookId and finishes. On failure it closes the dialog and
 * shows the error text. onDestroy clears the dialog and unregisters the receiver.
 */
package me.hada.onenote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import me.hada.onenote.data.TextUtil;
import me.hada.onenote.service.OneNoteService;
import me.hada.onenote.service.net.ErrorCode;
import me.hada.onenote.ui.WaitDlg;

public class CreateBookActivity extends Activity {

	
	/**
	 * Request code that onActivityResult matches; results with any other code are ignored.
	 */
	private static final int kSelectMemberToAdd = 13;
	
	private View bnCreate;
	private EditText editBookname;
	private WaitDlg waitDlg;
	
	private BroadcastReceiver receiver;
	private String bookId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_book);
		getViews();
		initViews();
		
		waitDlg = new WaitDlg(this);
		
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, final Intent data) {
				// A broadcast without the error-code extra falls back to ErrorCode.OK, so it is
				// treated as success.
				int result = data.getIntExtra(OneNoteService.kErrorCode, ErrorCode.OK);
				if (result==ErrorCode.OK){
					Intent intent=new Intent(CreateBookActivity.this, SelectContactActivity.class);
					// The id is forwarded under the same key to SelectContactActivity. Finishing
					// afterwards removes this form, so back from the next screen does not return
					// here.
					bookId=data.getStringExtra("bookId");
					intent.putExtra("bookId", bookId);
					startActivity(intent);
					finish();
				}
				else{
					// Only the failure path dismisses the dialog here; on success the activity
					// finishes and onDestroy clears it.
					waitDlg.dismiss();
					Toast toast = Toast.makeText(CreateBookActivity.this,  getString(R.string.toast_create_book_fail_head) + data.getStringExtra("error_desc") , Toast.LENGTH_LONG);
					toast.show();
				}
			}
		};
		// The action comes from a string resource and has to match the action OneNoteService
		// broadcasts after a create request, or onReceive never runs.
		IntentFilter filter = new IntentFilter(getString(R.string.intent_service_create_book));
		registerReceiver(receiver,filter);
	}
	@Override
	protected void onDestroy() {
		waitDlg.clear();
		// Pairs with registerReceiver in onCreate; broadcasts arriving after this are no longer
		// delivered to this activity.
		unregisterReceiver(receiver);
		
		super.onDestroy();
	}
	
	private void getViews(){
		editBookname = (EditText) findViewById(R.id.editCreateBookName);
		bnCreate = findViewById(R.id.bnCreateBook);
	}
	
	private void initViews(){
		
		bnCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String bookName = editBookname.getText().toString();
				if (!TextUtil.checkBookName(bookName)){
					Toast toast = Toast.makeText(CreateBookActivity.this, getString(R.string.toast_bookname_format_error), Toast.LENGTH_SHORT);
					toast.show();
				}else{
					createBook(bookName);
				}
			}
		});
		editBookname.requestFocus();
		
		InputFilter[] filters= new InputFilter[1];
		// Caps typed input at 10 characters before TextUtil.checkBookName runs on click.
		filters[0] = new InputFilter.LengthFilter(10);
		editBookname.setFilters(filters);
	}
	
	private void createBook(String bookName){
		waitDlg.show("创建中", new WaitDlg.WaitDlgCancelListener() {
			
			@Override
			public void onDlgCancel() {
				waitDlg.dismiss();
				// ask the service to cancel the running request
				Intent intent = new Intent(CreateBookActivity.this,OneNoteService.class);
				intent.putExtra(OneNoteService.kOperator, OneNoteService.kOpCancel);
				startService(intent);
			}
		});
		// ask the service to create the book
		Intent intent = new Intent(this,OneNoteService.class);
		intent.putExtra(OneNoteService.kOperator, OneNoteService.kOpCreateBook);
		intent.putExtra("bookname", bookName);
		startService(intent);
	}
	/**
	 * Only requestCode kSelectMemberToAdd (13) sets RESULT_OK and finishes; resultCode and data
	 * are not read.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(kSelectMemberToAdd == requestCode)
		{
			
			setResult(RESULT_OK);
			this.finish();
		}
	}
}
