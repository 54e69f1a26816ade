/*
 * Plain mutable record of one reply to a note within a book.
 */
package me.hada.onenote.data;

public class BasicReply {

	public Integer noteIdId;
	public String noteId;
	public String bookId;
	public String replyId;
	public long time;
	public String user;
	public String to;
	public String text;
	public int flag;
}
