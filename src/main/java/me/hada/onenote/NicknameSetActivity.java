/*
 * Asks for a nickname, sends it to OneNoteService and waits under a dialog for the user-info
 * broadcast. A success code finishes the screen with RESULT_OK; any other code only closes the
 * wait dialog, so the user can try again. The field starts with the nickname passed in the intent,
 * if there is one.
 */
package me.hada.onenote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import me.hada.onenote.service.OneNoteService;
import me.hada.onenote.service.net.ErrorCode;
import me.hada.onenote.ui.WaitDlg;

/**
 * Sets the account's nickname, after registering and from the book list's menu.
 */
public class NicknameSetActivity extends Activity {
	private EditText editNickname;
	private WaitDlg waitDlg;
	private BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nickname);

		editNickname = (EditText) findViewById(R.id.editNickname);
		String nickname = getIntent().getStringExtra(OneNoteService.kNickname);
		if (nickname != null) {
			editNickname.setText(nickname);
		}
		findViewById(R.id.bnSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		waitDlg = new WaitDlg(this);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				waitDlg.dismiss();
				// A broadcast without an error code counts as OK.
				if (intent.getIntExtra(OneNoteService.kErrorCode, ErrorCode.OK) == ErrorCode.OK) {
					NicknameSetActivity.this.setResult(RESULT_OK);
					finish();
				}
			}
		};
		registerReceiver(receiver, new IntentFilter(getString(R.string.intent_userinfo_modify)));
	}

	private void submit() {
		// Trimmed before it is checked and sent, so "  Bob " is sent as "Bob" and a blank entry is
		// refused with a toast.
		String nickname = editNickname.getText().toString().trim();
		if (nickname.length() == 0) {
			Toast.makeText(this, getString(R.string.toast_nickname_error), Toast.LENGTH_SHORT).show();
			return;
		}
		waitDlg.show("修改中，请稍后", null);
		Intent intent = new Intent(this, OneNoteService.class);
		intent.putExtra(OneNoteService.kOperator, OneNoteService.kOpModifyInfo);
		intent.putExtra(OneNoteService.kNickname, nickname);
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		waitDlg.clear();
		super.onDestroy();
	}
}
