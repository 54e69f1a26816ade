/*
 * A reply on a note from one member, optionally addressed to another, with its text and time. The
 * display string is built once in the constructor and returned by toString.
 */
package me.hada.onenote.data;

public class NoteReply {
	
	public static final Integer kWaitUpload = 1;
	public static final Integer kNormal = 0;
	public static final Integer kWaitDelete = -1;
	public static final Integer kRemoved = -2;

	public NoteReply(Note note, String replyId , Member user, String text,
			Member to, long time) {
		this.note = note;
		this.member = user;
		this.toMember = to;
		this.replyId = replyId;
		this.text = text;
		this.time = time;
		// Format is "sender:", then "to receiver" and a newline when addressed, then the text; A
		// to B saying hi gives "A:to B\nhi". user must not be null, and later nickname changes do
		// not alter desc.
		StringBuffer sb = new StringBuffer();
		sb.append(user.getNickname());
		sb.append(":");
		if (to != null) {
			sb.append("to ");
			sb.append(to.getNickname());
			sb.append('\n');
		}
		sb.append(text);
		desc = sb.toString();
	}

	public Member getUser() {
		return member;
	}

	public Member getTo() {
		return toMember;
	}

	private String desc;

	public String getText() {
		return text;
	}

	public long getTime() {
		return time;
	}

	public Note getNote() {
		return note;
	}

	@Override
	public String toString() {
		return desc;
	}

	Note note;
	Member member;
	Member toMember;
	String replyId;
	String text;
	long time;
}
