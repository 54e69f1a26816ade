/*
 * Exposes the database operations the background service needs, through one shared instance.
 * createInstance builds the instance and takes a DBAdapter lock. getInstance hands that instance
 * to service code. destoryInstance releases the lock and clears the instance. Every instance
 * method forwards its arguments to the locked DBAdapter and returns its result unchanged. A few
 * methods turn a request into a fixed flag value, so service code never handles book, note or file
 * flag constants itself. Because of that, createInstance must run before getInstance returns
 * anything.
 */
package me.hada.onenote.data;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

public class ServiceDbAdapter {
	
	/**
	 * Log tag used only by the messages for a repeated create and a repeated destroy.
	 */
	static private final String TAG = "service db";
	
	/**
	 * Set once in the constructor from DBAdapter.lockDbAdapter; every public method below calls
	 * through it.
	 */
	private DBAdapter dbAdapter;
	/**
	 * Private, so a second instance can only come from createInstance, which refuses to build one
	 * while the first exists.
	 */
	private ServiceDbAdapter(Context context) {
		dbAdapter = DBAdapter.lockDbAdapter(context);
	}
	
	// 创建service后使用
	static public ServiceDbAdapter createInstance(Context context) {
		// A repeated create returns the existing instance without taking another DBAdapter lock,
		// so one destoryInstance balances any number of creates.
		if(adapter != null) {
			Log.v(TAG, "create already exist");
			return adapter;
		}
		// Only the context passed on the first create reaches DBAdapter; later contexts are
		// ignored.
		adapter = new ServiceDbAdapter(context);
		return adapter;
	}
	
	// destory service后调用
	static public void destoryInstance() {
		// Calling destroy twice is harmless; it only logs. The DBAdapter lock taken in the
		// constructor is released here.
		if(adapter == null) {
			Log.v(TAG, "destory already destory");
		} else {
			DBAdapter.unlockDbAdapter();
		}
		// Cleared on both branches, so getInstance returns null after any destroy.
		adapter = null;
	}
	
	// service使用该方法
	static public ServiceDbAdapter getInstance() {
		// Returns null before createInstance and after destoryInstance, so callers must check
		// before use.
		return adapter;
	}
	
	/**
	 * The single service-side instance shared by the three static methods above.
	 */
	static private ServiceDbAdapter adapter;
	
	public String getMyUserId() {
		return dbAdapter.getMyUserId();
	}

	public String getMyNickname() {
		return dbAdapter.getMyNickname();
	}

	public Pair<String, String> getPassport() {
		return dbAdapter.getPassport();
	}

	public void setPassport(String username, String password, String userId, String nickname, String session) {
		dbAdapter.setPassport(username, password, userId, nickname, session);
	}
	
	public boolean modifyNickname(String nickname) {
		return dbAdapter.modifyNickname(nickname);
	}

	public boolean hasBook(String bookId) {
		return dbAdapter.hasBook(bookId);
	}

	public boolean updateBook(String bookId, String bookName) {
		return dbAdapter.updateBook(bookId, bookName);
	}

	public boolean updateBook(String bookId, String bookName, int flag) {
		return dbAdapter.updateBook(bookId, bookName, flag);
	}

	public boolean addBook(String bookId, String bookName, int flag) {
		return dbAdapter.addBook(bookId, bookName, flag);
	}
	
	public boolean removeBook(String bookId) {
		return dbAdapter.removeBook(bookId);
	}

	public boolean addNote(OriginalNote note) {
		return dbAdapter.addNote(note);
	}

	public boolean hasNote(OriginalNote note) {
		return dbAdapter.hasNote(note);
	}
	
	public boolean updateNote(OriginalNote note) {
		return dbAdapter.updateNote(note);
	}
	
	public ArrayList<BasicReply> getWaitReplies() {
		return dbAdapter.getWaitReplies();
	}

	public ArrayList<BasicReply> getRemoveReplies() {
		return dbAdapter.getRemoveReplies();
	}

	public boolean addWaitReply(int noteIdId, String text, String toUserId, long time) {
		return dbAdapter.addWaitReply(noteIdId, text, toUserId, time);
	}
	
	public boolean signReplyUpload(Integer noteIdId, String user, Long time) {
		return dbAdapter.signReplyUpload(noteIdId, user, time);
	}
	
	public boolean signReplyRemove(Integer noteIdId, Long time) {
		return dbAdapter.signReplyRemove(noteIdId, time);
	}
	
