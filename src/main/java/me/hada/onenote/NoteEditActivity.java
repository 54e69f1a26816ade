/*
 * Lets the user write a note's text and gather photo and voice attachments, then hands them all to
 * OneNoteService for publishing. Photos come from a picker or the camera through
 * startActivityForResult; onActivityResult copies or downscales each into an app file and adds it
 * to the static attachments list. A voice recording runs from takeVoice through startRecordClock,
 * where a repeating alarm broadcast every 100 ms feeds the recorder's amplitude to the dialog, and
 * ends in audioRecordComplete or audioRecordDiscard, both through audioRecordOver. ConfigManager's
 * instance is locked in onCreate and unlocked in onDestroy, so the getInstance calls here fall
 * between those two.
 */
package me.hada.onenote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.NoteFile;
import me.hada.onenote.data.TextUtil;
import me.hada.onenote.service.OneNoteService;
import me.hada.onenote.ui.AudioRecordAmplitude;
import me.hada.util.file.FileEx;
import me.hada.util.image.Util;

public class NoteEditActivity extends Activity implements View.OnClickListener {
	/**
	 * Request codes for startActivityForResult are kSelectPhoto, kTakePhoto and kLookAttachments;
	 * kCancelEditConfirm and kVoiceRecord are dialog ids for showDialog.
	 */
	private static final int kTakePhoto = 2;
	private static final int kSelectPhoto = 1;
	private static final int kCancelEditConfirm = 1;
	private static final int kVoiceRecord = 2;
	/**
	 * A picture wider or taller than this many pixels is decoded at half size before saving.
	 */
	private static final int kExpectPictureSize = 1024;
	/**
	 * Milliseconds between amplitude samples while recording.
	 */
	private static final int kAudioRecordTimeInterval = 100;
	/**
	 * Divisor that turns a raw amplitude into a percentage for the meter, e.g. 15000 * 100 / 30000
	 * = 50.
	 */
	private static final int kAudioMaxAmplitude = 30000;
	private static final int kLookAttachments = 3;
	
	private String bookId;
	private String bookName;
	private EditText noteContent;
	private View bnPublish;
	private View bnTakePhoto;
	private View bnInsertPhoto;
	private View bnTakeVoice;
	private View bnFiles;
	private View toolBarEdit;
	private TextView textBookName;
	private AudioRecordAmplitude amplitudeView;
	/**
	 * The list is static so that AttachmentsActivity can read and edit it through
	 * getAttachments(). onCreate replaces it, so each new edit screen starts empty; a screen made
	 * again from its saved state, e.g. after rotation, keeps it.
	 */
	private static ArrayList<Attachment> attachments;
	private MediaRecorder recorder;
	/**
	 * File the current recording writes to; it is non-null only while a recording runs.
	 */
	private File waitFile;
	/**
	 * Elapsed-realtime clock value at the start of recording, used to compute the voice length.
	 */
	private long audioRecordStartTime;
	private IntentFilter filter;
	private AlarmManager alarms;
	private PendingIntent alarmIntent;
	private BroadcastReceiver audioRecordReceiver;
	/**
	 * Action shared by the alarm's PendingIntent and the receiver's IntentFilter, so the receiver
	 * hears only the alarm's broadcasts.
	 */
	private String kAlarmAction = "me.hada.onenote.audio_record";

	/**
	 * Returns the live list rather than a copy, so removals by the caller change what trySubmit
	 * publishes.
	 */
	public static ArrayList<Attachment> getAttachments() {
		return attachments;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_note_edit);

		// Paired with unLockInstance in onDestroy.
		ConfigManager.LockInstance(this);

		Intent intent = getIntent();

		this.bookId = intent.getStringExtra("bookId");
		this.bookName = intent.getStringExtra("bookname");
		if (savedInstanceState == null || attachments == null)
			attachments = new ArrayList<Attachment>();
		this.alarms = (AlarmManager) getSystemService(ALARM_SERVICE);

