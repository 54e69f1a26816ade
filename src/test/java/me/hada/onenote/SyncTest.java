/*
 * Robolectric tests of the sync pass, service operation 105, between members on separate phones
 * switched with device.usePhone, against the fake server. They cover what a second member
 * downloads (book, members, note text, photo and voice files, notifications) and refetching a file
 * marked damaged. They also cover replies and removals flowing back to the other member, a failed
 * upload ending the pass with an error code and going out on the next pass, a fresh login after an
 * expired session, and the order in which removals and uploads reach the server. Operations are
 * started through the op helper with key and value extras. Results are read from the stored books
 * and notes, the server's recorded calls and the end-of-sync broadcasts.
 */
package me.hada.onenote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.hada.onenote.data.Book;
import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.Note;
import me.hada.onenote.data.NoteFile;
import me.hada.onenote.data.UiDbAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SyncTest extends AppTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Lists every notification the shadow NotificationManager has recorded.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void notesRepliesAndRemovalsTravelBetweenMembers() throws IOException {
		// Bob registers on phone B first. Alice, on phone A, then creates the book, invites Bob
		// and publishes a note with a 3-byte photo and a 2-byte voice whose extra value is 4000.
		device.usePhone("B");
		register("13500000002", "secret2", "Bob");
		device.usePhone("A");
		register("13500000001", "secret1", "Alice");
		String bookId = createBook("Team");
		invite(bookId, "13500000002", "Bob");
		publishWithFiles(bookId, "look", 1700000000L, new byte[] { 1, 2, 3 }, new byte[] { 9, 8 }, 4000);

		device.usePhone("B");
		// Earlier notifications are cleared so only those raised by Bob's sync are checked.
		notifications().clear();
		op(105);
		Book book = storedBook(bookId);
		assertEquals("Team", book.getName());
		assertEquals(2, book.getMembers().size());
		Note note = storedNotes(bookId).get(0);
		assertEquals("look", note.getText());
		assertEquals("Alice", note.getMember().getNickname());
		assertEquals(2, note.getFiles().size());
		// The two files can come back in either order, so the photo is picked by its type and the
		// voice is whichever file is left.
		NoteFile photo = note.getFiles().get(0).getType() == NoteFile.kPhoto ? note.getFiles().get(0) : note.getFiles().get(1);
		NoteFile voice = photo == note.getFiles().get(0) ? note.getFiles().get(1) : note.getFiles().get(0);
		// The stored photo name is its id with jpg appended and no dot in between; an id p7 would
		// give p7jpg.
		assertEquals(photo.getId() + "jpg", photo.getName());
		assertEquals(3, fileOf(photo).length());
		assertEquals(4000, voice.getExtraInt());
		assertEquals(2, fileOf(voice).length());
		List<String> tickers = new ArrayList<>();
		for (Notification n : notifications()) {
			tickers.add(n.tickerText.toString());
		}
		// Sorting makes the check independent of the order in which the two notifications were
		// posted.
		tickers.sort(null);
		assertEquals(Arrays.asList("你有新的笔记本", "分组:Team有新的更新"), tickers);

		// a file found damaged is fetched again on the next sync
		assertTrue(fileOf(photo).delete());
		// signFileDamage marks the deleted photo in the database, and lockDbAdapter is paired with
		// unlockDbAdapter around that one call. The next sync must then download the photo again,
		// back to its 3 bytes.
		UiDbAdapter.lockDbAdapter(app).signFileDamage(photo);
		UiDbAdapter.unlockDbAdapter();
		op(105);
		assertEquals(3, fileOf(photo).length());

		// Operator 116 posts Bob's reply "nice", addressing the note by its idId, its id and its
		// book; replyTo is left null.
		op(116, "noteIdId", note.getIdId(), "noteId", note.getId(), "bookId", bookId,
				"replyText", "nice", "replyTo", (String) null, "reply_time", 1700000100L);
		device.usePhone("A");
		op(105);
		Note mine = storedNotes(bookId).get(0);
		assertEquals("nice", mine.getReplies().get(0).getText());
		assertEquals("Bob", mine.getReplies().get(0).getUser().getNickname());

		// Operator 112 removes Alice's note. The server only flags it removed, and Bob's next sync
		// drops it from his stored notes.
		op(112, "bookId", bookId, "noteId", mine.getId(), "noteIdId", mine.getIdId());
		assertTrue(server.books.get(bookId).notes.get(mine.getId()).removed);
		device.usePhone("B");
		op(105);
		assertTrue(storedNotes(bookId).isEmpty());
	}

	/**
	 * Holds the error code of each end-of-sync broadcast, in arrival order.
	 */
	private final List<Integer> syncEnds = new ArrayList<>();

	/**
	 * Records the error_code extra of each end-of-sync broadcast, or 0 when the extra is absent;
	 * the receiver stays registered for the rest of the test.
	 */
	private void listenToSyncEnds() {
		app.registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context context, android.content.Intent intent) {
				syncEnds.add(intent.getIntExtra("error_code", 0));
			}
		}, new android.content.IntentFilter(app.getString(R.string.intent_service_end_synchronization)));
	}

	@Test
	public void aFailedNoteUploadEndsThePassAndIsSentAgain() throws IOException {
		register("13500000003", "secret3", "Cy");
		String bookId = createBook("Solo");
		listenToSyncEnds();
		// With the server stopped, the upload fails, the pass ends with code -3, and the service
		// stops itself, so settle has already destroyed it.
		server.stop();
		op(106, "bookId", bookId, "text", "offline", "time", 1700000200L);
		assertEquals(Arrays.asList(-3), syncEnds);
		assertFalse(device.serviceRunning());

		server.start();
		// After the restart, a plain sync ends with code 200 and sends the waiting note.
		op(105);
		assertEquals(200, (int) syncEnds.get(1));
		assertEquals("offline", server.books.get(bookId).notes.values().iterator().next().text);
	}

	@Test
	public void anExpiredSessionLogsInAgainAndTheQueryGoesOn() {
		register("13500000004", "secret4", "Di");
		String bookId = createBook("Mine");
		server.expireSessions();
		server.calls.clear();
		listenToSyncEnds();
		op(105);
		// The first query is refused for the expired session. The service fetches a nonce, logs in
		// again and repeats the query, and sends only one end-of-sync broadcast, 200.
		assertEquals(Arrays.asList("query", "get_nonce", "login", "query"), server.calls);
		assertEquals(Arrays.asList(200), syncEnds);
		assertEquals("Mine", storedBook(bookId).getName());
	}

	@Test
	public void removalsAreSentBeforeUploads() {
		register("13500000005", "secret5", "Ed");
		String bookId = createBook("Both");
		op(106, "bookId", bookId, "text", "first", "time", 1700000300L);
		Note first = storedNotes(bookId).get(0);
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the second publish (106) and the removal (112) are kept locally
		// instead of reaching the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		op(106, "bookId", bookId, "text", "second", "time", 1700000400L);
		op(112, "bookId", bookId, "noteId", first.getId(), "noteIdId", first.getIdId());
		shadowOf(cm).setActiveNetworkInfo(online);
		server.calls.clear();
		op(105);
		// On the next sync the queued work goes out with the removal first, then the upload, then
		// the query. The local list ends with only the second note.
		assertEquals(Arrays.asList("remove_data", "publish_note", "query"), server.calls);
		assertEquals("second", storedNotes(bookId).get(0).getText());
		assertEquals(1, storedNotes(bookId).size());
	}
}
