/*
 * One reply row showing the reply's toString text. A long press tags the view three parents up
 * with this reply and then fires that view's long click, so the note-level handler can tell which
 * reply was pressed.
 */
package me.hada.onenote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.hada.onenote.R;
import me.hada.onenote.data.NoteReply;

public class NoteReplyView extends LinearLayout implements OnLongClickListener {

	private NoteReply reply;
	private TextView text;
	
	public NoteReplyView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_note_reply, this, true);
		getViews();
		
		// The whole row, not just the text, responds to a long press.
		setOnLongClickListener(this);
	}

	private void getViews() {
		text = (TextView) findViewById(R.id.replyText);
	}
	
	public void setReply(NoteReply r) {
		reply = r;
		text.setText(reply.toString());
	}

	@Override
	public boolean onLongClick(View v) {
		((View)v.getParent().getParent().getParent()).setTag(reply);
		((View)v.getParent().getParent().getParent()).performLongClick();
		
		return true;
	}

}
