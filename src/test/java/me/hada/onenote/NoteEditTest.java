/*
 * Covers composing a note in NoteEditActivity. edit() registers Alice, creates the Diary book and
 * opens the editor for it; takePhoto and insertPhoto answer the camera and gallery requests
 * through the device with PNG bytes. Attachments are read through the static getAttachments.
 * publish presses submit and returns the intent handed to the service, whose fileNames, fileTypes
 * and fileExtra lists line up by index. Tests compare those extras with the note the test server
 * stored, or check what recreate, the attachments screen, the rotate screen and cancelling do to
 * the attachment files.
 */
package me.hada.onenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.OneNoteServer;

public class NoteEditTest extends AppTest {
	private String bookId;
	/**
	 * Kept so that a test can recreate the screen, as a rotation does.
	 */
	private ActivityController<NoteEditActivity> controller;

	private NoteEditActivity edit() {
		register("13600000001", "secret1", "Alice");
		bookId = createBook("Diary");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEditActivity.class)
				.putExtra("bookId", bookId).putExtra("bookname", "Diary");
		controller = Robolectric.buildActivity(NoteEditActivity.class, intent).setup();
		return controller.get();
	}

	private void takePhoto(NoteEditActivity edit) throws IOException {
		edit.findViewById(R.id.bnTakePic).performClick();
		// The camera answer is 40 wide and 20 high, so a quarter turn shows up as swapped bounds.
		device.answerCamera(edit, png(40, 20));
	}

	private void insertPhoto(NoteEditActivity edit) throws IOException {
		// Written to the cache dir so that the gallery answer points at a real file.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write(png(30, 30));
		}
		edit.findViewById(R.id.bnInsertPic).performClick();
		device.answerGallery(edit, picked);
	}

	private Intent publish(NoteEditActivity edit) {
		edit.findViewById(R.id.bnNoteSubmit).performClick();
		// Asserts that 106 was the last operator sent, so a refused publish fails here.
		assertEquals(106, lastOp());
		return device.serviceIntents.get(device.serviceIntents.size() - 1);
	}

	private OneNoteServer.Note onlyNoteOnServer() {
		OneNoteServer.Book book = server.books.get(bookId);
		// Exactly one note must exist on the server.
		assertEquals(1, book.notes.size());
		return book.notes.values().iterator().next();
	}

	@Test
	public void publishesATextNote() {
		NoteEditActivity edit = edit();
		type(edit, R.id.editNote, "hello");
		Intent sent = publish(edit);
		assertTrue(edit.isFinishing());
		// A text-only note carries no file extras.
		assertFalse(sent.hasExtra("fileNames"));
		assertEquals("hello", onlyNoteOnServer().text);
	}

	@Test
	public void publishesPhotosAndAVoiceClipWithTheirFiles() throws IOException {
		NoteEditActivity edit = edit();
		takePhoto(edit);
		insertPhoto(edit);
		edit.findViewById(R.id.bnTakeVoice).performClick();
		// Advancing the main looper 2500 ms lets the recording run that long before the positive
		// button keeps it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The all-files button becomes visible once attachments exist.
		assertEquals(android.view.View.VISIBLE, edit.findViewById(R.id.bnAllFiles).getVisibility());

		Intent sent = publish(edit);
		// Types follow the order the attachments were added: camera photo 0, gallery photo 0,
		// voice 1. So index 2 of fileExtra is the voice length of 2500.
		assertEquals(Arrays.asList(0, 0, 1), sent.getIntegerArrayListExtra("fileTypes"));
		assertEquals(2500, (int) sent.getIntegerArrayListExtra("fileExtra").get(2));
		OneNoteServer.Note note = onlyNoteOnServer();
		assertEquals(2, note.photos.size());
		assertEquals(1, note.voices.size());
		// The camera picture reaches the server with the same byte length as the PNG it was
		// answered with.
		assertEquals(png(40, 20).length, note.photos.get(0).data.length);
		// The server names the second photo with the second entry of fileNames.
		assertEquals(sent.getStringArrayListExtra("fileNames").get(1), note.photos.get(1).name);
		assertEquals(2500, note.voices.get(0).length);
	}

	@Test
	public void aRotatedScreenKeepsItsAttachmentsAndDropsTheRecordingInProgress() throws IOException {
		NoteEditActivity edit = edit();
		takePhoto(edit);
		edit.findViewById(R.id.bnTakeVoice).performClick();
		// The screen is recreated while a recording is running.
		controller.recreate();
		edit = controller.get();
		AlarmManager alarms = (AlarmManager) edit.getSystemService(Context.ALARM_SERVICE);
		// After recreate, no alarm with interval 100 is scheduled and the dialog is not showing.
		assertTrue(shadowOf(alarms).getScheduledAlarms().stream().noneMatch(alarm -> alarm.interval == 100));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(android.view.View.VISIBLE, edit.findViewById(R.id.bnAllFiles).getVisibility());
		Intent sent = publish(edit);
		// Only the camera photo is published, with type 0.
		assertEquals(Arrays.asList(0), sent.getIntegerArrayListExtra("fileTypes"));
		assertEquals(1, onlyNoteOnServer().photos.size());
	}

	@Test
	public void aPickedImageWithoutAFilePathIsLeftOut() {
		NoteEditActivity edit = edit();
		edit.findViewById(R.id.bnInsertPic).performClick();
		Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
		// A content URI that resolves to no file path.
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/file/0")));
		assertEquals("无法读取所选图片", ShadowToast.getTextOfLatestToast());
		// The attachment list stays empty.
		assertTrue(NoteEditActivity.getAttachments().isEmpty());
	}

	@Test
	public void publishingNothingIsRefused() {
		NoteEditActivity edit = edit();
		// Counts the intents so far, so an equal count later shows that submit sent nothing.
		int sent = device.serviceIntents.size();
		edit.findViewById(R.id.bnNoteSubmit).performClick();
		device.settle();
		assertEquals("不能发布空的内容", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, device.serviceIntents.size());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void attachmentsScreenDeletesOneAndRotatesAPhoto() throws IOException {
		NoteEditActivity edit = edit();
		takePhoto(edit);
		insertPhoto(edit);
		edit.findViewById(R.id.bnAllFiles).performClick();
		Intent toList = shadowOf(edit).getNextStartedActivityForResult().intent;
		AttachmentsActivity list = Robolectric.buildActivity(AttachmentsActivity.class, toList).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listAttachments);
		shadowOf(rows).populateItems();
		// Index 1 is the gallery picture. Deleting its row removes both the file and the row.
		File inserted = NoteEditActivity.getAttachments().get(1).file;
		rows.getChildAt(1).findViewById(R.id.bnDeleteAttachment).performClick();
		assertFalse(inserted.exists());
		assertEquals(1, rows.getAdapter().getCount());

		// After the deletion, index 0 is the camera photo.
		File photo = NoteEditActivity.getAttachments().get(0).file;
		shadowOf(rows).populateItems();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent toRotate = shadowOf(list).getNextStartedActivityForResult().intent;
		// Tapping the row opens the rotate screen with the photo's path under kSrcFilePath.
		assertEquals(photo.getAbsolutePath(), toRotate.getStringExtra(ImageRotateActivity.kSrcFilePath));
		ActivityController<ImageRotateActivity> rotate = Robolectric.buildActivity(ImageRotateActivity.class, toRotate).setup();
		rotate.get().findViewById(R.id.bnRightRotate).performClick();
		rotate.get().findViewById(R.id.bnComplete).performClick();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
		// Rotating right and completing writes the file back with 40x20 turned into 20x40.
		assertEquals(20, bounds.outWidth);
		assertEquals(40, bounds.outHeight);
		shadowOf(list).receiveResult(toRotate, shadowOf(rotate.get()).getResultCode(), null);
		// Feeding the rotate result to the list screen reloads the bitmap, now 40 high.
		assertEquals(40, NoteEditActivity.getAttachments().get(0).photo.getHeight());

		// A second rotate screen on the same intent rotates left and then goes back, which leaves
		// the file 20 wide.
		ActivityController<ImageRotateActivity> back = Robolectric.buildActivity(ImageRotateActivity.class, toRotate).setup();
		back.get().findViewById(R.id.bnLeftRotate).performClick();
		back.get().onBackPressed();
		BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
		assertEquals(20, bounds.outWidth);

		list.findViewById(R.id.bnBack).performClick();
		// Going back from the list and feeding its result to the editor leaves only the camera
		// photo to publish.
		shadowOf(edit).receiveResult(toList, shadowOf(list).getResultCode(), null);
		Intent sent = publish(edit);
		assertEquals(new ArrayList<>(Arrays.asList(photo.getName())), sent.getStringArrayListExtra("fileNames"));
	}

	@Test
	public void cancellingWithConfirmDeletesTheFiles() throws IOException {
		NoteEditActivity edit = edit();
		takePhoto(edit);
		File photo = NoteEditActivity.getAttachments().get(0).file;
		assertTrue(photo.exists());
		// Back asks for confirmation. The positive button deletes the attachment files and
		// finishes the screen.
		edit.onBackPressed();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(photo.exists());
		assertTrue(edit.isFinishing());
	}
}