		getViews();
		initViews();
		// The files button is shown here only when the list already holds attachments, as on a
		// screen rebuilt from saved state.
		if (!attachments.isEmpty())
			bnFiles.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// A recording still going when the screen goes is discarded, so the recorder, the alarm
		// and the receiver are released with it.
		if (recorder != null)
			audioRecordDiscard();
		ConfigManager.unLockInstance();
		super.onDestroy();
	}

	private void getViews() {
		this.toolBarEdit = findViewById(R.id.toolbarNoteEdit);
		this.noteContent = (EditText) findViewById(R.id.editNote);

		this.bnPublish = toolBarEdit.findViewById(R.id.bnNoteSubmit);
		this.bnTakeVoice = toolBarEdit.findViewById(R.id.bnTakeVoice);
		this.bnTakePhoto = toolBarEdit.findViewById(R.id.bnTakePic);
		this.bnInsertPhoto = toolBarEdit.findViewById(R.id.bnInsertPic);
		this.bnFiles = toolBarEdit.findViewById(R.id.bnAllFiles);

		this.textBookName = (TextView) findViewById(R.id.textBookName);
	}

	private void initViews() {
		textBookName.setText(bookName);
		bnPublish.setOnClickListener(this);
		bnTakePhoto.setOnClickListener(this);
		bnInsertPhoto.setOnClickListener(this);
		bnTakeVoice.setOnClickListener(this);
		bnFiles.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnBack:
			onBackPressed();
			break;
		case R.id.bnAudioRecordOk:
			audioRecordComplete();
			break;

		case R.id.bnAudioRecordDiscard:
			audioRecordDiscard();
			break;

		case R.id.bnTakeVoice:
			takeVoice();
			break;
		case R.id.bnTakePic:
			takePhoto();
			break;

		case R.id.bnInsertPic:
			insertPhoto();
			break;
		case R.id.bnAllFiles:
			openAttachments();
			break;
		case R.id.bnNoteSubmit:
			trySubmit();
			break;
		default:
			break;
		}
	}

	/**
	 * Refuses with a toast when both the text and the attachment list are empty; otherwise it
	 * sends one publish request and closes the screen.
	 */
	private void trySubmit() {
		String text = noteContent.getText().toString();
		if (text.length() == 0 && attachments.isEmpty()) {
			Toast toast = Toast.makeText(this,
					"不能发布空的内容", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		// Three parallel lists: index i in each describes the same attachment, and for a voice the
		// extra is its duration in ms while a photo carries 0, since only audioRecordComplete sets
		// length.
		ArrayList<String> fileNames = new ArrayList<String>();
		ArrayList<Integer> fileTypes = new ArrayList<Integer>();
		ArrayList<Integer> fileExtras = new ArrayList<Integer>();
		Iterator<Attachment> iter = attachments.iterator();

		while (iter.hasNext()) {
			Attachment attachment = iter.next();

			fileNames.add(attachment.filename);
			fileTypes.add(attachment.type);
			fileExtras.add(attachment.length);
		}

		Intent intent = new Intent(this, OneNoteService.class);
		intent.putExtra(OneNoteService.kOperator, OneNoteService.kOpPublish);
		intent.putExtra("bookId", bookId);
		intent.putExtra("text", text);
		intent.putExtra("time", TextUtil.getTime());
		// The file extras are sent only when there is at least one attachment.
		if (fileNames.size() != 0) {
			intent.putStringArrayListExtra("fileNames", fileNames);
			intent.putIntegerArrayListExtra("fileTypes", fileTypes);
			intent.putIntegerArrayListExtra("fileExtra", fileExtras);
		}

		startService(intent);

		finish();
	}

	private void insertPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, kSelectPhoto);
	}

	/**
	 * The camera writes the full image to the temporary picture file; onActivityResult then
	 * compresses it into a photo file.
	 */
	private void takePhoto() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra("output", Uri.fromFile(ConfigManager.getInstance()
				.getTmpPicture()));
		startActivityForResult(intent, kTakePhoto);
	}

	/**
	 * Does nothing while a recording is already running, so a second tap cannot start another
	 * recorder.
	 */
	private void takeVoice() {
		if (recorder == null) {
			waitFile = ConfigManager.getInstance().getVoiceSaveFile();
			try {
				// The file is created before the recorder exists, so a storage failure returns
				// with a toast and nothing to release.
				waitFile.createNewFile();
			} catch (IOException e) {
				Toast toast = Toast.makeText(this,
						"SD卡不可用", Toast.LENGTH_SHORT);
				toast.show();
				e.printStackTrace();
				return;
			}

			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(waitFile.getAbsolutePath());

			try {
				recorder.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				recordFail();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				recordFail();
				return;
			}
			// The clock starts before the recorder so the measured length covers the whole
			// recording; if start fails, the receiver and alarm are undone before recordFail.
			startRecordClock();
			try {
				recorder.start();
			} catch (RuntimeException e) {
				e.printStackTrace();
				unregisterReceiver(audioRecordReceiver);
				alarms.cancel(alarmIntent);
				recordFail();
				return;
			}

			showDialog(kVoiceRecord);
		}
	}

	/**
	 * The receiver and filter are built once and reused by later recordings; each call only
	 * re-arms the alarm and registers the receiver again.
	 */
	private void startRecordClock() {
		audioRecordStartTime = SystemClock.elapsedRealtime();
		if (audioRecordReceiver == null) {
			audioRecordReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (recorder != null) {
						int maxAmplitude = recorder.getMaxAmplitude();
						amplitudeView
								.setAmplitude(maxAmplitude * 100 / kAudioMaxAmplitude);
					}
				}
			};
			this.filter = new IntentFilter(kAlarmAction);
		}

		if (alarmIntent == null) {
			Intent intent = new Intent(kAlarmAction);
			// Built once with request code 0, so the same PendingIntent is later cancelled in
			// audioRecordOver.
			alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		}

		// The first trigger time of 100 ms after boot is already past, so the alarm fires at once
		// and then every 100 ms.
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
				kAudioRecordTimeInterval, kAudioRecordTimeInterval, alarmIntent);
		registerReceiver(audioRecordReceiver, filter);
	}

	private void recordFail() {
		// This is reached only after the recorder was created and prepare or start failed, so the
		// half-written file and the recorder are both discarded.
		waitFile.delete();
		recorder.release();
		waitFile = null;
		recorder = null;
		Toast toast = Toast.makeText(this,
				"音频设备初始化失败", Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * The voice length is the elapsed time since startRecordClock, e.g. a start at 5000 and an end
	 * at 12500 gives 7500 ms.
	 */
	private void audioRecordComplete() {
		Voice voice;
		voice = new Voice(waitFile);
		long current = SystemClock.elapsedRealtime();
		voice.length = (int) (current - audioRecordStartTime);
		addVoice(voice);
		audioRecordOver();

	}

	private void audioRecordDiscard() {
		// The file is kept in a local because audioRecordOver clears waitFile.
		File file = waitFile;
		audioRecordOver();

		file.delete();
	}

	/**
	 * The receiver and alarm are stopped first so no amplitude poll runs against a recorder being
	 * released; the dialog is dismissed before the recorder stops.
	 */
	private void audioRecordOver() {
		unregisterReceiver(audioRecordReceiver);
		alarms.cancel(alarmIntent);
		dismissDialog(kVoiceRecord);
		waitFile = null;
		recorder.stop();
		recorder.release();
		recorder = null;
	}

	/**
	 * AttachmentsActivity may remove entries through getAttachments; on return the files button is
	 * hidden if the list became empty.
	 */
	private void openAttachments() {
		Intent intent = new Intent(this, AttachmentsActivity.class);
		startActivityForResult(intent, kLookAttachments);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The attachments screen is handled whatever its result code.
		if (kLookAttachments == requestCode) {
			if (attachments.isEmpty()) {
				bnFiles.setVisibility(View.GONE);
				toolBarEdit.requestLayout();
			}
			return;
		}
		// A cancelled picker or camera adds nothing.
		if (resultCode != RESULT_OK) {
			waitFile = null;
			return;
		}

		switch (requestCode) {
		case kSelectPhoto:
			Uri uri = data.getData();
			// The picked image's file path is read from the provider's _data column.
			Cursor cur = getContentResolver().query(uri, null, null, null, null);
			int index = cur.getColumnIndex("_data");
			// A picker whose rows give no file path leaves no attachment.
			String path = index == -1 || !cur.moveToFirst() ? null : cur.getString(index);
			if (path == null) {
				cur.close();
				Toast toast = Toast.makeText(this,
						"无法读取所选图片", Toast.LENGTH_SHORT);
				toast.show();
				break;
			}

			File srcFile = new File(path);
			// The picked file is copied or downscaled into an app file, so the attachment never
			// points at the user's original.
			File destFile = ConfigManager.getInstance().getDestFile(
					NoteFile.kPhoto, srcFile);
			compressPicture(srcFile, destFile);

			Photo photo = new Photo(destFile);
			addPhoto(photo);
			cur.close();
			break;
		case kTakePhoto:
			// The camera's temporary picture is compressed into a new photo file, which the photo
			// then owns.
			waitFile = ConfigManager.getInstance().getPhotoSaveFile();
			compressPicture(ConfigManager.getInstance().getTmpPicture(),
					waitFile);
			Photo p = new Photo(waitFile);
			addPhoto(p);
			break;
		default:
			break;
		}
		waitFile = null;
	}

	private void addPhoto(Photo photo) {
		addFile(photo);
	}

	private void addVoice(Voice voice) {
		addFile(voice);
	}

	/**
	 * Shows the files button on the first attachment and asks the toolbar to lay out again for it.
	 */
	private void addFile(Attachment attachment) {
		attachments.add(attachment);

		if (bnFiles.getVisibility() != View.VISIBLE) {
			bnFiles.setVisibility(View.VISIBLE);
			toolBarEdit.requestLayout();
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves at once when nothing would be lost; otherwise asks for confirmation.
		if (attachments.isEmpty() && noteContent.getText().length() == 0)
			finish();
		else
			showDialog(kCancelEditConfirm);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dlg = null;
		Context dialogContext = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);

		switch (id) {
		case kCancelEditConfirm:
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			builder.setTitle(R.string.cancel_edit_alert_title);
			builder.setMessage(R.string.cancel_edit_alert_text);
			builder.setPositiveButton(R.string.text_confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Confirming deletes the file of every attachment before closing,
							// since the note is not published.
							Iterator<Attachment> iter = attachments.iterator();
							while (iter.hasNext()) {
								Attachment a = iter.next();
								a.remove();
							}
							finish();
						}
					});
			builder.setNegativeButton(R.string.text_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dlg = builder.create();
			break;

		case kVoiceRecord:
			// A screen made again from its saved state has no recording, so the dialog is not
			// brought back.
			if (recorder == null)
				break;
			builder = new AlertDialog.Builder(this);
			// Cancelling the dialog, as with the back key, discards the recording, so the dialog
			// cannot close with the recorder still running.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					audioRecordDiscard();
				}
			});

			// A new meter is made with each dialog; the alarm receiver writes into whichever one
			// is current.
			amplitudeView = new AudioRecordAmplitude(this);
			builder.setView(amplitudeView);
			builder.setTitle("正在录音中.....");
			builder.setPositiveButton(R.string.text_confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							audioRecordComplete();
						}
					});
			builder.setNegativeButton(R.string.text_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							audioRecordDiscard();
						}
					});
			dlg = builder.create();
			break;
		}
		return dlg;

	}

	/**
	 * A first decode reads only the size; an image above 1024 pixels on either side is decoded at
	 * half size and saved as JPEG at quality 90, e.g. 3264x2448 becomes 1632x1224. Smaller images,
	 * and every failure on the way, fall back to a plain copy.
	 */
	private void compressPicture(File srcFile, File destFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
		options.inJustDecodeBounds = false;
		if (options.outWidth > kExpectPictureSize
				|| options.outHeight > kExpectPictureSize) {
			options.inSampleSize = 2;
		} else {
			FileEx.CopyFile(srcFile, destFile);
			return;
		}
		InputStream inStream;
		try {
			inStream = new FileInputStream(srcFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			FileEx.CopyFile(srcFile, destFile);
			return;
		}
		Bitmap bmp = BitmapFactory.decodeStream(inStream,
				new Rect(-1, -1, -1, -1), options);
		try {
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			FileEx.CopyFile(srcFile, destFile);
			return;
		}
		if (!Util.saveBitmap2file(bmp, destFile, Bitmap.CompressFormat.JPEG, 90)) {
			FileEx.CopyFile(srcFile, destFile);
			return;
		}
	}

	/**
	 * One file added to the note; type is a NoteFile kind and length is set only for a voice, in
	 * milliseconds.
	 */
	public class Attachment {
		public int length;
		public final int type;
		public File file;
		public String filename;
		public Bitmap photo;

		Attachment(int type, File file) {
			this.type = type;
			this.file = file;
			this.filename = file.getName();
		}

		/**
		 * Deletes the file on disk only; the entry stays in the list.
		 */
		public void remove() {
			this.file.delete();
		}
	}

	/**
	 * A picture attachment; toString tags its file name with a photo prefix.
	 */
	public class Photo extends Attachment {
		Photo(File file) {
			super(NoteFile.kPhoto, file);
		}

		@Override
		public String toString() {
			return "photo:" + filename;
		}

	}

	/**
	 * A recorded audio attachment; toString tags its file name with a voice prefix.
	 */
	public class Voice extends Attachment {
		Voice(File file) {
			super(NoteFile.kVoice, file);
		}

		@Override
		public String toString() {
			return "voice:" + filename;
		}
	}
}
