/*
 * Holds a note as parsed from a server JSON array, with plain BasicFile and BasicReply lists
 * instead of linked objects. parseToNotes reads each note's scalar fields, then passes the same
 * JSON object to the photo, voice and reply parsers, which fill the lists and counts. It then
 * derives updateTime and hasFile from those results. bookId and noteId are set before the reply
 * parser runs because every reply copies them.
 */
package me.hada.onenote.data;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OriginalNote extends BasicNote {
	/**
	 * Takes the create time when the JSON has no update_time.
	 */
	public long updateTime;
	
	public Vector<BasicFile> photos = null;
	public Vector<BasicFile> voices = null;
	public Vector<BasicReply> replies = null;

	/**
	 * Joins the parts without separators, giving for example "bookId:b1has file:true".
	 */
	public String toString()
	{
		StringBuffer sb=new StringBuffer();
		sb.append("bookId:"+bookId);
		sb.append("has file:"+hasFile);
		return sb.toString();
	}
	
	
	public static Vector<OriginalNote> parseToNotes(JSONArray notesArray,String bookId) throws JSONException{
		// A null or empty array returns null. note_id is required: if it is missing or null a
		// JSONException is thrown and the whole parse stops.
		if(null==notesArray||notesArray.length()==0)
			return null;
		Vector<OriginalNote> notes=null;
		int len=notesArray.length();
		notes=new Vector<OriginalNote>();
		//一条note
		for(int i=0;i!=len;++i)
		{
			JSONObject noteJson=notesArray.getJSONObject(i);
			OriginalNote note=new OriginalNote();
			note.bookId=bookId;
			note.noteId=noteJson.getString("note_id");
			if(!noteJson.isNull("user_id"))
				note.userId=noteJson.getString("user_id");
						
			if(!noteJson.isNull("text"))
				note.text=noteJson.getString("text");
			if(!noteJson.isNull("create_time"))
			{
				note.time = noteJson.getLong("create_time");
			}
			parseNotePhotos(noteJson,note);
			parseNoteVoices(noteJson,note);	
			parseNoteReplies(noteJson,note);
			
			if(!noteJson.isNull("update_time"))
			{
				note.updateTime = noteJson.getLong("update_time");
			}
			else
			{
				note.updateTime=note.time;
			}
			// The counts include files flagged removed, so a note whose only photo has flag -1
			// still gets hasFile true.
			if(0==note.voiceCount&&0==note.photoCount)
				note.hasFile = false;
			else
				note.hasFile = true;
			
			notes.add(note);
		}
		return notes;
	}

	/**
	 * A missing photos key sets photoCount to 0; an empty array also gives 0 and leaves photos
	 * null. Each entry needs an id; flag -1 maps to NoteFile.kRemove, and any other or missing
	 * flag to kNormal.
	 */
	private static void parseNotePhotos(JSONObject noteJson,OriginalNote note) throws JSONException {
		//一条note 的photos
		if (!noteJson.isNull("photos")) {
			JSONArray photos = noteJson.getJSONArray("photos");// 全部的picture
			note.photoCount = photos.length();
			if (0!=note.photoCount) {
				note.photos = new Vector<BasicFile>();
				for (int j = 0; j != note.photoCount; ++j) {
					JSONObject photoJson = photos.getJSONObject(j);

					String fileId = photoJson.getString("id");
					String filename = null;
					
					int flag = NoteFile.kNormal; //server 返回时， 默认是normal
					if (!photoJson.isNull("flag")) {

						if (-1 == photoJson.getInt("flag")) {
							flag = NoteFile.kRemove;
						}
						
					}
					// Built with a null note id and a null file name, type kPhoto and extra 0.
					BasicFile file = new BasicFile(null,fileId, filename, NoteFile.kPhoto, 0, flag);
					note.photos.add(file);
				}
			}
		}
		else
		{
			note.photoCount = 0;
		}
	}

	/**
	 * Same rules as the photo parser, with type kVoice and voiceCount.
	 */
	private static void parseNoteVoices(JSONObject noteJson,OriginalNote note) throws JSONException {
		if (!noteJson.isNull("voices")) {
			JSONArray voices = noteJson.getJSONArray("voices");
			// 解析全部的voice
			note.voiceCount = voices.length();
			if (0!=note.voiceCount) {
				note.voices = new Vector<BasicFile>();
				for (int i = 0; i != note.voiceCount; ++i) {
					JSONObject voiceJson = voices.getJSONObject(i);
					
					String fileId = voiceJson.getString("id");
					String filename = null;
					int flag = NoteFile.kNormal;
					if (!voiceJson.isNull("flag")) {

						if (-1 == voiceJson.getInt("flag")) {
							flag = NoteFile.kRemove;
						}
						
					}

					BasicFile file = new BasicFile(null,fileId, filename, NoteFile.kVoice, 0, flag);
					note.voices.add(file);
				}
			}
		}
		else
		{
			note.voiceCount=0;
		}
	}

	/**
	 * Sets no count; replies stays null when the key is missing or the array is empty.
	 */
	private static void parseNoteReplies(JSONObject noteJson,OriginalNote note) throws JSONException {
		if (!noteJson.isNull("replies")) {
			JSONArray replies = noteJson.getJSONArray("replies");
			int replyLen = replies.length();
			if (0!=replyLen) {
				note.replies = new Vector<BasicReply>();
				for (int j = 0; j != replyLen; ++j) {
					JSONObject replySJon = replies.getJSONObject(j);
					BasicReply reply = new BasicReply();
					note.replies.add(reply);
					reply.bookId=note.bookId;
					reply.noteId=note.noteId;
					reply.replyId = replySJon.getString("id");

					// A removed reply (flag -1) keeps only its ids and kRemoved; user, time, text
					// and target are read only for normal replies.
					if (!replySJon.isNull("flag")
							&& -1 == replySJon.getInt("flag"))
						reply.flag = NoteReply.kRemoved;
					else {
						reply.flag = NoteReply.kNormal;

						if (!replySJon.isNull("user_id"))
							reply.user = replySJon.getString("user_id");

						if (!replySJon.isNull("time"))
							reply.time = replySJon.getLong("time");

						if (!replySJon.isNull("text")) {
							reply.text = replySJon.getString("text");
						}
						if (!replySJon.isNull("to"))
							reply.to = replySJon.getString("to");
					}

				}
				
			}
		}
	}
}
