/*
 * Drives the book screen with two phones sharing one test server. Helpers register Bob and Alice,
 * share a book, and publish notes and replies through the service with op. They then open
 * BookActivity for that book and read its list rows. Before reading notes that the other phone
 * sent, the helpers switch phones with device.usePhone and send operator 105, and the later
 * lookups depend on that. The fields bookId, activity and list are set by shareBook and openBook,
 * so every test calls those before reading rows.
 */
package me.hada.onenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import me.hada.onenote.data.Note;
import me.hada.onenote.data.NoteFile;
import me.hada.onenote.ui.NoteItemView;
import me.hada.onenote.ui.NoteVoiceView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class BookActivityTest extends AppTest {
	/**
	 * Set by shareBook; every op call and the intent that opens the screen carry it.
	 */
	private String bookId;
	private BookActivity activity;
	/**
	 * The note list; populateItems lays out its rows, and row(i) is only usable after that call.
	 */
	private ListView list;

	/** A's book holds a text note with A's reply and a newer note with a photo, a voice clip and B's reply. */
	private void openSharedBook() throws IOException {
		shareBook("Shared");
		// This note's time is 500 lower than the next note's, so it comes second in the
		// newest-first order that storedNotes returns.
		op(106, "bookId", bookId, "text", "plain", "time", 1700000000L);
		// An 8 by 8 picture, a one-byte voice clip and a voice length of 3000, which the row later
		// shows as 0:03.
		publishWithFiles(bookId, "with files", 1700000500L, png(8, 8), new byte[] { 1 }, 3000);
		// Index 1 is the plain note, because storedNotes lists the newest first.
		Note plain = storedNotes(bookId).get(1);
		// Operator 116 carries replyText and adds Alice's reply "mine" to the plain note, which is
		// named by both its idId and its id.
		op(116, "noteIdId", plain.getIdId(), "noteId", plain.getId(), "bookId", bookId, "replyText", "mine",
				"reply_time", 1700000600L);

		// On Bob's phone, op(105) brings in Alice's notes, so storedNotes can find the newer note
		// at index 0.
		device.usePhone("B");
		op(105);
		Note withFiles = storedNotes(bookId).get(0);
		op(116, "noteIdId", withFiles.getIdId(), "noteId", withFiles.getId(), "bookId", bookId,
				"replyText", "theirs", "reply_time", 1700000700L);
		// Back on Alice's phone, op(105) brings in Bob's reply before the screen opens.
		device.usePhone("A");
		op(105);

		openBook();
		shadowOf(list).populateItems();
	}

	/** Bob and Alice register, each on a phone of their own; Alice's book is shared with Bob and her phone is in hand. */
	private void shareBook(String name) {
		// Bob registers first, so the invite of his passport finds an account.
		device.usePhone("B");
		register("13300000002", "secret2", "Bob");
		device.usePhone("A");
		register("13300000001", "secret1", "Alice");
		bookId = createBook(name);
		invite(bookId, "13300000002", "Bob");
	}

	private void openBook() {
		// The screen takes the book to show from the bookId extra.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class).putExtra("bookId", bookId);
		activity = Robolectric.buildActivity(BookActivity.class, open).setup().get();
		list = (ListView) activity.findViewById(R.id.noteList);
	}

	private NoteItemView row(int i) {
		// The cast holds for the rows of the note list, and it needs populateItems to have run.
		return (NoteItemView) list.getChildAt(i);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static ViewGroup replies(View row) {
		return (ViewGroup) row.findViewById(R.id.noteReplies);
	}

	private void reload() {
		// Lets the device hand pending service intents over, then lays the rows out again so they
		// show the changed store.
		device.settle();
		shadowOf(list).populateItems();
	}

	@Test
	public void showsNotesNewestFirstWithFilesAndReplies() throws IOException {
		openSharedBook();
		assertEquals("Shared", ((TextView) activity.findViewById(R.id.textBookName)).getText().toString());
		// Two rows: row 0 is the newer note with files, and row 1 is the plain one.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("with files", text(row(0), R.id.textNoteText));
		assertEquals("Alice", text(row(0), R.id.textNoteAuthor));
		ViewGroup files = (ViewGroup) row(0).findViewById(R.id.noteAttachments);
		// Among the attachment views, child 0 is the photo and child 2 is the voice view; child 1
		// is not read.
		ImageView photo = (ImageView) files.getChildAt(0);
		NoteVoiceView voice = (NoteVoiceView) files.getChildAt(2);
		assertEquals("0:03", text(voice, R.id.voiceLength));
		// Replies are shown as nickname, colon, then the reply text.
		assertEquals("Bob:theirs", ((TextView) replies(row(0)).getChildAt(0).findViewById(R.id.replyText)).getText().toString());
		assertEquals("plain", text(row(1), R.id.textNoteText));
		assertEquals("Alice:mine", ((TextView) replies(row(1)).getChildAt(0).findViewById(R.id.replyText)).getText().toString());
		// isNeedNotify is false for this book while its screen is open.
		assertFalse(BookActivity.isNeedNotify(bookId));

		photo.performClick();
		Intent viewer = nextActivity(activity);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/*", viewer.getType());

		// The media player shadow needs an entry for the voice file's path before it can play it;
		// the 3000 duration matches the published length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fileOf(voice.getFile()).getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The first click switches the flag to the playing drawable, and the second click switches
		// it back.
		voice.performClick();
		ImageView flag = (ImageView) voice.findViewById(R.id.voiceFlag);
		assertEquals(R.drawable.flag_voice_paying, shadowOf(flag.getDrawable()).getCreatedFromResId());
		voice.performClick();
		assertEquals(R.drawable.flag_voice, shadowOf(flag.getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.bnCreateNote).performClick();
		// The create-note button starts the next screen with the same bookId.
		assertEquals(bookId, nextActivity(activity).getStringExtra("bookId"));
	}

	@Test
	public void repliesToANoteWithAPhotoAndShowsTheReply() throws IOException {
		openSharedBook();
		// A long press on a note row opens a two-item menu. Item 0 opens a dialog whose view is
		// the EditText for the reply.
		row(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, shadowOf(menu).getItems().length);
		shadowOf(menu).clickOnItem(0);
		EditText edit = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		edit.setText("again");
		// Confirming the dialog sends the reply operator 116.
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(116, lastOp());
		reload();
		// The new reply follows Bob's reply, so it is child 1.
		assertEquals(2, replies(row(0)).getChildCount());
		assertEquals("Alice:again", ((TextView) replies(row(0)).getChildAt(1).findViewById(R.id.replyText)).getText().toString());
	}

	@Test
	public void removesOwnReplyAndNoteButNotAnotherMembersReply() throws IOException {
		openSharedBook();
		// Bob's reply on Alice's newest note offers one menu item only, so Alice gets no remove
		// item for it.
		replies(row(0)).getChildAt(0).performLongClick();
		assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

		// Alice's own reply on the plain note has its remove item at index 1, and pressing it
		// sends operator 115.
		replies(row(1)).getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除回复", shadowOf(menu).getItems()[1].toString());
		shadowOf(menu).clickOnItem(1);
		assertEquals(115, lastOp());
		reload();
		assertEquals(0, replies(row(1)).getChildCount());

		// The note's own menu has its remove item at index 1, and pressing it sends operator 112.
		row(1).performLongClick();
		menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.remove_note), shadowOf(menu).getItems()[1].toString());
		shadowOf(menu).clickOnItem(1);
		assertEquals(112, lastOp());
		reload();
		assertEquals(1, list.getAdapter().getCount());
		// The server keeps the note and marks it removed. The first note the server stored is the
		// plain one.
		assertTrue(server.books.get(bookId).notes.values().iterator().next().removed);
	}

	@Test
	public void dropsANoteThatAnotherMemberRemovedWhenTheOpenScreenSyncs() {
		shareBook("Team");
		device.usePhone("B");
		// Bob's phone first takes in the shared book with op(105), so he can publish into it.
		op(105);
		op(106, "bookId", bookId, "text", "from Bob", "time", 1700000000L);
		device.usePhone("A");
		op(105);
		device.usePhone("B");
		Note bobs = storedNotes(bookId).get(0);
		// Bob removes his note on his own phone while Alice's store still holds it.
		op(112, "bookId", bookId, "noteId", bobs.getId(), "noteIdId", bobs.getIdId());
		device.usePhone("A");

		openBook();
		// The screen opens from Alice's stored copy, which still has the note.
		assertEquals(1, list.getAdapter().getCount());
		// Sending 105 while the screen is open drops the removed note, and the screen shows its
		// empty view.
		op(105);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyBookShowView).getVisibility());
	}
}
