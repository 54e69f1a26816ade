/*
 * Renders one note: its author, time, optional text, photo and voice attachments, and replies.
 * setNote rebuilds the view only when the note differs from the one shown or its reply count
 * changed. Reply rows are drawn from the shared NoteReplyViewManager pool, and the old rows go
 * back to it first, so the manager must have been created with lockInstance while these views are
 * in use. Tapping a photo opens it in an external viewer, and long presses on attachments and
 * replies are passed up to this view's own long-click handling.
 */
package me.hada.onenote.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Vector;

import me.hada.onenote.R;
import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.Note;
import me.hada.onenote.data.NoteFile;
import me.hada.onenote.data.NoteReply;

public class NoteItemView extends LinearLayout implements OnClickListener, OnLongClickListener {
	
	private TextView textNoteAuthor;
	private TextView textNoteText;
	private TextView textNoteTime;
	private LinearLayout noteAttachments;
	private LinearLayout noteReplies;
	
	private Context context;
	
	private Note note;
	
	/**
	 * Static cache of a pixel size, read from resources by the first instance created; 0 means it
	 * has not been loaded yet.
	 */
	private static int kAttachmentLeftRightMargin = 0;
	/**
	 * Used as a raw pixel value in setPadding.
	 */
	private static final int kAttachmentTopMargin = 5;
	
	public NoteItemView(Context context) {
		super(context);
		
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_note_item, this, true);
		setOrientation(LinearLayout.VERTICAL);
		
		if (kAttachmentLeftRightMargin == 0) {
			kAttachmentLeftRightMargin = context.getResources().getDimensionPixelSize(R.dimen.note_view_leftright_padding);
		}
		
		getViews();
	}
	
	private void getViews() {
		textNoteAuthor = (TextView) findViewById(R.id.textNoteAuthor);
		textNoteText = (TextView) findViewById(R.id.textNoteText);
		textNoteTime = (TextView) findViewById(R.id.textNoteTime);
		noteAttachments = (LinearLayout) findViewById(R.id.noteAttachments);
		noteReplies = (LinearLayout) findViewById(R.id.noteReplies);
	}
	
	public void setNote(Note note) {
		// The reply container only ever holds reply rows, so its child count is the number of
		// replies drawn last time.
		int preReplyCount = noteReplies.getChildCount();
		// Rebuild only when the note or its reply count changed
		if (this.note == null || !note.equals(this.note) || (note.getReplies() != null && preReplyCount != note.getReplies().size()) || (note.getReplies() == null && preReplyCount != 0)) {	
			// When the note is equal and its reply count is unchanged, nothing is redrawn, even if
			// the reply contents differ.
			textNoteAuthor.setText(note.getMember().getNickname());
			textNoteTime.setText(note.getTimeStr());
			// Null or empty text hides the text view entirely instead of showing a blank line.
			if (note.getText() == null || note.getText().length() == 0) {
				textNoteText.setVisibility(View.GONE);
			} else {
				textNoteText.setVisibility(View.VISIBLE);
				textNoteText.setText(note.getText());
			}
			
			noteAttachments.removeAllViews();
			// The first attachment gets no top padding. Each later one gets top padding and a
			// 1-pixel grey divider added before it, so photo, voice, photo becomes photo, divider,
			// voice, divider, photo. Types that are neither photo nor voice get null from getView
			// and add no divider.
			boolean first = true;
			Vector<NoteFile> files = note.getFiles();
			if (files != null) {
				for (int i = 0; i != files.size(); i++) {
					NoteFile file = files.get(i);
					
					View view = getView(file);
					if (view != null) {
						if (first) {
							view.setPadding(kAttachmentLeftRightMargin, 0,
									kAttachmentLeftRightMargin, kAttachmentTopMargin);
							first = false;
						} else {
							view.setPadding(kAttachmentLeftRightMargin, kAttachmentTopMargin,
									kAttachmentLeftRightMargin, kAttachmentTopMargin);
							View v = new View(context);
							v.setBackgroundColor(Color.rgb(191, 191, 191));
							noteAttachments.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, 1);
						}
						
						noteAttachments.addView(view);
					}
				}
			}
			
			// Old rows must go back to the pool before removeAllViews, while they are still
			// reachable as children, so they can be reused for the new replies.
			for (int i = 0; i != preReplyCount; i++) {
				NoteReplyViewManager.getInstance().releaseNoteReplyView((NoteReplyView)noteReplies.getChildAt(i));
			}
			noteReplies.removeAllViews();

			if (note.getReplies() != null) {
				Iterator<NoteReply> iter = note.getReplies().iterator();
				while (iter.hasNext()) {
					NoteReplyView v = NoteReplyViewManager.getInstance().getNoteReplyView();
					v.setReply(iter.next());
					noteReplies.addView(v);
				}
			}
			
			// Releases the photos of the previously shown note before replacing it.
			if (this.note != null) {
				this.note.releasePhotos();
			}
			this.note = note;
		}
	}
	
	/**
	 * Turns one file into a view. A photo becomes a tappable, long-pressable ImageView tagged with
	 * its file and fitted inside its bounds, and a voice file becomes a full-width NoteVoiceView.
	 * Any other type gives null.
	 */
	private View getView(NoteFile file) {
		View view = null;
		ViewGroup.LayoutParams params = null;
		if (NoteFile.kPhoto.intValue() == file.getType()) {
			ImageView img = new ImageView(context);
			img.setImageBitmap(file.getPhoto());
			img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			img.setAdjustViewBounds(true);
			view = img;
			params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			img.setOnClickListener(this);
			img.setOnLongClickListener(this);
			img.setTag(file);
		} else if (NoteFile.kVoice.intValue() == file.getType()) {
			view = new NoteVoiceView(context, file);
			params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		if (view != null) {
			view.setLayoutParams(params);
		}
		
		return view;
	}
	
	public Note getNote() {
		return note;
	}
	
	@Override
	public void onClick(View v) {
		// The tag set in getView supplies the file, and ConfigManager maps it to a local file that
		// any image-handling app may open. The NEW_TASK flag lets the start work when the context
		// is not an Activity.
		NoteFile file = (NoteFile)v.getTag();
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setDataAndType(Uri.fromFile(ConfigManager.getInstance().getFile(file)), "image/*");
		context.startActivity(it);
	}

	@Override
	public boolean onLongClick(View v) {
		// Passes a photo's long press to this note view's own long-click handling and consumes the
		// event.
		performLongClick();
		return true;
	}

}
