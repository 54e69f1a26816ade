/*
 * A row view for one attachment in the note editor, showing a thumbnail and a label. setAttachment
 * keeps the attachment, shows its photo bitmap and picks the label by type. getAttachment returns
 * the kept attachment, so a caller holding the view can get back to its data.
 */
package me.hada.onenote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.hada.onenote.NoteEditActivity;
import me.hada.onenote.R;
import me.hada.onenote.data.NoteFile;
import me.hada.onenote.data.TextUtil;

public class AttachmentView extends LinearLayout {

	private TextView text;
	private ImageView thumbnail;
	private NoteEditActivity.Attachment attachment;
	
	public AttachmentView(Context context) {
		super(context);
		
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this layout (attach true), so the findViewById lookups below find the
		// children.
		inflater.inflate(R.layout.view_attachment, this, true);
		text = (TextView) findViewById(R.id.textAttachmentName);
		thumbnail = (ImageView) findViewById(R.id.imgAttachmentThumbnail);
	}

	public void setAttachment(NoteEditActivity.Attachment attachment) {
		this.attachment = attachment;
		thumbnail.setImageBitmap(attachment.photo);

		// Photos get a fixed label, and every other type is labelled as voice with its length
		// formatted by TextUtil.
		if (attachment.type == NoteFile.kPhoto.intValue()) {
			text.setText("图片");
		} else {
			text.setText("语音:"+TextUtil.formatTimeLength(attachment.length));
		}
	}
	
	public NoteEditActivity.Attachment getAttachment() {
		return attachment;
	}
}
