/*
 * Removes users from a book by posting the book id and a members array with the remove_member
 * method, and reports only the error code to the listener.
 */
package me.hada.onenote.service.net;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskRemoveMember extends CustomizedTask {
	private String				bookId;
	private Vector<String>		userIds;
	private RemoveMemberListener listener;
	private ErrorCode			ec;
	public TaskRemoveMember(String bookId, Vector<String> userIds,
			RemoveMemberListener listener) {
		super(TaskType.kTaskRemoveMember);
		
		this.bookId = bookId;
		this.userIds = userIds;
		this.listener = listener;
		
	}

	@Override
	protected void run() {
		JSONObject jsonPost = new JSONObject();		
		
		try {		
			jsonPost.put("book_id", bookId);
			
			JSONArray jsonPassport = new JSONArray();
			// userIds must be non-null; ids go in vector order, and an empty vector still sends an
			// empty members array.
			for (int i = 0; i != userIds.size(); ++i) {
				jsonPassport.put(userIds.get(i));
			}
			jsonPost.put("members", jsonPassport);
		} catch (JSONException e) {
			e.printStackTrace();
			ec = new ErrorCode(ErrorCode.DATA_DAMAGE, e.toString());
			return;
		}

		NetUtil.PostResult result = NetUtil.postToServer(jsonPost,
				"remove_member", getHttpClient());
		
		ec = result.ec;
	}

	@Override
	protected void onTaskFinish() {
		listener.onRemoveMemberResult(ec);	
	}
	
	public static interface RemoveMemberListener {
		void onRemoveMemberResult(ErrorCode ec);
	}
}
