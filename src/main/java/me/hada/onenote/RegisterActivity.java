/*
 * Registration screen that pre-fills the phone number from the device, checks the phone number and
 * password, and sends the passport with an md5-hashed password to OneNoteService through
 * startService. The result comes back as a broadcast, caught by a receiver that a flag keeps
 * paired with its unregistering. On success the nickname screen opens, and its return starts
 * MainActivity and closes this page. Going to login stops listening, and listening resumes if
 * login comes back without RESULT_OK.
 */
package me.hada.onenote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import me.hada.netlib.Util;
import me.hada.onenote.data.TextUtil;
import me.hada.onenote.service.OneNoteService;
import me.hada.onenote.service.net.ErrorCode;
import me.hada.onenote.ui.WaitDlg;

//用户注册页面
public class RegisterActivity extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell the nickname screen's return from the login
	 * screen's return.
	 */
	private static final int kSetNickname = 1;
	private static final int kToLogin = 2;

	private EditText editPassport;
	private EditText editPassword;
	private View bnRegister, bnToLogin;

	private String passport, password;

	private BroadcastReceiver receiver;
	private IntentFilter filter;
	/**
	 * Tracks whether the receiver is registered, so neither register nor unregister happens twice
	 * whichever path runs first.
	 */
	private boolean hasRegistReceiver = false;

	// 等待对话框
	private WaitDlg waitDlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		getViews();
		initViews();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 获得错误码
				int errorCode = intent.getIntExtra(OneNoteService.kErrorCode, ErrorCode.OK);

				// The wait dialog is closed before branching, so it goes away on both success and
				// failure; a broadcast without an error code extra counts as OK.
				waitDlg.dismiss();
				// 如果注册成功
				if (errorCode == ErrorCode.OK) {
					Toast toast = Toast.makeText(RegisterActivity.this, "注册成功",
							Toast.LENGTH_SHORT);
					toast.show();

					Intent intent2 = new Intent(RegisterActivity.this,
							NicknameSetActivity.class);
					// The nickname comes from the result broadcast and is passed on to pre-fill
					// the nickname screen.
					intent2.putExtra("nickname",
							intent.getStringExtra("nickname"));
					RegisterActivity.this.startActivityForResult(intent2,
							kSetNickname);
				} else {
					Toast toast = Toast.makeText(RegisterActivity.this, "注册失败："
							+ intent.getStringExtra("error_desc"),
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
		};
		filter = new IntentFilter(
				this.getString(R.string.intent_service_login_register));
		registerRecv();

		getViews();
		initViews();

		waitDlg = new WaitDlg(this);
	}

	private void registerRecv() {
		if (!hasRegistReceiver) {
			hasRegistReceiver = true;
			this.registerReceiver(receiver, filter);
		}
	}

	private void unRegisterRecv() {
		if (hasRegistReceiver) {
			hasRegistReceiver = false;
			this.unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onDestroy() {
		// The flag makes this a no-op when the login button already unregistered the receiver.
		this.unRegisterRecv();
		this.waitDlg.clear();

		super.onDestroy();
	}

	private void getViews() {
		this.editPassport = (EditText) findViewById(R.id.registerPassport);
		this.editPassword = (EditText) findViewById(R.id.registerPassword);
		this.bnRegister = findViewById(R.id.bnRegister);
		this.bnToLogin = findViewById(R.id.bnToLogin);
	}

	private void initViews() {
		// 读取用户的手机号码
		TelephonyManager phoneMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number may give null or an empty string, in which case the field stays unfilled
		// and the user types the number; the click handlers later overwrite this field from the
		// text box.
		this.passport = phoneMgr.getLine1Number();
		// 如果成功读取到了用户的号码
		if (this.passport != null && this.passport.length() != 0) {
			// 格式化手机号码
			this.passport = TextUtil.formatPhoneNum(this.passport);
			editPassport.setText(this.passport);
			this.editPassword.requestFocus();
		}

		bnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果网络未连接
				if (!Util.isNetWorkConnected(RegisterActivity.this)) {
					Toast toast = Toast.makeText(RegisterActivity.this,
							"网络连接错误，请检查网络连接", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				// 首先检查用户的数据是否正确
				passport = editPassport.getText().toString();
				password = editPassword.getText().toString();
				// The checks run in order, and only the first failing one shows a toast; register
				// runs only when the network is up and all four checks pass.
				if (passport.length() == 0) {
					Toast toast = Toast.makeText(RegisterActivity.this,
							"请输入手机号码", Toast.LENGTH_SHORT);
					toast.show();
				} else if (password.length() == 0) {
					Toast toast = Toast.makeText(RegisterActivity.this, "请输入密码",
							Toast.LENGTH_SHORT);
					toast.show();
				} else if (!TextUtil.checkPassport(passport)) {
					Toast toast = Toast.makeText(
							RegisterActivity.this,
							RegisterActivity.this
									.getString(R.string.toast_passport_format_error),
							Toast.LENGTH_SHORT);
					toast.show();
				} else if (!TextUtil.checkPassword(password)) {
					Toast toast = Toast.makeText(
							RegisterActivity.this,
							RegisterActivity.this
									.getString(R.string.toast_passord_format_error),
							Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// 需要对密码进行编码
					password = TextUtil.md5String(password);
					register();
				}
			}
		});

		bnToLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stop listening while the login screen is on top, since both screens use the same
				// broadcast action.
				unRegisterRecv();
				// 启动登陆页面
				Intent intent = new Intent(RegisterActivity.this,
						LoginActivity.class);
				passport = editPassport.getText().toString();
				if (passport != null && passport.length() != 0) {
					intent.putExtra("passport", passport);
				}
				RegisterActivity.this.startActivityForResult(intent, kToLogin);
			}
		});
	}

	private void register() {
		this.waitDlg.show("注册中，请稍后", new WaitDlg.WaitDlgCancelListener() {

			@Override
			public void onDlgCancel() {
				waitDlg.dismiss();
				// 不继续等待
				Intent intent = new Intent(RegisterActivity.this,
						OneNoteService.class);
				// Cancelling is a separate command to the same service, sent with kOpCancel
				// instead of kOpRegister.
				intent.putExtra(OneNoteService.kOperator, OneNoteService.kOpCancel);
				RegisterActivity.this.startService(intent);
			}
		});
		// 向手机服务提交注册信息
		Intent intent = new Intent(this, OneNoteService.class);
		intent.putExtra(OneNoteService.kOperator, OneNoteService.kOpRegister);
		intent.putExtra("passport", passport);
		intent.putExtra("password", password);
		this.startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 关闭注册页面
		if (requestCode == kSetNickname) {
			// Any return from the nickname screen, whatever its result code, leads to the main
			// page and closes registration with RESULT_OK.
			Intent intent = new Intent(this, MainActivity.class);
			this.startActivity(intent);
			this.setResult(RESULT_OK);
			this.finish();
		} else if (kToLogin == requestCode) {
			// RESULT_OK means the user logged in, so this page closes; any other result means the
			// user came back to register, so the receiver is registered again.
			if (RESULT_OK == resultCode)
				this.finish();
			else
				// 如果需要再次进行注册
				this.registerRecv();
		}
	}

	@Override
	public void onBackPressed() {
		// 退出
		this.setResult(RESULT_CANCELED);
		this.finish();
	}
}
