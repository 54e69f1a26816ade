/*
 * Registers an account by posting passport, password and nickname with the register method. On
 * success it reads the session id from the shared client and the user id and nickname from the
 * reply; the listener gets these together with the passport and password it was given.
 */
package me.hada.onenote.service.net;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRegister extends CustomizedTask {
	private String passport;
	private String password;
	private String session;
	private String userId;
	private String nickname;
	
	private RegisterListener listener;
	private ErrorCode		ec;
	
	public TaskRegister(String passport, String password, 
			String nickname, RegisterListener listener) {
		super(TaskType.kTaskRegister);
		this.passport = passport;
		this.password = password;
		this.listener = listener;
		this.nickname = nickname;
	}

	@Override
	protected void run() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("passport", passport);
			json.put("password", password);
			json.put("nickname", nickname);
			
		} catch (JSONException e) {
			e.printStackTrace();
			ec = new ErrorCode(ErrorCode.DATA_DAMAGE, e.toString());
			return;
		}
				
		NetUtil.PostResult result = NetUtil.postToServer(json, "register", getHttpClient());
		ec = result.ec;		
		
		// userId and session stay null unless the post succeeds.
		if (result.ec.getErrorCode() == ErrorCode.OK) {
			// The session is read from the client's cookies, not from the reply body, so it can
			// only be taken after the post.
			session = NetUtil.getSessionId(getHttpClient());
			
			try {
				// user_id must be present; without it the catch below marks the result damaged and
				// nickname keeps the constructor's value.
				userId = result.jsonResult.getString("user_id");
				
				// Falls back to the nickname given to the constructor, then to the passport, when
				// the server sends no nickname.
				if(!result.jsonResult.isNull("nickname"))
					this.nickname = result.jsonResult.getString("nickname");
				else if (this.nickname == null)
					this.nickname =passport; 
			} catch (JSONException e) {
				e.printStackTrace();
				// Because ec is the same object as result.ec, this NET_DATA_DAMAGE also reaches the
				// listener.
				result.ec.setError(ErrorCode.NET_DATA_DAMAGE, e.toString());
			}
		}
	}

	@Override
	protected void onTaskFinish() {
		listener.onRegisertResult(ec, passport, password, userId, nickname, session);
	}
	
	public static interface RegisterListener {
		void onRegisertResult(ErrorCode ec, String passport, String password, 
				String userId, String nickname, String session);
	}
}
