/*
 * Keeps the app's local SQLite store of the signed-in user, books, book members, notes, note files
 * and replies, and turns rows into in-memory Book, Note and sync records and back. Callers get the
 * one shared instance through lockDbAdapter, which opens the database on first use and counts
 * holders; unlockDbAdapter closes it and drops the instance when the count returns to zero. Notes
 * link to their files and replies by the integer note_id_id, while books and notes also carry
 * string ids in book_id and note_id. Flag columns move notes, files and replies through waiting,
 * uploading, downloading and removal states, which the sync methods query and then change. The
 * users table is read as a single row, and the user id and nickname from it are cached in the
 * instance.
 */
package me.hada.onenote.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Package-private, so only classes in this package reach the database; every method except the
 * static lock helpers needs the database opened by lockDbAdapter.
 */
class DBAdapter {
	private static final String TAG = "UI db";
	/**
	 * Set by open() when lockDbAdapter creates the instance and closed by unlockDbAdapter; every
	 * query and update goes through it.
	 */
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	/**
	 * meNickname and meUserId cache the users row, filled lazily by initMe, by a successful
	 * addPassport, or (nickname only) by modifyNickname.
	 */
	private String meNickname;
	private String meUserId;
	/**
	 * The shared instance and the number of holders; a non-null adapter has an open database, and
	 * lockCount counts lock calls not yet matched by an unlock.
	 */
	private static DBAdapter adapter;
	private static int lockCount;
	
	private DBAdapter(Context context)
	{
		dbHelper = new DBHelper(context);
	}
	
	/**
	 * The context is used only when the instance is first created; later calls reuse the open
	 * adapter and only raise the count. Example: lock, lock, unlock leaves the database open with
	 * count 1; the next unlock closes it.
	 */
	static DBAdapter lockDbAdapter(Context context)
	{
		if(adapter==null)
		{
			adapter = new DBAdapter(context);
			lockCount = 0;
			adapter.open();
		}
		lockCount++;
		return adapter;
	}
	
	/**
	 * Does nothing when no adapter exists, so an extra unlock after the last one is ignored
	 * instead of driving the count below zero.
	 */
	static void unlockDbAdapter()
	{
		if(adapter==null)
			return;
		--lockCount;
		if(lockCount==0)
		{
			adapter.close();
			adapter = null;
		}	
	}
	
	/**
	 * Returns null whenever no lock is held, since the last unlock clears the field.
	 */
	static DBAdapter getInstance()
	{
		return adapter;
	}
	
	/**
	 * Succeeds only when exactly one books row had its flag changed; zero or several matching rows
	 * return false.
	 */
	boolean modifyBookFlag(String bookId, int flag)
	{
		boolean result = false;
		ContentValues value = new ContentValues();
		value.put("book_flag", flag);
		int rows = db.update("books", value, "book_id=?", new String[]{bookId});
		if(rows!=1)
		{
			Log.v(TAG, "modifyNoteFlag error, bookId:"+bookId+",rows:"+rows);
		}else
		{
			Log.v(TAG, "modifyNoteFlag success, bookId:"+bookId+",rows:"+rows);
			result = true;
		}
		return result;
	}
	
	/**
	 * Merges the book's member rows into book.members, keyed by user id: a known member object is
	 * kept and only its nickname and flag are overwritten, so references held elsewhere stay
	 * valid, and a new user gets a new Member. Members present in the map but absent from the
	 * table are left in place.
	 */
	void freshBookBasicInfo(Book book)
	{
		Cursor cur = db.query("member", null, "book_id=?", new String[]{book.getId()}, null, null, null);
		if(cur.getCount()==0 || !cur.moveToFirst() )
		{	
			Log.v(TAG, "loadBookBasicInfo, book no found, bookId:"+book.getId());
			cur.close();
			return;
		}
		String userId, nickname;
		int flag;
		Member mem;
		
		int userIdIdx = cur.getColumnIndex("user_id");
		int nicknameIdx = cur.getColumnIndex("nickname");
		int userFlagIdx = cur.getColumnIndex("user_flag");
		
		do {
			userId = cur.getString(userIdIdx);
			nickname = cur.getString(nicknameIdx);
			flag = cur.getInt(userFlagIdx);
			mem = book.members.get(userId);
			if(mem == null)
			{
				mem = new Member(userId, nickname, flag);
				book.members.put(userId, mem);
			}else
			{
				mem.setNickname(nickname);
				mem.setFlag(flag);
			}		
		}while(cur.moveToNext());	
		cur.close();
	}
	
	/**
	 * Refreshes an existing note from its row, matched by note_id_id, and returns false when the
	 * row is gone. Files are reloaded only when has_file is set, and the note's list is replaced
	 * only when it is null or its size differs, so a list with the same count keeps its current
	 * file objects. Replies are always replaced, with null when none are stored.
	 */
	boolean reloadNote(Note curNote)
	{
		Cursor cur = db.query("notes", null, "note_id_id=?", new String[]{String.valueOf(curNote.getIdId())}, null, null, null);
		if(!cur.moveToFirst())
			return false;
		String text;
		int flag;
		int idxNoteText, idxNoteFlag, idxHasFile;
		Vector<NoteFile> files = null;
		idxNoteText = cur.getColumnIndex("note_text");
		idxNoteFlag = cur.getColumnIndex("note_flag");
		idxHasFile = cur.getColumnIndex("has_file");
		text = cur.getString(idxNoteText);
		flag = cur.getInt(idxNoteFlag);	
		curNote.setText(text);
		curNote.flag = flag;
		int hasFile = cur.getInt(idxHasFile);
		if(DBHelper.kHasFile==hasFile)
		{
			files = getFiles(curNote, curNote.getIdId());
			if(curNote.getFiles()==null || 
			   curNote.getFiles().size()!=files.size())
			{
				curNote.setFiles(files);
			}
		}
		curNote.setReplies(loadNoteReplies(curNote, curNote.getBook()));
		return true;
	}
	
	
	/**
	 * Adds to the book every stored note it does not already hold, looked up by note_id_id; notes
	 * already in the book are not updated. Rows flagged kDownloading or kRemoved are skipped, so a
	 * note with pending downloads appears only after signNoteDownloadFinish sets it to kNormal.
	 */
	void loadBookNotes(Book book)
	{
		Cursor cur = db.query("notes", null, "book_id=?", new String[]{book.getId()}, null, null, null);
		if(cur.getCount()==0 || !cur.moveToFirst())
			return;
		int idxTime, idxText, idxUserId, idxNoteId, idxNoteFlag, idxHasFile, idxNoteIdId;
		long time;
		String text, userId, noteId;
		int flag, hasFile, noteIdId;
		idxTime = cur.getColumnIndex("note_time");
		idxText = cur.getColumnIndex("note_text");
		idxUserId = cur.getColumnIndex("user_id");
		idxNoteId = cur.getColumnIndex("note_id");
		idxNoteFlag = cur.getColumnIndex("note_flag");
		idxHasFile	  = cur.getColumnIndex("has_file");
		idxNoteIdId	 = cur.getColumnIndex("note_id_id");
		do
		{
			time = cur.getLong(idxTime);
			text = cur.getString(idxText);
			userId = cur.getString(idxUserId);
			noteId = cur.getString(idxNoteId);
			flag = cur.getInt(idxNoteFlag);
			hasFile = cur.getInt(idxHasFile);
			noteIdId = cur.getInt(idxNoteIdId);
			if(Note.kDownloading == flag ||
			   Note.kRemoved == flag)
			{
				continue;
			}
			Member mem = book.getMember(userId);
			Vector<NoteFile> files = null;
			Note note = book.getNote(noteIdId);
			if(note==null)
			{
				// A kWaitUpload note is built without the string note_id, which is written later
				// by signNoteNoWait.
				if(flag == Note.kWaitUpload)
				{
					note = new Note(book, noteIdId, mem, flag, text, time);
				}else
				{
					note = new Note(book, noteIdId, noteId, mem, flag, text, time);
				}
				if(hasFile == DBHelper.kHasFile)
					files = getFiles(note, noteIdId);
				note.setFiles(files);
				note.setReplies(loadNoteReplies(note, book));
				book.addNote(note);
			}
		}while(cur.moveToNext());
	}
	
