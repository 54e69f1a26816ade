/*
 * Sends one remove_data request that lists the books, notes and replies to delete, and passes the
 * resulting error code to the listener. Each group is added only when it is non-null and
 * non-empty, so an empty group leaves its key out; with all three empty, the post still goes out
 * as an empty object.
 */
package me.hada.onenote.service.net;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;

import me.hada.onenote.data.BasicReply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskRemoveData extends CustomizedTask {
	private RemoveListener listener;
	private ErrorCode	   ec;
	private String[]	   removedBooks;
	private ArrayList<Pair<String, String>> removedNotes;
	private ArrayList<BasicReply> replies;
	
	public TaskRemoveData(
			String[] removedBooks, 
			ArrayList<Pair<String, String>> removedNotes,
			ArrayList<BasicReply> replies,
			RemoveListener listener) {
		super(TaskType.kTaskRemoveData);
		
		this.removedBooks = removedBooks;
		this.removedNotes = removedNotes;
		this.replies = replies;
		this.listener = listener;
	}

	@Override
	protected void run() {
		JSONObject json = new JSONObject();
		try {
			if(removedBooks != null && removedBooks.length != 0){
				JSONArray jsonBooks = new JSONArray();
				
				// Books go as a plain array of ids in their array order.
				for(int i = 0; i!=removedBooks.length; ++i){
					jsonBooks.put(removedBooks[i]);
				}
				json.put("books", jsonBooks);
			}
			
			if(removedNotes != null && !removedNotes.isEmpty()){
				JSONArray jsonNotes = new JSONArray();
				
				// Each note becomes an object of its book id (first) and note id (second); for
				// example Pair("b1", "n7") gives {"book_id":"b1","note_id":"n7"}.
				Iterator<Pair<String, String>> iter = removedNotes.iterator();
				while(iter.hasNext()){
					Pair<String, String> note = iter.next();
					JSONObject jsonNote = new JSONObject();
					jsonNote.put("book_id", note.first);
					jsonNote.put("note_id", note.second);
					
					jsonNotes.put(jsonNote);
				}
				
				json.put("notes", jsonNotes);
			}
			
			if(replies != null && !replies.isEmpty()){
				JSONArray jsonReplies = new JSONArray();
				
				Iterator<BasicReply> iter = replies.iterator();
				while(iter.hasNext()){
					// Each reply is sent with its book id and note id as well as its own id under
					// the key id.
					BasicReply reply = iter.next();
					JSONObject jsonReply = new JSONObject();
					
					jsonReply.put("book_id", reply.bookId);
					jsonReply.put("note_id", reply.noteId);
					jsonReply.put("id", reply.replyId);
					
					jsonReplies.put(jsonReply);
				}
				
				json.put("replies", jsonReplies);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Nothing is posted; the listener gets DATA_DAMAGE.
			ec = new ErrorCode(ErrorCode.DATA_DAMAGE, e.toString());
			return;
		}		
		
		NetUtil.PostResult result = NetUtil.postToServer(json, "remove_data", getHttpClient());
		
		ec = result.ec;
	}

	@Override
	protected void onTaskFinish() {
		listener.onRemoveResult(ec);
	}
	
	public static interface RemoveListener {
		void onRemoveResult(ErrorCode ec);
	}
}