	/**
	 * The public name differs from the DBAdapter method it calls; both the numeric id and the
	 * string id of the note are passed on.
	 */
	public boolean signNoteRemoved(Integer noteIdId, String noteId) {
		return dbAdapter.signNoteRemove(noteIdId, noteId);
	}
	
	/**
	 * A book is marked removed by setting its flag to Book.kRemovedBook through modifyBookFlag,
	 * not through removeBook.
	 */
	public boolean signBookRemoved(String bookId) {
		return dbAdapter.modifyBookFlag(bookId, Book.kRemovedBook);
	}

	public String[] getRemovedBooks() {
		return dbAdapter.getRemovedBooks();
	}

	public ArrayList<Pair<String, String>> getRemovedNotes() {
		return dbAdapter.getRemovedNotes();
	}

	public boolean removeNote(String bookId, String noteId) {
		return dbAdapter.removeNote(bookId, noteId);
	}

	public boolean signNoteDownloadFinish(Integer noteIdId) {
		return dbAdapter.signNoteDownloadFinish(noteIdId);
	}
	
	/**
	 * The three lists are passed through unchanged and in the same order as given.
	 */
	public boolean addWaitNote(String bookId, String text, long time, ArrayList<String> fileNames, ArrayList<Integer> fileType, ArrayList<Integer> extraInt) {
		return dbAdapter.addWaitNote(
				bookId, text, time, fileNames, fileType, extraInt);
	}

	public boolean signNoteNoWait(BasicNote note) {
		return dbAdapter.signNoteNoWait(note);
	}
	
	public boolean signUploadingFinish(BasicNote basicNote) {
		return dbAdapter.signUploadingFinish(basicNote);
	}
	
	public boolean updateMember(String bookId, String memberId, String nickname) {
		return dbAdapter.updateMember(bookId, memberId, nickname);
	}

	public boolean updateMember(String bookId, String memberId, int flag) {
		return dbAdapter.updateMember(bookId, memberId, flag);
	}

	public boolean updateMember(String bookId, String memberId, String nickname, int flag) {
		return dbAdapter.updateMember(bookId, memberId, nickname, flag);
	}
	
	public boolean addMember(String bookId, String userId, String nickname, int flag) {
		return dbAdapter.addMember(bookId, userId, nickname, flag);
	}

	public boolean signFileToUploding(Integer noteIdId, Vector<String> photosId, Vector<String> voicesId) {
		return dbAdapter.signFileToUploding(noteIdId, photosId, voicesId);
	}

	public boolean signFileToUpload(Integer noteIdId, String fileId) {
		return dbAdapter.signFileToUpload(noteIdId, fileId);
	}
	
	public boolean signFileToDownload(Integer noteIdId, String fileId, String fileName, int extraInt) {
		return dbAdapter.signFileToDownload(noteIdId, fileId, fileName, extraInt);
	}

	public boolean signFileRecover(BasicFile file) {
		return dbAdapter.signFileRecover(file);
	}
	
	public BasicNote getUplodingNote() {
		return dbAdapter.getUplodingNote();
	}

	/**
	 * Same query as getWaitUploadNote, differing only in the flag value, Note.kDownloading.
	 */
	public LinkedList<BasicNote> getDownloadingNote() {
		return dbAdapter.getNotesWithFlag(Note.kDownloading);
	}

	/**
	 * Lists the notes flagged Note.kWaitUpload, through the same flag query.
	 */
	public LinkedList<BasicNote> getWaitUploadNote() {
		return dbAdapter.getNotesWithFlag(Note.kWaitUpload);
	}

	public LinkedList<BasicFile> getWaitUpLoadFile(Integer noteIdId) {
		return dbAdapter.getWaitUpLoadFile(noteIdId);
	}

	public LinkedList<BasicFile> getWaitDownloadFile(Integer noteIdId) {
		return dbAdapter.getWaitDownloadFile(noteIdId);
	}
	
	/**
	 * Reuses the file flag query with NoteFile.kDamaged to list damaged files across all notes.
	 */
	public LinkedList<BasicFile> getDamageFile() {
		return dbAdapter.getFileWithFlag(NoteFile.kDamaged);
	}
	
	public String getSession() {
		return dbAdapter.getSession();
	}
	
	public boolean saveSession(String session) {
		return dbAdapter.saveSession(session);
	}
	
	public long getLastQueryTime() {
		return dbAdapter.getLastQueryTime();
	}
	
	/**
	 * Stores the caller's timestamp as given; getLastQueryTime reads it back.
	 */
	public boolean setLastQueryTime(long now) {
		return dbAdapter.setLastQueryTime(now);
	}
}
