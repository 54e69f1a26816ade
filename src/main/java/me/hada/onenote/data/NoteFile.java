/*
 * An attachment of a note that adds a lazily loaded bitmap cache for photos; loading and releasing
 * both go through the owning book's photo manager.
 */
package me.hada.onenote.data;

import android.graphics.Bitmap;

public class NoteFile extends BasicFile{

	/**
	 * Type values 0 and 1 are the ones ConfigManager.getFold maps to the photo and voice folders.
	 */
	public static final Integer kPhoto=0;
	public static final Integer kVoice=1;

	// flag
	public final static Integer kWaitDownload = 1;
	public final static Integer kWaitUpload = 2;
	
	public final static Integer kNormal = 5; //服务器返回或者上传成功的
	
	public final static Integer kRemove=-1; //文件被删除
	
	public final static Integer kDamaged=-2; //文件加载失败 （各种文件原因）

	/**
	 * For a photo with no cached bitmap, asks the manager to load it, then returns the photo
	 * field; the manager's return value is not used. For voices it just returns the field.
	 */
	public Bitmap getPhoto() {
		if (kPhoto == getType()&&photo==null) {
			note.getBook().getPhotoManager().getPhoto(this);
		}
		return photo;
	}

	public void releasePhoto() {
		if (kPhoto == getType()&&photo!=null) {
			note.getBook().getPhotoManager().releasePhoto(this);
		}
	}

	private final Note note;

	//缓冲的照片
	Bitmap photo;
	
	int count ;
	
	/**
	 * Passes the note's text id, which is null for a note created locally.
	 */
	NoteFile(Note note, String fileId, String filename, int type, int extra, int flag) {
		super(note.getId(),fileId, filename, type, extra, flag);
		this.note = note;
	}

}
