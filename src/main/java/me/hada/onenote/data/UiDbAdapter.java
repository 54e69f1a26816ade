/*
 * Gives the UI thread a reference-counted handle on the shared database. Each lockDbAdapter call
 * raises a count, and the first call creates the wrapper and takes one DBAdapter lock. Each
 * unlockDbAdapter call lowers the count, and at zero the lock is released and the wrapper dropped.
 * Lock and unlock calls must therefore be paired.
 */
package me.hada.onenote.data;

import android.content.Context;

public class UiDbAdapter {
	
	private DBAdapter dbAdapter;
	
	// UI线程只加锁数据库，不改变内部结构
	private UiDbAdapter(Context context) {
		dbAdapter = DBAdapter.lockDbAdapter(context);
	}

	static private UiDbAdapter adapter;
	/**
	 * Example: lock, lock, unlock, unlock gives counts 1, 2, 1, 0, and the DBAdapter lock is
	 * released on the second unlock.
	 */
	static private int lockCount;
	
	static public UiDbAdapter lockDbAdapter(Context context) {
		if(adapter == null) {
			adapter = new UiDbAdapter(context);
			// The count restarts from zero whenever a new wrapper is built.
			lockCount = 0;
		}
		lockCount++;
		return adapter;
	}
	
	//decrement lock count
	static public void unlockDbAdapter() {
		// An unlock with no wrapper held does nothing, so extra unlocks cannot drive the count
		// negative.
		if(adapter != null) {
			lockCount--;
			if(lockCount == 0) {
				// The wrapper's DBAdapter lock is released with it; after this getInstance returns
				// null until the next lock.
				DBAdapter.unlockDbAdapter();
				adapter = null;
			}
		}
	} 
	
	// UI只使用该方法
	static public UiDbAdapter getInstance() {
		return adapter;
	}
	
	public String getMyUserId() {
		return dbAdapter.getMyUserId();
	}

	public String getMyNickname() {
		return dbAdapter.getMyNickname();
	}
	
	public int getBookIdId(String bookId) {
		return dbAdapter.getBookIdId(bookId);
	}

	/**
	 * These package-private methods can be called only from inside the data package.
	 */
	void modifyNoteFlag(String bookId, String noteId, Integer noteIdId, int newFlag) {
		dbAdapter.modifyNoteFlag(bookId, noteId, newFlag);
	}

	void modifyBookFlag(String bookId, int newFlag) {
		dbAdapter.modifyBookFlag(bookId, newFlag);
	}

	void freshBookBasicInfo(Book book) {
		dbAdapter.freshBookBasicInfo(book);
	}

	void loadBookNotes(Book book) {
		dbAdapter.loadBookNotes(book);
	}

	void loadBooks() {
		dbAdapter.loadBooks();
	}

	public String getBookName(String bookId) {
		return dbAdapter.getBookName(bookId);
	}

	public boolean hasPassport() {
		return dbAdapter.hasPassport();
	}

	public void signFileDamage(NoteFile noteFile) {
		dbAdapter.signFileDamage(noteFile);
	}
}
