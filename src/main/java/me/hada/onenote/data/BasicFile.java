/*
 * Record of one file attached to a note, identified by note and file id; only its extra integer
 * can change after construction.
 */
package me.hada.onenote.data;

public class BasicFile {
	BasicFile(String noteId, String fileId, String fileName, int fileType,
			int extra, int flag) {
		this.noteId = noteId;
		this.fileId = fileId;
		this.fileName = fileName;
		this.fileType = fileType;
		// The extra and flag arguments are stored under other field names and read back through
		// getExtraInt and getFlag.
		extraInt = extra;
		fileFlag = flag;
	}

	private String noteId;
	private String fileId;
	private String fileName;
	private int fileType;
	private int extraInt;
	private int fileFlag;

	public String getNoteId() {
		return noteId;
	}

	public String getId() {
		return fileId;
	}

	public String getName() {
		return fileName;
	}

	public int getType() {
		return fileType;
	}

	public int getExtraInt() {
		return extraInt;
	}

	public void setExtraInt(int extra) {
		extraInt = extra;
	}

	public int getFlag() {
		return fileFlag;
	}
}
