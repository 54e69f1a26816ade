/*
 * Defines the SQLite schema for users, books, book members, notes, note files and replies,
 * together with the column names, table names and "=?" selection clauses that code in this package
 * uses to read and write those tables. SQLiteOpenHelper calls onCreate on a fresh database and
 * onUpgrade when the stored version is lower than kDbVersion. Notes are linked to their files and
 * replies through the local integer note_id_id, while books, members and notes share the text
 * book_id.
 */
package me.hada.onenote.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Raising this sends existing databases through onUpgrade, which drops every table, so all
	 * stored rows are lost.
	 */
	private static final int kDbVersion = 1;
	private static final String kDbName = "hada_onenote";

	/**
	 * passport is the primary key, so there is one row per login; query_time is 0 when an insert
	 * does not give it.
	 */
	private static final String kCreateUserTab = "create table users("
			+ "passport text not null primary key," + "password text not null,"
			+ "user_id text not null," + "nickname text not null,"
			+ "session text not null," + "query_time bigint default 0"
			+ ");";
	/**
	 * book_id_id is a local autoincrement key; book_id is the separate text id that member and
	 * notes rows carry.
	 */
	private static final String kCreateBookTab = "create table books("
			+ "book_id_id integer not null primary key autoincrement,"
			+ "book_id text not null,"
			+ "book_name text not null,"
			+ "book_flag integer"
			+ ");";
	/**
	 * This table has no primary key: rows are found by book_id together with user_id, and the
	 * schema itself does not prevent two rows with the same pair.
	 */
	private static final String kCreateMemberTable = "create table member("
			+ "book_id text not null,"
			+ "user_id text not null,"
			+ "user_flag integer," //user flag
			+ "nickname text not null"
			+ ");";
	/**
	 * note_id may be null, as for a note made locally before it has an id. note_id_id is the key
	 * that files and replies rows point at.
	 */
	private static final String kCreateNoteTable = "create table notes("
			+ "note_id_id integer primary key autoincrement,"
			+ "note_id text,"//note id
			+ "book_id text not null,"// book id
			+ "note_time bigint," 	//request note time
			+ "update_time bigint," //update time
			+ "user_id text noot null,"
			+ "note_text text,"
			+ "has_file integer," // have files
			+ "note_flag integer"
			+ ");";
	/**
	 * file_index records the file's position within its note's list; kNoteIdIdFileIndexClause
	 * selects a file by note_id_id and this position.
	 */
	private static final String kCreateFileTable = "create table files("
			+ "_id integer primary key autoincrement,"
			+ "note_id_id integer ,"
			+ "file_id text,"
			+ "file_name text,"
			+ "file_type integer," 
			+ "file_flag integer,"
			+ "file_index integer,"  //数组中的位置
			+ "extra_int integer"
			+ ");";	
	private static final String kCreateReplyTable = "create table replies("
			+ "_id integer primary key autoincrement,"
			+ "note_id_id integer,"
			+ "reply_id text,"
			+ "reply_text text," 
			+ "user_id text,"
			+ "to_id text,"
			+ "reply_time bigint,"
			+ "reply_flag integer"
			+ ");";	

	/**
	 * Values stored in has_file, matched through kBookIdNoteHasFileClause.
	 */
	static final int kNoFile = 0;
	static final Integer kHasFile = 1;

	static final String kKeyBookId = "book_id";
	static final String kKeyNoteId = "note_id";
	static final String kKeyUserId = "user_id";
	static final String kKeyReplyId = "reply_id";
	static final String kKeyFileId = "file_id";
	static final String kKeyFileName = "file_name";


	static final String kKeyNoteText = "note_text";
	static final String kKeyBookFlag = "book_flag";
	static final String kKeyNoteFlag = "note_flag";
	static final String kKeyFileFlag = "file_flag";
	static final String kKeyFileType = "file_type";
	static final String kKeyFileIndex = "file_index";

	static final String kKeyUserFlag = "user_flag";
	static final String kKeyReplyFlag = "reply_flag";
	static final String kKeyReplyText = "reply_text";
	static final String kKeyReplyToId = "to_id";

	static final String kKeyNoteIdId = "note_id_id";
	
	static final String kKeyNoteTime = "note_time";
	static final String kKeyReplyTime = "reply_time";
	static final String kKeyNoteUpdateTime="update_time";
	
	static final String kKeyNoteHasFiles = "has_file";
	static final String kKeyBookIdId = "book_id_id";
	static final String kKeyBookName = "book_name";
	static final String kKeyPassport = "passport";
	static final String kKeyPassword = "password";
	static final String kKeyNickname = "nickname";
	static final String kKeySession = "session";
	
	static final String kKeyQueryTime = "query_time";
	static final String kKeyFileExtraInt = "extra_int";
	

	static final String kBookTable = "books";
	static final String kNoteTable = "notes";
	static final String kFileTable = "files";
	static final String kReplyTable = "replies";
	static final String kMemberTable = "member";
	static final String kUserTable = "users";

	/**
	 * Each "?" is filled from the selection arguments in order of appearance, so
	 * kBookIdNoteIdClause takes {bookId, noteId}.
	 */
	final static String kUserIdClause = kKeyUserId + "=?";
	final static String kBookIdClause = kKeyBookId + "=?";
	final static String kBookIdUserIdClause = kKeyBookId + "=? AND "
			+ kKeyUserId + "=?";
	final static String kBookIdNoteIdClause = kKeyBookId + "=? AND "
			+ kKeyNoteId + "=?";
	final static String kBookIdNoteHasFileClause = kKeyBookId + "=? AND "
			+ kKeyNoteHasFiles + "=?";	
	final static String kBookFlagClause = kKeyBookFlag + "=?";
	final static String kNoteIdClause = kKeyNoteId + "=?";
	final static String kNoteIdIdClause = kKeyNoteIdId + "=?";
	
	final static String kNoteIdIdFileIdClause = kKeyNoteIdId + "=? AND "
			+ kKeyFileId + "=?";
	
	final static String kNoteIdIdFileIdFileFlagClause = kKeyNoteIdId + "=? AND "
			+ kKeyFileId + "=? AND "+kKeyFileFlag+"=?";
	/**
	 * Matches file_id alone; it adds no flag condition.
	 */
	final static String kFileIdFlagCalus = kKeyFileId + "=?";
	final static String kNoteFlagClause = kKeyNoteFlag + "=?";
	final static String kFileFlagCalus = kKeyFileFlag + "=?";
	final static String kReplyFlagCalus = kKeyReplyFlag + "=?";
	final static String kNoteTimeFlagClause = kKeyNoteTime + "=? AND "+kKeyNoteFlag+"=?";
	final static String kNoteIdIdFileFlagClause = kKeyNoteIdId + "=? AND "+kKeyFileFlag+"=?";
	final static String kNoteIdIdFileTypeFileFlagClause = kKeyNoteIdId + "=? AND "+kKeyFileType + "=? AND "+kKeyFileFlag+"=?";
	final static String kNoteIdIdNoteFlagClause = kKeyNoteIdId+ "=? AND "+kKeyNoteFlag+"=?";
	
	final static String kNoteIdIdReplyIdCalus = kKeyNoteIdId+ "=? AND "+ kKeyReplyId+"=?";
	final static String kNoteIdIdUserReplyTimeCaluse = kKeyNoteIdId + "=? AND "
			+ kKeyUserId + "=? AND " + kKeyReplyTime+"=?";
	/**
	 * Expands to four placeholders, filled in this order: note_id_id, user_id, reply_time,
	 * reply_flag.
	 */
	final static String kNoteIdIdUserReplyTimeReplyFlagCaluse = kNoteIdIdUserReplyTimeCaluse+" AND "+kReplyFlagCalus;
	final static String kNoteIdIdFileIndexClause = kKeyNoteIdId
			+ "=? AND "+kKeyFileIndex + "=?";


	
	
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * Uses the fixed database name and version; the four-argument constructor lets the caller
	 * choose both.
	 */
	public DBHelper(Context context) {
		super(context, kDbName, null, kDbVersion);
	}

	/**
	 * Creates all six tables in one pass. The tables declare no foreign keys, so links such as
	 * note_id_id are kept only by the code that writes the rows.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(kCreateUserTab);
		db.execSQL(kCreateBookTab);
		db.execSQL(kCreateMemberTable);
		db.execSQL(kCreateNoteTable);
		db.execSQL(kCreateFileTable);
		db.execSQL(kCreateReplyTable);
	}

	/**
	 * Ignores both version numbers: it drops all six tables and calls onCreate, leaving an empty
	 * schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + kUserTable);
		db.execSQL("DROP TABLE IF EXISTS " + kBookTable);
		db.execSQL("DROP TABLE IF EXISTS " + kMemberTable);
		db.execSQL("DROP TABLE IF EXISTS " + kNoteTable);
		db.execSQL("DROP TABLE IF EXISTS " + kFileTable);
		db.execSQL("DROP TABLE IF EXISTS " + kReplyTable);
		onCreate(db);
	}

}
