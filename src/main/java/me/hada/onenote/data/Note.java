/*
 * A note in a book: the author Member, text, creation time in seconds and a flag, with file and
 * reply lists attached later. init formats timeStr once from time, and releasePhotos walks the
 * attached NoteFile list so that each file frees its cached bitmap.
 */
package me.hada.onenote.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class Note {

	/**
	 * Note states; kNew marks a note made locally that has no note id yet.
	 */
	public static final Integer kRemoved = -1;
	public static final Integer kNormal = 0;

	public static final Integer kFixed=1;

	public static final Integer kNew = 2; //本地建立的note ，没有被同步到服务器 ，没有noteid
	public static final Integer kDownloading = 3;
	public final static Integer kWaitUpload = 4;
	public final static Integer kUploading = 5;

	public static final Integer kFilePhoto = 1;
	public static final Integer kFileVoice = 2;

	/**
	 * idId is the database note_id_id; noteId may be null.
	 */
	public Note(Book book, int idId, String noteId, Member user, int flag, String text,
			long time) {
		this.noteId = noteId;
		this.book = book;
		this.member = user;
		this.text = text;
		this.time = time;
		this.flag = flag;
		this.id = idId;
		init();
	}

	void setText(String text) {
		this.text = text;
	}

	void setReplies(Vector<NoteReply> replies) {
		this.replies = replies;
	}

	/**
	 * Creates the list on first use, so getReplies returns null until a reply is added or a list
	 * is set.
	 */
	public void addReply(NoteReply reply) {
		if (this.replies == null)
			this.replies = new Vector<NoteReply>();
		this.replies.add(reply);
	}

	void setFiles(Vector<NoteFile> files) {
		this.files = files;
	}
	
	public Vector<NoteReply> getReplies() {
		return replies;
	}

	//为本地创建的note 提供的构造函数
	public Note(Book book, int id, Member user, int flag, String text, long time) {
		this(book, id, null, user, flag, text, time);
		init();
	}

	private String timeStr;
	
	// format the time (seconds) as a date string
	private void init() {
		// time is in seconds and is multiplied by 1000 for Date, so 90 becomes 90000 ms. The
		// pattern prints month, day, and a 24-hour hour and minute; time has no setter, so timeStr
		// stays in step with it.
		Date date=new Date(time*1000); 
		SimpleDateFormat format = new SimpleDateFormat("MM\u6708dd\u65e5 HH:mm");    
		timeStr  = format.format(date);
	}

	public void releasePhotos() {
		if (files == null)
			return;
		Iterator<NoteFile> iter = files.iterator();
		while (iter.hasNext()) {
			NoteFile file = iter.next();
			file.releasePhoto();
		}
	}
	
	public void setFlag(int flg){
		this.flag=flg;
	}
	
	public int getFlag(){
		return flag;
	}
	
	private final String noteId;
	private String text;

	private long time;

	private final Member member;
	private Vector<NoteFile> files = null;
	private Vector<NoteReply> replies = null;
	private final Book book;

	public Book getBook() {
		return book;
	}

	public String getId() {
		return noteId;
	}

	public int getIdId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public Member getMember() {
		return member;
	}

	public long getTime() {
		return time;
	}

	public String getTimeStr() {
		return timeStr;
	}

	public Vector<NoteFile> getFiles() {
		return files;
	}

	private final int id; // 数据库中,note的id  note_id_id

	 int flag;
}
