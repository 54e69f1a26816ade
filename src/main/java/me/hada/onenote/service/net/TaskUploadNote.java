/*
 * Publishes a note with the publish_note method, sending its book id, time, text and the counts of
 * photos and voices it has. On success it writes the server's note id into the BasicNote and
 * collects the ids the server returns for each photo and voice. The listener receives the note and
 * both id lists; a list is null when the note had none of that kind.
 */
package me.hada.onenote.service.net;

import java.util.Vector;

import me.hada.onenote.data.BasicNote;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskUploadNote extends CustomizedTask {
	private BasicNote 			note;
	private UploadNoteListener 	listener;
	private ErrorCode			ec;
	private Vector<String>		photoIds;
	private Vector<String>		voiceIds; 
	
	public TaskUploadNote(BasicNote note, UploadNoteListener listener) {
		super(TaskType.kTaskUploadNote);
		this.note = note;
		this.listener = listener;		
	}

	@Override
	protected void run() {
		JSONObject jsonPost = new JSONObject();
		
		try {
			jsonPost.put("book_id", note.bookId);
			jsonPost.put("time", note.time);
			jsonPost.put("text", note.text);
			
			// A zero count leaves both the key out of the post and the matching id list null, so
			// the reply is not searched for that array.
			if(note.photoCount != 0) {
				photoIds = new Vector<String>();
				jsonPost.put("photo_count", note.photoCount);
			}
			
			if(note.voiceCount != 0) {
				voiceIds = new Vector<String>();
				jsonPost.put("voice_count", note.voiceCount);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			ec = new ErrorCode(ErrorCode.DATA_DAMAGE, e.toString());
			
			return;
		}
		
		NetUtil.PostResult result = NetUtil.postToServer(jsonPost, "publish_note", getHttpClient());
		ec = result.ec;
		
		if (this.ec.getErrorCode() == ErrorCode.OK) {
			try {
				// The note given to the constructor is changed here, and that same object reaches
				// the listener.
				note.noteId = result.jsonResult.getString("note_id");
				
				int i;
				int len;
				
				if(photoIds != null) {
					// photos must be present once photo_count was sent; its entries are added in
					// the order the server lists them.
					JSONArray jsonPhoto = result.jsonResult.getJSONArray("photos");
					len = jsonPhoto.length();
					for (i = 0; i != len; ++i) {
						photoIds.add(jsonPhoto.getString(i));
					}
					
				}
				
				if(voiceIds != null) {
					JSONArray jsonVoice = result.jsonResult.getJSONArray("voices");
					len = jsonVoice.length();
					for (i = 0; i != len; ++i) {
						voiceIds.add(jsonVoice.getString(i));
					}
				}
				
			} catch (JSONException e) {
				// A parse failure after 200 gives NET_DATA_DAMAGE but keeps the ids already read.
				ec.setError(ErrorCode.NET_DATA_DAMAGE, e.toString());
				e.printStackTrace();
			}

		}		
	}

	@Override
	protected void onTaskFinish() {
		listener.onUploadNoteFinish(ec, note, photoIds, voiceIds);		
	}
	public static interface UploadNoteListener {
		void onUploadNoteFinish(ErrorCode ec, BasicNote note, Vector<String> idForPhotos,
				Vector<String> idForVoice);
	}
}
