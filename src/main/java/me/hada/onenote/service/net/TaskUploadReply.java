/*
 * Uploads a batch of replies to the server as one JSON request and, on success, marks each one as
 * uploaded in the local service database. run builds a "replies" array, posts it to "reply_note"
 * through NetUtil with the task's HTTP client, and keeps the returned error code in ec.
 * onTaskFinish passes the ec that run stored to the listener.
 */
package me.hada.onenote.service.net;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import me.hada.onenote.data.BasicReply;
import me.hada.onenote.data.ServiceDbAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskUploadReply extends CustomizedTask {
	private static final String TAG = "TaskUploadReply";
	
	private ArrayList<BasicReply> replies;
	private UploadRepliesListener listener;
	private ErrorCode ec;
	
	public TaskUploadReply(ArrayList<BasicReply> replies, UploadRepliesListener listener) {
		super(TaskType.kTaskUploadReply);
		
		this.replies = replies;
		this.listener = listener;
	}

	@Override
	protected void run() {
		JSONObject json = new JSONObject();
		JSONArray jsonReplies = new JSONArray();
		try {
			Iterator<BasicReply> iter = replies.iterator();
			while (iter.hasNext()) {
				JSONObject jsonReply = new JSONObject();
				BasicReply reply = iter.next();
				jsonReply.put("book_id", reply.bookId);
				jsonReply.put("note_id", reply.noteId);
				jsonReply.put("text", reply.text);
				jsonReply.put("time", reply.time);
				
				// A null recipient is sent as an empty string, so every entry carries a "to" key.
				if (reply.to != null) {
					jsonReply.put("to", reply.to);
				} else {
					jsonReply.put("to", "");
				}
				
				jsonReplies.put(jsonReply);
			}
			json.put("replies", jsonReplies);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		NetUtil.PostResult result = NetUtil.postToServer(json, "reply_note", getHttpClient());
		ec = result.ec;
		
		if (ErrorCode.OK == ec.getErrorCode()) {
			Log.v(TAG, "upload replies success");
			
			Iterator<BasicReply> iter = replies.iterator();
			while (iter.hasNext()) {
				BasicReply reply = iter.next();
				// The local mark is keyed by noteIdId, user and time, not by the ids sent to the
				// server.
				ServiceDbAdapter.getInstance().signReplyUpload(reply.noteIdId, reply.user, reply.time);
			}
		}
	}

	@Override
	protected void onTaskFinish() {
		listener.onUploadRepliesFinish(ec);
	}
	
	public interface UploadRepliesListener {
		public void onUploadRepliesFinish(ErrorCode ec);
	}
	
}