	/**
	 * Replies come back ordered by reply_time, and rows marked kWaitDelete are left out so a reply
	 * removed locally disappears before the deletion is sent. Returns null when the note has no
	 * reply rows at all, but an empty vector when every row was skipped.
	 */
	private Vector<NoteReply> loadNoteReplies(Note note, Book book)
	{
		Vector<NoteReply> replyVec = null;
		Cursor cur = db.query("replies", null, "note_id_id=?", new String[]{String.valueOf(note.getIdId())}, null, null, "reply_time");
		if(!cur.moveToFirst())
			return null;
		replyVec = new Vector<NoteReply>();
		int idxReplyId;
		int idxUser, idxTo, idxReplyText, idxReplyTime, idxReplyFlag;
		idxReplyId = cur.getColumnIndex("reply_id");
		idxUser = cur.getColumnIndex("user_id");
		idxTo = cur.getColumnIndex("to_id");
		idxReplyText = cur.getColumnIndex("reply_text");
		idxReplyTime = cur.getColumnIndex("reply_time");
		idxReplyFlag = cur.getColumnIndex("reply_flag");
		do
		{
			int replyFlag = cur.getInt(idxReplyFlag);
			if(NoteReply.kWaitDelete==replyFlag)
			{
				continue;
			}
			String replyId = cur.getString(idxReplyId);
			String user = cur.getString(idxUser);
			String to = cur.getString(idxTo);
			String replyText = cur.getString(idxReplyText);
			long replyTime = cur.getLong(idxReplyTime);
			Member mem = book.getMember(user);
			Member toMem = null;
			// A null or empty to_id means the reply targets no particular member, so toMem stays
			// null.
			if(to!=null && to.length()!=0)
			{
				toMem = book.getMember(to);
			}
			replyVec.add(new NoteReply(note, replyId, mem, replyText, toMem, replyTime));
		}while(cur.moveToNext());
		return replyVec;
	}
	
	/**
	 * Merges the books table into BookManager's map: a kRemovedBook row removes that id from the
	 * map, a new id gets a new Book, and an existing Book only has its flag updated, so a renamed
	 * book keeps its old name in memory.
	 */
	void loadBooks()
	{
		TreeMap<String, Book> booksMap = BookManager.getInstance().books;
		Cursor cur = db.query("books", null, null,  null, null, null, null);
		if(cur.getCount()==0 || !cur.moveToFirst())
			return;
		String bookName, bookId;
		int flag;
		int idxBookId, idxBookName, idxBookFlag;
		
		idxBookId = cur.getColumnIndex("book_id");
		idxBookName = cur.getColumnIndex("book_name");
		idxBookFlag = cur.getColumnIndex("book_flag");
		do
		{
			flag = cur.getInt(idxBookFlag);
			bookId = cur.getString(idxBookId);
			if(Book.kRemovedBook.intValue()==flag)
			{
				booksMap.remove(bookId);
				continue;
			}
			bookName = cur.getString(idxBookName);
			Book book = booksMap.get(bookId);
			if(book == null)
			{
				book = new Book(bookId, bookName);
				booksMap.put(bookId, book);
			}
			book.setFlag(flag);
		}while(cur.moveToNext());
	}
	
	/**
	 * Returns null when no row has this book_id.
	 */
	String getBookName(String bookId)
	{
		String bookName = null;
		Cursor cur = db.query("books", new String[]{"book_name"}, "book_id=?", new String[]{bookId}, null, null, null);
		if(!cur.moveToFirst())
		{
			Log.v(TAG, "getBookName fail, book no found, bookId:"+bookId);
			return bookName;
		}
		int idxBookName;
		idxBookName = cur.getColumnIndex("book_name");
		bookName = cur.getString(idxBookName);
		return bookName;
	}
	
	/**
	 * True as soon as the users table holds any row, without checking its contents.
	 */
	boolean hasPassport()
	{
		Cursor cur = db.query("users", null, null, null, null, null, null);
		boolean has;
		if(cur.moveToFirst())
		{
			Log.v(TAG, "hasPassport true");
			has = true;
		}
		else
		{
			Log.v(TAG, "hasPassport false");
			has = false;
		}	
		return has;
	}
	
	/**
	 * Builds one NoteFile per files row of the note in stored order; returns null, not an empty
	 * vector, when the note has no file rows.
	 */
	Vector<NoteFile> getFiles(Note note, Integer noteIdId)
	{
		Vector<NoteFile> files = null;
		Cursor cur = db.query("files", null, "note_id_id=?", new String[]{noteIdId.toString()}, null, null, null);
		if(!cur.moveToFirst())
		{
			Log.v(TAG, "getFiles, no file found, noteIdId:"+noteIdId
					+", noteId:"+note.getId()
					);
			return files;
		}
		int idxId, idxName, idxFlag, idxExtraInt, idxType;
		
		files = new Vector<NoteFile>();
		idxId = cur.getColumnIndex("file_id");
		idxName = cur.getColumnIndex("file_name");
		idxType = cur.getColumnIndex("file_type");
		idxExtraInt = cur.getColumnIndex("extra_int");
		idxFlag = cur.getColumnIndex("file_flag");
		do
		{
			String fileId = cur.getString(idxId);
			String name = cur.getString(idxName);
			int type = cur.getInt(idxType);
			int extraInt = cur.getInt(idxExtraInt);
			int flag = cur.getInt(idxFlag);
			NoteFile file = new NoteFile(note, fileId, name, type, extraInt, flag);
			files.add(file);
		}while(cur.moveToNext());
		return files;
	}
	
	/**
	 * Reads the users row only while the cache is empty; with no signed-in user it stays null and
	 * the table is queried again on each call.
	 */
	String getMyUserId()
	{
		if(meUserId==null)
		{
			initMe();
		}
		return meUserId;
	}
	
	String getMyNickname()
	{
		if(meNickname==null)
		{
			initMe();
		}
		return meNickname;
	}
	
	/**
	 * Takes the first users row; with no row both cached fields keep their previous values.
	 */
	private void initMe()
	{
		Cursor cur = db.query("users", new String[]{"user_id", "nickname"}, null, null, null, null, null);
		if(cur.moveToFirst())
		{
			meUserId = cur.getString(cur.getColumnIndex("user_id"));
			meNickname = cur.getString(cur.getColumnIndex("nickname"));
		}
	}
	
	private void open() 
	{
		db = dbHelper.getWritableDatabase();  
	}
	
	private void close() 
	{
		db.close();
	}
	
	/**
	 * Returns (passport, password) from the users row, or null when no user is stored.
	 */
	Pair<String, String> getPassport()
	{
		Pair<String, String> passport = null;
		Cursor cur = db.query("users", new String[]{"passport", "password"}, null, null, null, null, null);
		if(!cur.moveToFirst())
		{
			Log.v(TAG, "getPassport, passport no found");
			return passport;
		}
		int idxPassport, idxPassword;
		idxPassport = cur.getColumnIndex("passport");
		idxPassword = cur.getColumnIndex("password");
		passport = new Pair<String, String>(cur.getString(idxPassport), cur.getString(idxPassword));
		Log.v(TAG, "getPassport success");
		return passport;
	}
	
