/*
 * Lists the attachments held by NoteEditActivity. The user can delete any of them, or send a photo
 * that ImageRotateActivity accepts off to be turned, after which its thumbnail is decoded again.
 * Thumbnails are decoded once for all items in onCreate and again for one item after a successful
 * turn. The rotating field carries the pressed attachment across the startActivityForResult round
 * trip.
 */
package me.hada.onenote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import me.hada.onenote.data.NoteFile;
import me.hada.onenote.ui.AttachmentView;
import me.hada.util.image.Util;

/**
 * The attachments of the note being written: delete one, or turn a photo.
 */
public class AttachmentsActivity extends Activity {
	private static final int kRotateImage = 1;
	/**
	 * The width and height passed to getPhotoFileThumnail. Because it halves the image in steps,
	 * each side of the decoded thumbnail stays at least 128 unless the photo itself is smaller.
	 */
	private static final int kThumbnailSize = 128;

	private ArrayList<NoteEditActivity.Attachment> attachments;
	private AttachmentAdapter adapter;
	/**
	 * The attachment sent to ImageRotateActivity. It is set just before that activity starts and
	 * read back in onActivityResult, and it is null while no turn is pending.
	 */
	private NoteEditActivity.Attachment rotating;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachments);
		attachments = NoteEditActivity.getAttachments();
		for (NoteEditActivity.Attachment a : attachments) {
			loadThumbnail(a);
		}

		ListView list = (ListView) findViewById(R.id.listAttachments);
		adapter = new AttachmentAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NoteEditActivity.Attachment a = attachments.get(position);
				// Only photos whose file name ImageRotateActivity accepts open the rotate screen;
				// a click on any other row does nothing.
				if (a.type == NoteFile.kPhoto.intValue()
						&& ImageRotateActivity.canDealWith(a.file.getName())) {
					rotating = a;
					Intent intent = new Intent(AttachmentsActivity.this, ImageRotateActivity.class);
					intent.putExtra(ImageRotateActivity.kSrcFilePath, a.file.getAbsolutePath());
					startActivityForResult(intent, kRotateImage);
				}
			}
		});
		findViewById(R.id.bnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void loadThumbnail(NoteEditActivity.Attachment a) {
		if (a.type == NoteFile.kPhoto.intValue()) {
			a.photo = Util.getPhotoFileThumnail(a.file.getAbsolutePath(), kThumbnailSize, kThumbnailSize);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On cancel or any other result the old thumbnail stays. rotating is cleared in every
		// case.
		if (requestCode == kRotateImage && resultCode == RESULT_OK && rotating != null) {
			loadThumbnail(rotating);
			adapter.notifyDataSetChanged();
		}
		rotating = null;
	}

	@Override
	public void onBackPressed() {
		// Always RESULT_OK, whether or not anything was deleted or turned.
		setResult(RESULT_OK);
		finish();
	}

	private class AttachmentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return attachments.size();
		}

		@Override
		public Object getItem(int position) {
			return attachments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused. The delete listener is set anew on each bind and reads the row's
			// current attachment through getAttachment, so a recycled row deletes what it shows
			// now.
			final AttachmentView view = convertView == null ? new AttachmentView(AttachmentsActivity.this)
					: (AttachmentView) convertView;
			view.setAttachment(attachments.get(position));
			view.findViewById(R.id.bnDeleteAttachment).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NoteEditActivity.Attachment a = view.getAttachment();
					// The item leaves the list before a.remove() and the redraw, so getCount has
					// already shrunk when the list asks for it.
					attachments.remove(a);
					a.remove();
					notifyDataSetChanged();
				}
			});
			return view;
		}
	}
}
