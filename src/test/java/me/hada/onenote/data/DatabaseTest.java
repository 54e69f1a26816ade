/*
 * Checks of the local database layer. The shared DBAdapter stays open while the main screen or the
 * note service holds it, and is released once both are gone. A file the server flags -1 is also
 * dropped from its note's download list when the note is updated.
 */
package me.hada.onenote.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import me.hada.onenote.AppTest;
import me.hada.onenote.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class DatabaseTest extends AppTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void theDatabaseClosesOnceTheBookListAndTheServiceLetItGo() {
		register("13300000001", "secret1", "Ann");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		device.settle();
		assertNotNull(DBAdapter.getInstance());
		main.pause().stop().destroy();
		device.stopService();
		assertNull(DBAdapter.getInstance());
	}

	@Test
	public void aFileThatTheServerFlagsRemovedLeavesTheNote() throws Exception {
		register("13300000002", "secret2", "Bea");
		String bookId = createBook("Box");
		// One note with one photo and one voice, so the added note waits for 2 downloads.
		JSONArray notes = new JSONArray("[{note_id:'n1', text:'t', create_time:5, photos:[{id:'p1'}], voices:[{id:'v1'}]}]");
		ServiceDbAdapter db = ServiceDbAdapter.createInstance(app);
		OriginalNote note = OriginalNote.parseToNotes(notes, bookId).get(0);
		db.addNote(note);
		assertEquals(2, db.getWaitDownloadFile(note.id).size());
		// Flagging the photo -1 and updating the note leaves only the voice v1 waiting.
		notes.getJSONObject(0).getJSONArray("photos").getJSONObject(0).put("flag", -1);
		db.updateNote(OriginalNote.parseToNotes(notes, bookId).get(0));
		assertEquals("v1", db.getWaitDownloadFile(note.id).getFirst().getId());
		assertEquals(1, db.getWaitDownloadFile(note.id).size());
		// The service adapter created here is destroyed at the end.
		ServiceDbAdapter.destoryInstance();
	}
}