	/**
	 * When the stored user has the same user id, only passport, password and session are rewritten
	 * and all book and note data is kept. A different user id wipes the stored tables and then
	 * inserts the new user, as does an empty table without the wipe. Example: stored user A, call
	 * with B leads to clearAllData then addPassport for B. userId must not be null because equals
	 * is called on it.
	 */
	void setPassport(String passport, String password, String userId, String nickname, String session)
	{
		Cursor cur = db.query("users", null, null, null, null, null, null);
		if(cur.moveToFirst())
		{
			Log.v(TAG, "setPassport, found old passport");
			int idxUserId = cur.getColumnIndex("user_id");
			String curUserId = cur.getString(idxUserId);
			if(userId.equals(curUserId))
			{
				Log.v(TAG, "passport equal, update password session");
				ContentValues value = new ContentValues();
				value.put("passport", passport);
				value.put("password", password);
				value.put("session", session);
				// The update has no where clause, so it rewrites every users row; the nickname is
				// not touched on this path.
				db.update("users", value, null, null);
				return;
			}
			Log.v(TAG, "passport no equal, clear all Data");
			clearAllData();
		}
		addPassport(passport, password, userId, nickname, session);
	}
	
	/**
	 * Deletes the rows of users, books, notes, files and member in one pass with no transaction.
	 */
	private void clearAllData()
	{
		db.delete("users", null, null);
		db.delete("books", null, null);
		db.delete("notes", null, null);
		db.delete("files", null, null);
		db.delete("member", null, null);
	}
	
	/**
	 * query_time starts at 0, so getLastQueryTime returns 0 for a newly stored user. The cached id
	 * and nickname change only after the insert succeeds, so initMe is not needed afterwards.
	 */
	private boolean addPassport(String passport, String password, String userId, String nickname, String session)
	{
		boolean result = false;
		ContentValues value = new ContentValues();
		value.put("passport", passport);
		value.put("password", password);
		value.put("session", session);
		value.put("user_id", userId);
		value.put("nickname", nickname);
		value.put("query_time", 0);
		long ret = db.insert("users", null, value);
		if(-1==ret)
		{
			Log.v(TAG, "addPassport fail, passport:"+passport+",userId:"+userId+",nickname"+nickname);
		}else
		{
			Log.v(TAG, "addPassport success, passport:"+passport+",userId:"+userId+",nickname"+nickname);
			meUserId = userId;
			meNickname = nickname;
			result = true;
		}
		return result;
	}
	
	/**
	 * Succeeds only when exactly one users row changed; the user's member rows in every book then
	 * get the same nickname, so loaded books show the new name after freshBookBasicInfo.
	 */
	boolean modifyNickname(String nickname)
	{
		boolean result = false;
		ContentValues value = new ContentValues();
		value.put("nickname", nickname);
		int count = db.update("users", value, null, null);
		if(1==count)
		{
			meNickname = nickname;
			db.update("member", value, "user_id=?", new String[]{getMyUserId()});
			result = true;
		}
		return result;  
	}
	
	/**
	 * True only for exactly one match; a missing book and duplicated rows both give false.
	 */
	boolean hasBook(String bookId)
	{
		Cursor cur = db.query("books", null, "book_id=?", new String[]{bookId}, null, null, null);
		return cur.getCount()==1;	
	}
	
	/**
	 * Returns true when at least one row was renamed; more than one changed row is logged but
	 * still counted as success.
	 */
	boolean updateBook(String bookId, String bookName)
	{
		boolean result = false;
		ContentValues book = new ContentValues();
		book.put("book_name", bookName);
		int rows = db.update("books", book, "book_id=?", new String[]{bookId});
		if(rows==0)
		{
			Log.v(TAG, "updateBook, book no found, bookId:"+bookId+", bookName:"+bookName);
		}else
		{
			result = true;
			if(rows!=1)
			{
				Log.v(TAG, "update book error, db damage, bookId:"+bookId+", rows:"+rows);
			}
		}
		return result;
	}
	
	boolean updateBook(String bookId, String bookName, int flag)
	{
		boolean result = false;
		ContentValues book = new ContentValues();
		// An empty name with flag kNoneBook has nothing to write and returns false; kNoneBook
		// means leave the flag unchanged.
		if(bookName==null || bookName.length()==0)
		{
			// With an empty name and a real flag, only book_flag is written; the later put of the
			// same key repeats the same value. Example: ("b1", "", 3) writes book_flag 3; ("b1",
			// "New", 3) writes both the name and the flag.
			if(flag == Book.kNoneBook)
				return result;
			book.put("book_flag", flag);
		}else
		{
			book.put("book_name", bookName);
		}
		if(flag != Book.kNoneBook)
		{
			book.put("book_flag", flag);
		}
		int rows = db.update("books", book, "book_id=?", new String[]{bookId});
		if(rows==0)
		{
			Log.v(TAG, "updateBook error, book no found, bookId:"+bookId);
		}else
		{
			result = true;
			if(rows!=1)
			{
				Log.v(TAG, "update book error, db damage, bookId:"+bookId+", rows:"+rows);
			}
		}
		return result;
	}
	
