/*
 * Logs in with a passport and password through NetUtil.doAuth on the manager's shared HTTP client,
 * and passes the resulting error code to the LoginListener.
 */
package me.hada.onenote.service.net;

public class TaskLogin extends CustomizedTask {
	private String passport;
	private String password;
	private LoginListener listener;
	private ErrorCode 	ec;
	
	public TaskLogin(String passport, String password, LoginListener listener) {
		super(TaskType.kTaskLogin);
		this.passport = passport;
		this.password = password;
		this.listener = listener;		
	}

	@Override
	protected void run() {
		ec = NetUtil.doAuth(passport, password, getHttpClient());		
	}

	@Override
	protected void onTaskFinish() {
		listener.onLoginResult(ec);		
	}	
	
	public static interface LoginListener {
		void onLoginResult(ErrorCode ec);
	}
	
}
