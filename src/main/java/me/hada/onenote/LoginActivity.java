/*
 * Signs the user in through OneNoteService and reacts to the service's reply broadcast. The login
 * button checks connectivity and the two fields, hashes the password and calls login. login shows
 * a cancellable wait dialog and starts the service with the login operator. The receiver
 * registered in onCreate closes the dialog. On success it opens MainActivity and finishes with
 * RESULT_OK; otherwise it shows the error text so the user can retry.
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

import me.hada.netlib.Util;
import me.hada.onenote.data.TextUtil;
import me.hada.onenote.service.OneNoteService;
import me.hada.onenote.service.net.ErrorCode;
import me.hada.onenote.ui.WaitDlg;

public class LoginActivity extends Activity {
	private String passport;
	private String password;
	
	private EditText editPassport;
	private EditText editPassword;
	private View bnLogin;
	
	private WaitDlg waitDlg;
	private BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// An optional passport extra pre-fills the field; initViews then moves focus to the
		// password box.
		passport = this.getIntent().getStringExtra("passport");
		
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent data) {
				// A missing error-code extra falls back to ErrorCode.OK and is treated as success.
				int result = data.getIntExtra(OneNoteService.kErrorCode, ErrorCode.OK);
				// The dialog is dismissed for both outcomes, before the result is inspected.
				LoginActivity.this.waitDlg.dismiss();
				if (result == ErrorCode.OK){
					Toast toast = Toast.makeText(LoginActivity.this,  "登录成功" , Toast.LENGTH_SHORT);
					toast.show();
					Intent intent=new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					LoginActivity.this.setResult(RESULT_OK);
					LoginActivity.this.finish();
				}
				else{
					Toast toast = Toast.makeText(LoginActivity.this,  "登录失败：" + data.getStringExtra("error_desc") , Toast.LENGTH_LONG);
					toast.show();
				}
				
			}
		};
		// The action string must match what OneNoteService broadcasts for login, or this receiver
		// is never called.
		IntentFilter filter = new IntentFilter(getString(R.string.intent_service_login_register));
		registerReceiver(receiver,filter);
		
		getViews();
		initViews();
		
		waitDlg = new WaitDlg(this);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		waitDlg.clear();
		super.onDestroy();
	}
	
	private void getViews()
	{
		editPassport = (EditText) findViewById(R.id.loginPassport);
		editPassword = (EditText) findViewById(R.id.loginPassword);
		bnLogin = findViewById(R.id.bnLogin);
	}
	
	private void initViews()
	{
		if (null != passport)
		{
			editPassport.setText(passport);
			editPassword.requestFocus();
		}
		
		bnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				// Checks run in a fixed order and stop at the first failure: connectivity, empty
				// passport, empty password, passport format, password format.
				if(!Util.isNetWorkConnected(LoginActivity.this))
				{
					Toast toast = Toast.makeText(LoginActivity.this,"网络连接错误，请检查网络连接" , Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					passport = editPassport.getText().toString();
					password = editPassword.getText().toString();					
					
					if (0 == passport.length())
					{
						Toast toast = Toast.makeText(LoginActivity.this, "请输入手机号码", Toast.LENGTH_SHORT);
						toast.show();
					}
					else if(0==password.length())
					{
						Toast toast = Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT);
						toast.show();
					}
					else if (!TextUtil.checkPassport(passport))
					{
						Toast toast = Toast.makeText(LoginActivity.this, getString(R.string.toast_passport_format_error), Toast.LENGTH_SHORT);
						toast.show();
					}else if (!TextUtil.checkPassword(password))
					{
						Toast toast = Toast.makeText(LoginActivity.this, getString(R.string.toast_passord_format_error), Toast.LENGTH_SHORT);
						toast.show();
					}else
					{
						// The typed password is replaced by the MD5 string from TextUtil, so login
						// sends the hash rather than the typed text. Each click re-reads the
						// field, so a retry never hashes a hash.
						password = TextUtil.md5String(password);
						login();
					}
				}
			}
		});
	}
	
	/**
	 * Shows the cancellable wait dialog, then starts OneNoteService with the login operator, the
	 * passport and the hashed password. The outcome returns through the receiver registered in
	 * onCreate.
	 */
	private void login()
	{
		waitDlg.show("登录中，请稍后", new WaitDlg.WaitDlgCancelListener() {
			
			@Override
			public void onDlgCancel() {
				waitDlg.dismiss();
				// ask the service to cancel the running request
				Intent intent = new Intent(LoginActivity.this,OneNoteService.class);
				intent.putExtra(OneNoteService.kOperator, OneNoteService.kOpCancel);
				startService(intent);
			}
		});
		
		// ask the service to log in
		Intent intent = new Intent(this,OneNoteService.class);
		intent.putExtra(OneNoteService.kOperator, OneNoteService.kOpLogin);
		intent.putExtra("passport", passport);
		intent.putExtra("password", password);
		this.startService(intent);
	}
	
	/**
	 * Back finishes with RESULT_CANCELED without contacting the service.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
