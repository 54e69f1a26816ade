/*
 * Plain mutable record of one note's fields, with photo and voice counts starting at zero.
 */
package me.hada.onenote.data;

public class BasicNote {
	public Integer id;
	public String noteId;
	public String bookId;
	public long time;
	public String userId;
	public String text;
	public int flag;
	public int photoCount;
	public int voiceCount=0;
	public boolean hasFile;
	public BasicNote(){
		photoCount=0;
	}
}
