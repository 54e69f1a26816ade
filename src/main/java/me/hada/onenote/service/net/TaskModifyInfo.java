/*
 * Sends a new nickname to the server with the modify_user_info method and reports the error code,
 * together with the nickname that was sent, to the listener whatever the outcome.
 */
package me.hada.onenote.service.net;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskModifyInfo extends CustomizedTask {
	private String nickname;
	private ModifyInfoListener listener;
	private ErrorCode			ec;
	
	public TaskModifyInfo(String nickname, ModifyInfoListener listener) {
		super(TaskType.kTaskModifyInfo);
		
		this.nickname = nickname;
		this.listener = listener;

	}

	@Override
	protected void run() {
		JSONObject jsonPost = new JSONObject();		
		
		try {
			jsonPost.put("nickname", nickname);
		} catch (JSONException e) {
			e.printStackTrace();
			
			// The post is skipped and the listener gets DATA_DAMAGE.
			ec = new ErrorCode(ErrorCode.DATA_DAMAGE, e.toString());
			
			return;
		}
		
		NetUtil.PostResult result = NetUtil.postToServer(jsonPost, "modify_user_info", getHttpClient());
		
		// Only the error code of the reply is kept; no other part of it is read.
		ec = result.ec;
	}

	@Override
	protected void onTaskFinish() {

		listener.onModifyInfoResult(ec, nickname);
	}

	public static interface ModifyInfoListener {
		void onModifyInfoResult(ErrorCode ec, String nickname);
	}
	
}