	/**
	 * Returns false when the insert fails, for example on a constraint the table defines; nothing
	 * is updated in that case.
	 */
	boolean addBook(String bookId, String bookName, int flag)
	{
		ContentValues book = new ContentValues();
		book.put("book_id", bookId);
		book.put("book_name", bookName);
		book.put("book_flag", flag);
		boolean result;
		long ret = db.insert("books", null, book);
		if(-1 == ret)
		{
			Log.v(TAG, "addBook fail, bookId:"+bookId);
			result = false;
		}else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns -1 when the book is not stored.
	 */
	int getBookIdId(String bookId)
	{
		int idxBookIdId;
		int bookIdId = -1;
		Cursor cur = db.query("books", new String[]{"book_id_id"}, "book_id=?", new String[]{bookId}, null, null, null);
		if(!cur.moveToFirst())
		{
			return bookIdId;
		}
		idxBookIdId = cur.getColumnIndex("book_id_id");
		bookIdId = cur.getInt(idxBookIdId);
		return bookIdId;
	}
	
	/**
	 * Returns null when no book is flagged kRemovedBook, otherwise an array sized to the match
	 * count holding their book_id values.
	 */
	String[] getRemovedBooks()
	{
		String[] removedBooks = null;
		Cursor cur = db.query("books", null, "book_flag=?", new String[]{Book.kRemovedBook.toString()}, null, null, null);
		if(cur.getCount()==0)
			return removedBooks;
		removedBooks = new String[cur.getCount()];
		cur.moveToFirst();
		int idxBookId = cur.getColumnIndex("book_id");
		int i=0;
		do
		{
			removedBooks[i++] = cur.getString(idxBookId);
		}while(cur.moveToNext());	
		return removedBooks;
	}
	
	/**
	 * Each pair is (book_id, note_id) of a note flagged kRemoved; null when there are none.
	 */
	ArrayList<Pair<String, String>> getRemovedNotes()
	{
		Cursor cur = db.query("notes", new String[]{"book_id", "note_id"}, "note_flag=?", new String[]{Note.kRemoved.toString()}, null, null, null);
		ArrayList<Pair<String, String>> removedNotes = null;
		if(cur.getCount()==0)
			return removedNotes;
		removedNotes = new ArrayList<Pair<String, String>>();
		int idxNoteId, idxBookId;
		idxBookId = cur.getColumnIndex("book_id");
		idxNoteId = cur.getColumnIndex("note_id");
		cur.moveToFirst();
		do
		{
			String noteId = cur.getString(idxNoteId);
			String bookId = cur.getString(idxBookId);
			Pair<String, String> note = new Pair<String, String>(bookId, noteId);
			removedNotes.add(note);
		}while(cur.moveToNext());
		return removedNotes;
	}
	
	/**
	 * Nothing else is deleted unless the books row existed. Files are deleted before members,
	 * replies and notes because both the file lookup and the reply subquery read the notes rows;
	 * deleting notes first would leave those files and replies behind.
	 */
	boolean removeBook(String bookId)
	{
		boolean result = false;
		int rows = db.delete("books", "book_id=?", new String[]{bookId});
		if(rows==0)
		{
			Log.v(TAG, "removeBook book no found, bookId:"+bookId);
		}else
		{
			if(rows!=1)
			{
				Log.v(TAG, "remove book error, db damage, bookId:"+bookId);
			}
			int []hasfileNotesId = getHasFileNoteIds(bookId);
			if(hasfileNotesId!=null)
			{
				for(int i=0; i!=hasfileNotesId.length; ++i)
				{
					removeNoteFiles(hasfileNotesId[i]);
				}
			}
			db.delete("member", "book_id=?", new String[]{bookId});
			db.delete("replies", "note_id_id IN (SELECT note_id_id FROM notes WHERE book_id=?)", new String[]{bookId});
			db.delete("notes", "book_id=?", new String[]{bookId});
			result = true;
		}
		return result;
	}
	
	/**
	 * Matches on the string note_id only, without the book.
	 */
	boolean hasNote(OriginalNote note)
	{
		Cursor cur = db.query("notes", null, "note_id=?", new String[]{note.noteId}, null, null, null);
		return cur.moveToFirst();
	}
	
	/**
	 * Looks up the stored note by note_id and returns false when it is absent; the local
	 * note_id_id is always copied into newNote.id. A strictly newer updateTime rewrites text (when
	 * given) and update_time and returns at once without merging files or replies. Otherwise files
	 * and replies are merged. Example: stored time 100, incoming 150 updates the text; incoming
	 * 100 merges attachments only.
	 */
	boolean updateNote(OriginalNote newNote)
	{
		Cursor cur = db.query("notes", null, "note_id=?", new String[]{newNote.noteId}, null, null, null);
		if(!cur.moveToFirst())
			return false;
		long curUpdateTime;
		int idxUpdateTime;
		idxUpdateTime = cur.getColumnIndex("update_time");
		curUpdateTime = cur.getLong(idxUpdateTime);
		newNote.id = cur.getInt(cur.getColumnIndex("note_id_id"));
		if(curUpdateTime < newNote.updateTime)
		{
			ContentValues note = new ContentValues();
			if(newNote.text!=null)
			{
				note.put("note_text", newNote.text);
			}
			note.put("update_time", newNote.updateTime);
			db.update("notes", note, "note_id=?", new String[]{newNote.noteId});
			return true;
		}
		boolean dirty = false;
		if(updateNoteFiles(newNote))
			dirty = true;
		if(updateNoteReplies(newNote))
			dirty = true;
		return dirty;
	}
	
	/**
	 * A note without photos or voices is stored as kNew with has_file 0; one with attachments is
	 * stored as kDownloading, which keeps loadBookNotes from showing it until its files are
	 * fetched. The new note_id_id is read back by note_id and written into newNote.id before files
	 * and replies are added, since both are keyed by it.
	 */
	boolean addNote(OriginalNote newNote)
	{
		ContentValues note = new ContentValues();
		note.put("book_id", newNote.bookId);
		note.put("note_id", newNote.noteId);
		note.put("user_id", newNote.userId);
		note.put("note_text", newNote.text);
		note.put("note_time", newNote.time);
		note.put("update_time", newNote.updateTime);
		if(  (newNote.photos == null || newNote.photos.size()==0) &&
			 (newNote.voices == null || newNote.voices.size()==0))	
		{
			newNote.hasFile = false;
			note.put("has_file", 0);
			note.put("note_flag", Note.kNew);
		}else
		{
			newNote.hasFile = true;
			note.put("has_file", DBHelper.kHasFile);
			note.put("note_flag", Note.kDownloading);
		}
		long ret = db.insert("notes", null, note);
		
		if(-1==ret)
		{
			Log.v(TAG, "add note fail");
			return false;
		}else
		{
			Cursor cur = db.query("notes", new String[]{"note_id_id"}, "note_id=?", new String[]{newNote.noteId}, null, null, null);
			cur.moveToFirst();
			int idxNoteIdId = cur.getColumnIndex("note_id_id");
			newNote.id = cur.getInt(idxNoteIdId);
		}
		updateNoteFiles(newNote);
		updateNoteReplies(newNote);
		Log.v(TAG, "add note success, note:"+newNote.toString());
		return true;
	}
	
	/**
	 * Returns false only when the note carries no replies; any non-empty list returns true, even
	 * if no row changed.
	 */
	private boolean updateNoteReplies(OriginalNote newNote)
	{
		boolean dirty = true;
		if(newNote.replies== null || newNote.replies.isEmpty())
		{
			dirty = false;
			return dirty;
		}
		for(int i=0; i!=newNote.replies.size();++i)
		{
			BasicReply reply = newNote.replies.get(i);
			if(NoteReply.kRemoved.intValue()==reply.flag)
			{
				// A reply flagged kRemoved deletes its stored row instead of being added.
				db.delete("replies", "note_id_id=? AND reply_id=?", new String[]{newNote.id.toString(), reply.replyId});
				continue;
			}
			addReply(reply, newNote.id);
		}
		return dirty;
	}
	
	/**
	 * A noteIdId of -1 is refused. For a reply by the signed-in user the method first tries to
	 * attach the server reply_id to the local row made by addWaitReply, matched on note, user and
	 * reply_time; if exactly one row matched it stops. Otherwise a full kNormal row is inserted.
	 * After the -1 check the result is always true, whether or not the insert worked.
	 */
	boolean addReply(BasicReply reply, Integer noteIdId)
	{
		boolean result = false;
		if(-1==noteIdId.intValue())
		{
			return result;
		}
		ContentValues value = new ContentValues();
		value.put("reply_id", reply.replyId);
		if(reply.user.equals(getMyUserId()))
		{
			int rows = db.update("replies", value, "note_id_id=? AND user_id=? AND reply_time=?", new String[]{noteIdId.toString(), reply.user, String.valueOf(reply.time)});
			if(1==rows)
				return true;
		}

		// Reuses the ContentValues that already holds reply_id, so putting it again just
		// overwrites the same key.
		value.put("note_id_id", noteIdId);
		value.put("reply_id", reply.replyId);
		value.put("user_id", reply.user);
		value.put("reply_text", reply.text);
		value.put("reply_time", reply.time);
		value.put("reply_flag", NoteReply.kNormal);
		if(reply.to!=null)
		{
			value.put("to_id", reply.to);
		}
		db.insert("replies", null, value);
		return true;
	}
	
	private boolean updateNoteFiles(OriginalNote newNote)
	{
		// The method reports true, even when every file was already stored.
		boolean dirty = true;
		ContentValues value;
		int i;
		// Photos and voices are handled the same way: a file flagged kRemove deletes its row, a
		// file already stored for this note is skipped, and each new one is inserted as
		// kWaitDownload with its type. The ContentValues is reused, with only file_id changing on
		// each insert.
		if(newNote.photos != null && !newNote.photos.isEmpty())
		{
			value = new ContentValues();
			value.put("note_id_id", newNote.id);
			value.put("file_flag", NoteFile.kWaitDownload);
			value.put("file_type", NoteFile.kPhoto);
			for(i=0; i!=newNote.photos.size(); ++i)
			{
				BasicFile photo = newNote.photos.get(i);
				if(NoteFile.kRemove.intValue()==photo.getFlag())
				{
					db.delete("files", "note_id_id=? AND file_id=?", new String[]{newNote.id.toString(), photo.getId()});
					continue;
				}
				if(noteHasFile(newNote.id, photo.getId()))
					continue;
				value.put("file_id", photo.getId());
				db.insert("files", null, value);
			}
		}
		if(newNote.voices != null && !newNote.voices.isEmpty())
		{
			value = new ContentValues();
			value.put("note_id_id", newNote.id);
			value.put("file_flag", NoteFile.kWaitDownload);
			value.put("file_type", NoteFile.kVoice);
			for(i=0; i!=newNote.voices.size(); ++i)
			{
				BasicFile voice = newNote.voices.get(i);
				if(NoteFile.kRemove.intValue()==voice.getFlag())
				{
					db.delete("files", "note_id_id=? AND file_id=?", new String[]{newNote.id.toString(), voice.getId()});
					continue;
				}
				if(noteHasFile(newNote.id, voice.getId()))
					continue;
				value.put("file_id", voice.getId());
				db.insert("files", null, value);
			}
		}
		return dirty;
	}
	
	/**
	 * True when a files row exists for this note and file_id.
	 */
	private boolean noteHasFile(Integer noteIdId, String fileId)
	{
		Cursor cur = db.query("files", new String[]{"file_id"}, "note_id_id=? AND file_id=?",new String[]{noteIdId.toString(), fileId}, null, null, null);
		return cur.moveToFirst();
	}
	
	/**
	 * Resolves the note's local note_id_id from book_id and note_id, then deletes through the
	 * integer overload; false when no such note exists.
	 */
	boolean removeNote(String bookId, String noteId)
	{
		Cursor cur = db.query("notes", new String[]{"note_id_id", "has_file"}, "book_id=? AND note_id=?", new String[]{bookId, noteId}, null, null, null);
		if(!cur.moveToFirst()) {
			cur.close();
			return false;
		}
		int idxNoteIdId = cur.getColumnIndex("note_id_id");
		Integer noteIdId = cur.getInt(idxNoteIdId);
		cur.close();
		return removeNote(noteIdId); 
	}
	
	/**
	 * Files and replies are deleted first and always, even if the notes row turns out to be
	 * missing; the result reflects only the notes delete.
	 */
	private boolean removeNote(Integer noteIdId)
	{
		boolean result = false;
	
		removeNoteFiles(noteIdId);
		removeNoteReplies(noteIdId);
		
		int rows = db.delete("notes", "note_id_id=?", new String[]{noteIdId.toString()});
		if(rows==0)
		{
			Log.v(TAG, "removeNote error, note no found, noteId:"+noteIdId);
		}else
		{
			result = true;
			if(rows > 1)
			{
				Log.v(TAG, "remove note error db damage");			
			}
		}
		return result;
	}
	
	/**
	 * Lists note_id_id values of the book's notes with has_file set; returns null when there are
	 * none.
	 */
	private int[] getHasFileNoteIds(String bookId)
	{
		int[] noteIdIds = null;
		Cursor cur = db.query("notes", new String[]{"note_id_id"}, "book_id=? AND has_file=?", new String[]{bookId, DBHelper.kHasFile.toString()}, null, null, null);
		if(cur.getCount()==0)
		{
			cur.close();
			return noteIdIds;
		}
		cur.moveToFirst();
		int idxNoteIdId = cur.getColumnIndex("note_id_id");
		noteIdIds = new int[cur.getCount()];
		int i=0;
		do
		{
			noteIdIds[i++] = cur.getInt(idxNoteIdId);
		}while(cur.moveToNext());
		
		cur.close();
		return noteIdIds;
	}
	
	private void removeNoteFiles(Integer noteIdId)
	{
		db.delete("files", "note_id_id=?", new String[]{noteIdId.toString()});
	}
	
	private void removeNoteReplies(Integer noteIdId)
	{
		db.delete("replies", "note_id_id=?", new String[]{noteIdId.toString()});
	}
	
	/**
	 * Moves the note from kDownloading to kNormal only; a note in any other state is not touched
	 * and false is returned.
	 */
	boolean signNoteDownloadFinish(Integer noteIdId)
	{
		boolean result = false;
		ContentValues value = new ContentValues();
		value.put("note_flag", Note.kNormal);
		int rowCount = db.update("notes", value, "note_id_id=? AND note_flag=?", new String[]{noteIdId.toString(), Note.kDownloading.toString()});
		if(rowCount!=1)
		{
			Log.v(TAG, "signNoteDownloadFinish error, noteIdid:"+noteIdId+"rowCount:"+rowCount);
		}else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * The row is matched by note_id alone; bookId only appears in the log line.
	 */
	boolean modifyNoteFlag(String bookId, String noteId, int flag)
	{
		boolean result = false;
		ContentValues value = new ContentValues();
		value.put("note_flag", flag);
		int rows = db.update("notes", value, "note_id=?", new String[]{noteId});
		if(rows!=1)
		{
			Log.v(TAG, "modifyNoteFlag error, bookId:"+bookId+", noteId:"+noteId+",rows:"+rows);
		}else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * A note with no server note_id is deleted locally at once, with its files and replies. One
	 * that has a note_id is kept and its note_flag is set to NoteFile.kRemove.
	 */
	boolean signNoteRemove(Integer noteIdId, String noteId)
	{
		boolean result = false;
		if(noteId==null)
		{
			result = removeNote(noteIdId);
		}else
		{
			ContentValues value = new ContentValues();
			value.put("note_flag", NoteFile.kRemove);	
			int rows = db.update("notes", value, "note_id_id=?", new String[]{noteIdId.toString()});
			if(rows==1)
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Stores a local note as kWaitUpload under the cached user id, with update_time equal to the
	 * note time. fileType and extraInt are read at the same positions as fileNames, so they must
	 * be at least as long. Each file gets file_index i and kWaitUpload; a failed file insert is
	 * only logged and the method still returns true.
	 */
	boolean addWaitNote(String bookId, String text, long time, ArrayList<String> fileNames, ArrayList<Integer> fileType, ArrayList<Integer> extraInt)
	{
		ContentValues value = new ContentValues();
		int ret;
		value.put("book_id", bookId);
		value.put("note_flag", Note.kWaitUpload);
		value.put("user_id", getMyUserId());
		value.put("note_text", text);
		value.put("note_time", time);
		value.put("update_time", time);
		if(fileNames==null || fileNames.size()==0)
		{
			value.put("has_file", 0);
		}else
		{
			value.put("has_file", DBHelper.kHasFile);
		}
		long rowId = db.insert("notes", null, value);
		if(-1==rowId)
		{
			Log.v(TAG, "addWaitNote error");
			return false;
		}
		// The new row's note_id_id is found again by the row id that the insert returned, so two
		// waiting notes saved with the same time each get their own files.
		Cursor cur = db.query("notes", new String[]{"note_id_id"}, "rowid=?", new String[]{String.valueOf(rowId)}, null, null, null);
		cur.moveToFirst();
		int idxNoteIdId = cur.getColumnIndex("note_id_id");
		int noteIdId = cur.getInt(idxNoteIdId);

		if(fileNames!=null && fileNames.size()!=0)
		{
			ContentValues file = new ContentValues();
			file.put("note_id_id", noteIdId);
			for(int i=0; i!=fileNames.size(); ++i)
			{
				file.put("file_name", fileNames.get(i));
				file.put("file_type", fileType.get(i));
				file.put("file_index", i);
				file.put("file_flag", NoteFile.kWaitUpload);
				file.put("extra_int", extraInt.get(i));
				ret = (int) db.insert("files", null, file);
				if(ret==-1)
				{
					Log.v(TAG, "add wait file error"+", name:"+fileNames.get(i)+ ", type:"+String.valueOf(fileType.get(i)));
				}
			}			
		}
		return true;
	}
	
	/**
	 * Writes the server note_id and the new flag onto the local row chosen by note_id_id.
	 */
	boolean signNoteNoWait(BasicNote note)
	{
		boolean result = false;
		ContentValues value = new ContentValues();
		value.put("note_id", note.noteId);
		value.put("note_flag", note.flag);
		int rowCount = db.update("notes", value, "note_id_id=?", new String[]{note.id.toString()});
		if(rowCount!=1)
		{
			Log.v(TAG, "signNoteNoWait error, id:"+note.id+",count:"+rowCount);
		}else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Changes only note_flag, matched by note_id_id; false unless exactly one row changed.
	 */
	boolean signUploadingFinish(BasicNote note)
	{
		boolean result = false;
		ContentValues value = new ContentValues();
		value.put("note_flag", note.flag);
		int rowCount = db.update("notes", value, "note_id_id=?", new String[]{note.id.toString()});
		if(rowCount!=1)
		{
			Log.v(TAG, "signUploadingFinish error, id:"+note.id+",count:"+rowCount);
		}else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Logs the table's column names joined by commas, with a trailing comma after the last one.
	 */
	void showTableColumns(String table)
	{
		Cursor cur = db.query(table, null, null, null, null, null, null);
		String[] columns = cur.getColumnNames();
		StringBuffer sb = new StringBuffer();
		for(int i=0; i!=columns.length; ++i)
		{
			sb.append(columns[i]);
			sb.append(',');
		}
		Log.v(TAG, "TAB: "+table+", columns:"+sb.toString());
	}
	
	/**
	 * The three updateMember forms behave alike: false when no member row matches book and user,
	 * true otherwise, with more than one match logged.
	 */
	boolean updateMember(String bookId, String userId, String nickname)
	{
		boolean result = false;
		ContentValues value = new ContentValues();
		value.put("nickname", nickname);
		int rows = db.update("member", value, "book_id=? AND user_id=?", new String[]{bookId, userId});
		if(rows==0)
		{
			return result;
		}
		if(rows>1)
		{
			Log.v(TAG, "updateMember error, bookId:"+bookId+"userId:"+userId+",rows:"+rows);
		}
		result = true;
		return result;
	}
	
	boolean updateMember(String bookId, String userId, int flag)
	{
		boolean result = false;
		ContentValues value = new ContentValues();
		value.put("user_flag", flag);
		int rows = db.update("member", value, "book_id=? AND user_id=?", new String[]{bookId, userId});
		if(rows==0)
		{
			return result;
		}
		if(rows>1)
		{
			Log.v(TAG, "updateMember error, bookId:"+bookId+"userId:"+userId+",rows:"+rows);
		}
		result = true;
		return result;
	}
	
	boolean updateMember(String bookId, String userId, String nickname, int flag)
	{
		boolean result = false;
		ContentValues value = new ContentValues();
		value.put("nickname", nickname);
		value.put("user_flag", flag);
		int rows = db.update("member", value, "book_id=? AND user_id=?", new String[]{bookId, userId});
		if(rows==0)
		{
			return result;
		}
		if(rows>1)
		{
			Log.v(TAG, "updateMember error, bookId:"+bookId+"userId:"+userId+",rows:"+rows);
		}
		result = true;
		return result;
	}
	
	/**
	 * Returns false when the insert fails.
	 */
	boolean addMember(String bookId, String userId, String nickname, int flag)
	{
		ContentValues value = new ContentValues();
		value.put("nickname", nickname);
		value.put("book_id", bookId);
		value.put("user_id", userId);
		value.put("user_flag", flag);
		long rowId = db.insert("member", null, value);
		return rowId!=-1;
	}
	
	/**
	 * Photos are handled before voices and the first failure stops the method; a null list is
	 * skipped, so passing two nulls returns true.
	 */
	boolean signFileToUploding(Integer noteIdId, Vector<String> photosId, Vector<String> voicesId)
	{
		if(photosId!=null && !modifyFileToUploading(noteIdId, photosId, NoteFile.kPhoto))
		{
			return false;
		}
		if(voicesId!=null && !modifyFileToUploading(noteIdId, voicesId, NoteFile.kVoice))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Pairs the i-th id in filesId with the i-th kWaitUpload file of this type in file_index order
	 * and writes it as file_id. Example: waiting rows at indexes 0 and 2 with ids [a, b] put a on
	 * index 0 and b on index 2. file_flag is left at kWaitUpload, so signFileToUpload still finds
	 * the row by its new id.
	 */
	private boolean modifyFileToUploading(Integer noteIdId, Vector<String> filesId, Integer fileType)
	{
		Cursor cur = db.query("files", 
				new String[]{"file_index"}, 
				"note_id_id=? AND file_type=? AND file_flag=?", 
				new String[]{noteIdId.toString(), fileType.toString(), NoteFile.kWaitUpload.toString()}, 
				null, null, "file_index");
		if(!cur.moveToFirst())
		{
			Log.v(TAG, "modifyFileToUploading fail");
			return false;
		}
		int idxIndex = cur.getColumnIndex("file_index");
		ContentValues value = new ContentValues();
		int rows;
		for(int i=0; i!=filesId.size(); ++i)
		{
			Integer index = cur.getInt(idxIndex);
			value.put("file_id", filesId.get(i));
			rows = db.update("files", value, "note_id_id=? AND file_index=?", 
					new String[]{noteIdId.toString(), index.toString()});
			if(rows!=1)
			{
				Log.v(TAG, "signFileToUploding error, noteIdId:"+noteIdId+",index:"+index);
				return false;
			}
			if(!cur.moveToNext())
			{
				if(i+1!=filesId.size())
				{
					Log.v(TAG, "signFileToUploding error, noteIdId:"+noteIdId);
				}
			}	
		}
		return true;
	}
	
	/**
	 * Moves one file from kWaitUpload to kNormal; true only when exactly one row matched.
	 */
	boolean signFileToUpload(Integer noteIdId, String fileId)
	{
		ContentValues value = new ContentValues();
		value.put("file_flag", NoteFile.kNormal);
		int rows = db.update("files", value, 
				"note_id_id=? AND file_id=? AND file_flag=?", 
				new String[]{noteIdId.toString(), fileId,NoteFile.kWaitUpload.toString()});
		return rows==1;
	}
	
	/**
	 * Completes a download: sets the local file name, extra_int and kNormal, only on a row still
	 * in kWaitDownload.
	 */
	boolean signFileToDownload(Integer noteIdId, String fileId, String fileName, int extraInt)
	{
		ContentValues value = new ContentValues();
		value.put("file_name", fileName);
		value.put("file_flag", NoteFile.kNormal);
		value.put("extra_int", extraInt);
		int rows = db.update("files", value, 
				"note_id_id=? AND file_id=? AND file_flag=?", 
				new String[]{noteIdId.toString(), fileId,NoteFile.kWaitDownload.toString()});

		return rows==1;
	}
	
	/**
	 * Matches by file_id alone across all notes and sets kNormal whatever the current flag is.
	 */
	boolean signFileRecover(BasicFile file)
	{
		ContentValues value = new ContentValues();
		value.put("file_flag", NoteFile.kNormal);
		int rows = db.update("files", value, "file_id=?", new String[]{file.getId()});
		return rows == 1;
	}

	void signFileDamage(NoteFile file)
	{
		ContentValues value = new ContentValues();
		value.put("file_flag", NoteFile.kDamaged);
		db.update("files", value, "file_id=?", new String[]{file.getId()});
	}
	
	/**
	 * Returns the single note flagged kUploading; none, or more than one, gives null.
	 */
	BasicNote getUplodingNote()
	{
		BasicNote note = null;
		Cursor cur  = db.query("notes", null, "note_flag=?", new String[]{Note.kUploading.toString()}, null, null, null);
		if(cur.getCount()==0)
		{
			return note;
		}
		else if(1!=cur.getCount())
		{
			Log.v(TAG, "getUplodingNote error, count:"+cur.getCount());
			return note;
		}
		cur.moveToFirst();
		int idxNoteId, idxHasFile, idxTime, idxUserId, idxNoteIdId, idxNoteText, idxBookId;
		idxBookId = cur.getColumnIndex("book_id");
		idxNoteIdId = cur.getColumnIndex("note_id_id");
		idxNoteId = cur.getColumnIndex("note_id");
		idxHasFile = cur.getColumnIndex("has_file");
		idxTime = cur.getColumnIndex("note_time");
		idxUserId = cur.getColumnIndex("user_id");
		idxNoteText = cur.getColumnIndex("note_text");
		note = new BasicNote();
		note.flag = Note.kUploading;
		note.bookId = cur.getString(idxBookId);
		note.id = cur.getInt(idxNoteIdId);
		note.noteId = cur.getString(idxNoteId);
		note.hasFile = cur.getInt(idxHasFile)==DBHelper.kHasFile;
		note.time = cur.getLong(idxTime);
		note.userId = cur.getString(idxUserId);
		note.text = cur.getString(idxNoteText);
		return note;
	}
	
	/**
	 * Returns null when no note has the flag. For kWaitUpload notes with files, photoCount and
	 * voiceCount count that note's files still in kWaitUpload; file types other than kPhoto and
	 * kVoice are not counted.
	 */
	LinkedList<BasicNote> getNotesWithFlag(Integer flag)
	{
		LinkedList<BasicNote> list = null;
		Cursor cur = db.query("notes", null, "note_flag=?", new String[]{flag.toString()}, null, null, null);
        if(!cur.moveToFirst())
        	return list;
        list = new LinkedList<BasicNote>();
        BasicNote note = null;
        int idxNoteId, idxHasFile, idxTime, idxUserId, idxNoteIdId, idxNoteText, idxBookId;
		idxBookId = cur.getColumnIndex("book_id");
		idxNoteIdId = cur.getColumnIndex("note_id_id");
		idxNoteId = cur.getColumnIndex("note_id");
		idxHasFile = cur.getColumnIndex("has_file");
		idxTime = cur.getColumnIndex("note_time");
		idxUserId = cur.getColumnIndex("user_id");
		idxNoteText = cur.getColumnIndex("note_text");
		do
		{
			note = new BasicNote();
			note.flag = Note.kUploading;
			note.bookId = cur.getString(idxBookId);
			note.id = cur.getInt(idxNoteIdId);
			note.noteId = cur.getString(idxNoteId);
			note.hasFile = cur.getInt(idxHasFile)==DBHelper.kHasFile;
			note.time = cur.getLong(idxTime);
			note.userId = cur.getString(idxUserId);
			note.text = cur.getString(idxNoteText);
			if(note.hasFile && flag==Note.kWaitUpload)
			{
				LinkedList<BasicFile> files = getFileWithFlag(note.id, NoteFile.kWaitUpload);
				if(files!=null)
				{
					Iterator<BasicFile> iter = files.iterator();
					while(iter.hasNext())
					{
						int type = iter.next().getType();
						if(type == NoteFile.kPhoto.intValue())
						{
							++note.photoCount;
						}else if(type == NoteFile.kVoice.intValue())
						{
							++note.voiceCount;
						}
					}
				}
			}
			list.add(note);
		}while(cur.moveToNext());
		return list;
	}
	
	/**
	 * Matches by note_id alone; bookId is not used. Returns -1 when no row matches.
	 */
	int getNoteIdId(String bookId, String noteId)
	{
		int idxNoteIdId;
		int noteIdId = -1;
		Cursor cur = db.query("notes", new String[]{"note_id_id"}, "note_id=?", new String[]{noteId}, null, null, null);
		if(!cur.moveToFirst())
		{
			return noteIdId;
		}
		idxNoteIdId = cur.getColumnIndex("note_id_id");
		noteIdId = cur.getInt(idxNoteIdId);
		return noteIdId;
	}
	
	LinkedList<BasicFile> getWaitUpLoadFile(Integer noteIdId)
	{
		return getFileWithFlag(noteIdId, NoteFile.kWaitUpload);
	}
	
	LinkedList<BasicFile> getWaitDownloadFile(Integer noteIdId)
	{
		return getFileWithFlag(noteIdId, NoteFile.kWaitDownload);
	}
	
	/**
	 * Each BasicFile is built with null as its first argument and carries the queried flag; null
	 * is returned when no file matches.
	 */
	private LinkedList<BasicFile> getFileWithFlag(Integer noteIdId, Integer flag)
	{
		LinkedList<BasicFile> files = null;
		Cursor cur = db.query("files", null, "note_id_id=? AND file_flag=?", new String[]{noteIdId.toString(), flag.toString()}, null, null, null);
		if(!cur.moveToFirst())
		{
			return files;
		}
		int idxId, idxName, idxExtra, idxType;
		idxId = cur.getColumnIndex("file_id");
		idxName = cur.getColumnIndex("file_name");
		idxType = cur.getColumnIndex("file_type");
		idxExtra = cur.getColumnIndex("extra_int");
		files = new LinkedList<BasicFile>();
		do
		{
			String id, name;
			int type, extra;
			id = cur.getString(idxId);
			type = cur.getInt(idxType);
			name = cur.getString(idxName);
			extra = cur.getInt(idxExtra);
			files.add(new BasicFile(null, id, name, type, extra, flag));
		}while(cur.moveToNext());
		return files;
	}
	
	/**
	 * Same as the per-note form, but over the files of every note.
	 */
	LinkedList<BasicFile> getFileWithFlag(Integer flag)
	{
		LinkedList<BasicFile> files = null;
		Cursor cur = db.query("files", null, "file_flag=?", new String[]{flag.toString()}, null, null, null);
		if(!cur.moveToFirst())
		{
			return files;
		}
		int idxId, idxName, idxExtra, idxType;
		idxId = cur.getColumnIndex("file_id");
		idxName = cur.getColumnIndex("file_name");
		idxType = cur.getColumnIndex("file_type");
		idxExtra = cur.getColumnIndex("extra_int");
		files = new LinkedList<BasicFile>();
		do
		{
			String id, name;
			int type, extra;
			id = cur.getString(idxId);
			type = cur.getInt(idxType);
			name = cur.getString(idxName);
			extra = cur.getInt(idxExtra);
			files.add(new BasicFile(null, id, name, type, extra, flag));
		}while(cur.moveToNext());
		return files;
	}
	
	/**
	 * Returns the session of the users row, or null when no user is stored.
	 */
	String getSession()
	{
		String session = null;
		Cursor cur = db.query("users", new String[]{"session"}, null, null, null, null, null);
		if(cur.moveToFirst())
		{
			int idxSession = cur.getColumnIndex("session");
			session = cur.getString(idxSession);
		}
		return session;
	}
	
	/**
	 * True when any users row was updated; with no stored user nothing is saved and false is
	 * returned.
	 */
	boolean saveSession(String session)
	{
		Log.v(TAG, "saveSession");
		ContentValues value = new ContentValues();
		boolean result;
		value.put("session", session);
		int rows = db.update("users", value, null, null);
		if(rows==0)
		{
			result = false;
		}else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns 0 when no user is stored, the same value a newly added user starts with.
	 */
	long getLastQueryTime()
	{	
		Cursor cur = db.query("users", new String[]{"query_time"}, null, null, null, null, null);
		if(!cur.moveToFirst())
			return 0;
		int idxQueryTime = cur.getColumnIndex("query_time");
		long queryTime = cur.getLong(idxQueryTime);
		return queryTime;
	}
	
	/**
	 * True when at least one users row took the new time.
	 */
	boolean setLastQueryTime(long time)
	{
		ContentValues value = new ContentValues();
		value.put("query_time", time);
		int rows = db.update("users", value, null, null);
		return rows != 0;
	}
	
	/**
	 * Fills the tables with sample rows through the public methods. setPassport runs first, so a
	 * different stored user is wiped before the sample books, members and note are added; the note
	 * has no photos or voices, so addNote stores it as kNew.
	 */
	void imitateData()
	{
		String bookId1 = "book1";
		String book1Name = "book1";
		String book2Id = "book2";
		String book2Name = "book2";
		String userId1 = "124124"; 
		String user2Id = "213424";
		String noteId1 = "note1";
		setPassport("123123", "123123", userId1, "124124124", "124124");
		addBook(bookId1, book1Name, 0);
		addBook(book2Id, book2Name, 0);
		addMember(bookId1, userId1, "wo", 0);
		addMember(bookId1, user2Id, "xx", 0);
		addMember(book2Id, userId1, "lat", 0);
		addMember(book2Id, user2Id, "asd", 0);
		OriginalNote note = new OriginalNote();
		note.bookId = bookId1;
		note.hasFile = false;
		note.flag = Note.kNormal;
		note.noteId = noteId1;
		note.time = (new Date()).getTime();
		note.updateTime = note.time;
		note.text = "21412412412\nashakfnasijoasf\najdkasfj\n";
		note.userId = userId1;
		addNote(note);
	}
	
	/**
	 * Stores the signed-in user's reply as kWaitUpload without a reply_id; note, user and
	 * reply_time later identify this row in addReply, signReplyUpload and signReplyRemove. The
	 * result is always true.
	 */
	boolean addWaitReply(int noteIdId, String text, String toUserId, long time)
	{
		ContentValues value = new ContentValues();
		value.put("note_id_id", noteIdId);
		value.put("user_id", getMyUserId());
		value.put("reply_text", text);
		if(toUserId!=null && toUserId.length()!=0)
		{
			value.put("to_id", toUserId);
		}
		value.put("reply_time", time);
		value.put("reply_flag", NoteReply.kWaitUpload);
		db.insert("replies", null, value);
		return true;
	}
	
	/**
	 * Matches the reply by note, user and reply_time; true only when exactly one row became
	 * kNormal.
	 */
	boolean signReplyUpload(Integer noteIdId, String user, Long time)
	{
		ContentValues value = new ContentValues();
		value.put("reply_flag", NoteReply.kNormal);
		int rows = db.update("replies", value, "note_id_id=? AND user_id=? AND reply_time=?", 
				new String[]{noteIdId.toString(), user, time.toString()});
		return 1==rows;
	}
	
	/**
	 * A reply not yet uploaded (kWaitUpload) is simply deleted. Otherwise an uploaded kNormal
	 * reply is marked kWaitDelete, which loadNoteReplies hides and getRemoveReplies returns for
	 * sending. False when neither case matched one row.
	 */
	boolean signReplyRemove(Integer noteIdId, Long time)
	{
		boolean result = false;
		int rows = db.delete("replies", "note_id_id=? AND user_id=? AND reply_time=? AND reply_flag=?", new String[]{noteIdId.toString(), getMyUserId(), time.toString(), NoteReply.kWaitUpload.toString()});
		if(1!=rows)
		{
			ContentValues value = new ContentValues();
			value.put("reply_flag", NoteReply.kWaitDelete);
			rows = db.update("replies", value, "note_id_id=? AND user_id=? AND reply_time=? AND reply_flag=?", new String[]{noteIdId.toString(), getMyUserId(), time.toString(), NoteReply.kNormal.toString()});
			if(1==rows)
				result = true;
		}else
		{
			result = true;
		}
		return result;
	}
	
	ArrayList<BasicReply> getWaitReplies()
	{
		return getRepliesWithFlag(NoteReply.kWaitUpload);
	}
	
	ArrayList<BasicReply> getRemoveReplies()
	{
		return getRepliesWithFlag(NoteReply.kWaitDelete);
	}
	
	/**
	 * Rows are ordered by note_id_id so the book and note ids are looked up once per run of
	 * replies of the same note. Replies whose note row no longer exists are skipped. Example:
	 * three replies of note 7 cost one getNoteId call; if note 7 is gone, all three are dropped.
	 * Returns null when no reply has the flag.
	 */
	private ArrayList<BasicReply> getRepliesWithFlag(Integer flag)
	{
		ArrayList<BasicReply> replies = null;
		Cursor cur = db.query("replies", null, "reply_flag=?", 
				new String[]{flag.toString()}, null, null, "note_id_id");
		if(!cur.moveToFirst())
			return replies;
		replies = new ArrayList<BasicReply>();
		int idxNoteIdId, idxReplyId;
		int idxUser, idxTo, idxReplyText, idxReplyTime;
		idxReplyId = cur.getColumnIndex("reply_id");
		idxUser = cur.getColumnIndex("user_id");
		idxTo = cur.getColumnIndex("to_id");
		idxReplyText = cur.getColumnIndex("reply_text");
		idxReplyTime = cur.getColumnIndex("reply_time");
		idxNoteIdId = cur.getColumnIndex("note_id_id");
		Integer preNoteIdId = null;
		Pair<String, String> bookNote=null;
		do
		{
			String replyId = cur.getString(idxReplyId);
			String user = cur.getString(idxUser);
			String to = cur.getString(idxTo);
			String replyText = cur.getString(idxReplyText);
			long replyTime = cur.getLong(idxReplyTime);
			Integer noteIdId = cur.getInt(idxNoteIdId);
			if(preNoteIdId==null || preNoteIdId.intValue() != noteIdId.intValue())
			{
				bookNote = getNoteId(noteIdId);
				preNoteIdId = noteIdId;
				if(bookNote==null)
				{
					// Resetting preNoteIdId makes the next reply of the same missing note repeat
					// the lookup instead of reusing the null bookNote.
					preNoteIdId = null;
					continue;
				}
			}
			BasicReply reply = new BasicReply();
			reply.bookId = bookNote.first;
			reply.noteId = bookNote.second;
			reply.replyId = replyId;
			reply.text = replyText;
			reply.time = replyTime;
			reply.to = to;
			reply.user = user;
			reply.noteIdId = noteIdId;
			replies.add(reply);
		}while(cur.moveToNext());
		return replies;
	}
	
	/**
	 * Returns (book_id, note_id) for a local note_id_id, or null when the row is gone.
	 */
	private Pair<String, String> getNoteId(Integer noteIdId)
	{
		Pair<String, String> book_note = null;
		Cursor cur = db.query("notes", new String[]{"note_id", "book_id"}, 
				"note_id_id=?", new String[]{noteIdId.toString()}, null, null, null);
		if(!cur.moveToFirst())
		{
			return book_note;
		}
		String bookId = cur.getString(cur.getColumnIndex("book_id"));
		String noteId = cur.getString(cur.getColumnIndex("note_id"));
		book_note = new Pair<String, String>(bookId, noteId);
		return book_note;
	}
}
