package me.hada.onenote;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.OneNoteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs against a fresh server stand-in and a device whose app process starts anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected OneNoteServer server;
	protected Device device;

	/**
	 * Each test gets a new server and a new device, so no user, book or recorded intent carries
	 * over from an earlier test.
	 */
	@Before
	public void startServer() throws Exception {
		server = new OneNoteServer();
		server.start();
		device = new Device();
	}

	@After
	public void stopServer() {
		device.endProcess();
		server.stop();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Presses the latest dialog's button, and lets the dialog's handler run the press. */
	protected static void pressDialogButton(int which) {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		// The button's click is handed to the main looper. Without idling, the dialog's listener
		// would not have run when this returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected static Intent nextActivity(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Invites one phone number to a book through the service, as SelectContactActivity does. */
	protected void invite(String bookId, String passport, String nickname) {
		// Wrapped in java.util.ArrayList because op() only recognises that class. The list from
		// Arrays.asList would fall through to the String cast and throw ClassCastException.
		op(111, "bookId", bookId, "passports", new ArrayList<>(Arrays.asList(passport)),
				"nicknames", new ArrayList<>(Arrays.asList(nickname)));
	}

	/** A picture of the given size, as PNG bytes. */
	protected static byte[] png(int width, int height) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		// The byte count depends on the size, so tests can compare lengths, e.g. png(40,
		// 20).length against what the server received.
		return out.toByteArray();
	}

	/** Lets the device hand the started intents to the service; the operator of the last one. */
	protected int lastOp() {
		// Settles first, so intents started by a click are recorded before the last one is read.
		// Throws if no intent was ever started.
		device.settle();
		return device.serviceIntents.get(device.serviceIntents.size() - 1).getIntExtra("operator", 0);
	}

	/** Creates a book through the service, as CreateBookActivity asks it to; returns its id. */
	protected String createBook(String name) {
		op(110, "bookname", name);
		// Matches by name. With two books of the same name, the first one in iteration order is
		// returned.
		for (OneNoteServer.Book b : server.books.values()) {
			if (b.name.equals(name)) {
				return b.id;
			}
		}
		throw new AssertionError("no book " + name);
	}

	/** The book as the app stores it, read through the app's own BookManager. */
	protected static me.hada.onenote.data.Book storedBook(String bookId) {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// Locks are taken adapter first, then manager, and released in reverse in finally, so both
		// are freed even when the lookup throws.
		me.hada.onenote.data.UiDbAdapter.lockDbAdapter(app);
		me.hada.onenote.data.BookManager.lockInstance(app);
		try {
			// Refreshed so the result reflects what the service stored after this instance last
			// loaded. Returns null for a removed book, as MainActivityTest expects.
			me.hada.onenote.data.BookManager.getInstance().refreshBooks();
			return me.hada.onenote.data.BookManager.getInstance().getBook(bookId);
		} finally {
			me.hada.onenote.data.BookManager.unlockInstance();
			me.hada.onenote.data.UiDbAdapter.unlockDbAdapter();
		}
	}

	/** Starts the service with an operator and extras (key, value pairs), as the screens do. */
	protected void op(int operator, Object... extras) {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, me.hada.onenote.service.OneNoteService.class).putExtra("operator", operator);
		// Extras must be key, value pairs. An odd count reads past the end at extras[i + 1] and
		// throws.
		for (int i = 0; i != extras.length; i += 2) {
			Object v = extras[i + 1];
			// Integer and Long are tested before the String fallback. A null value is also stored
			// as a null String extra, and any other type throws ClassCastException.
			if (v instanceof Integer) intent.putExtra((String) extras[i], (Integer) v);
			else if (v instanceof Long) intent.putExtra((String) extras[i], (Long) v);
			else if (v instanceof java.util.ArrayList) intent.putExtra((String) extras[i], (java.util.ArrayList<?>) v);
			else intent.putExtra((String) extras[i], (String) v);
		}
		app.startService(intent);
		// Settles so the service has finished the operation before the caller checks the server or
		// the store.
		device.settle();
	}

	/** The notes of a book as the app loads them, newest first. */
	protected static java.util.ArrayList<me.hada.onenote.data.Note> storedNotes(String bookId) {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// Three locks in this order, released in reverse order in finally.
		me.hada.onenote.data.ConfigManager.LockInstance(app);
		me.hada.onenote.data.UiDbAdapter.lockDbAdapter(app);
		me.hada.onenote.data.BookManager.lockInstance(app);
		try {
			me.hada.onenote.data.Book book = me.hada.onenote.data.BookManager.getInstance().getBook(bookId);
			book.lock();
			book.refrestNotes();
			// Copied into a new list, so the caller keeps a snapshot that later refreshes do not
			// change.
			return new java.util.ArrayList<>(book.getNotes());
		} finally {
			me.hada.onenote.data.BookManager.unlockInstance();
			me.hada.onenote.data.UiDbAdapter.unlockDbAdapter();
			me.hada.onenote.data.ConfigManager.unLockInstance();
		}
	}

	/** Publishes a note with one photo and one voice clip of the given bytes, as NoteEditActivity does. */
	protected void publishWithFiles(String bookId, String text, long time, byte[] photo, byte[] voice, int voiceLength) throws IOException {
		me.hada.onenote.data.ConfigManager config = me.hada.onenote.data.ConfigManager.LockInstance(org.robolectric.RuntimeEnvironment.getApplication());
		// The intent carries bare file names, so the files are written into the same directories
		// the app uses for its temporary picture and voice recording.
		File photoFile = new File(config.getTmpPicture().getParentFile(), "shot.jpg");
		File voiceFile = new File(config.getVoiceSaveFile().getParentFile(), "clip.amr");
		me.hada.onenote.data.ConfigManager.unLockInstance();
		try (FileOutputStream out = new FileOutputStream(photoFile)) {
			out.write(photo);
		}
		try (FileOutputStream out = new FileOutputStream(voiceFile)) {
			out.write(voice);
		}
		// Type 0 marks a photo and 1 a voice clip. The extra is 0 for the photo and the clip
		// length in milliseconds for the voice, e.g. 3000 shows as 0:03.
		op(106, "bookId", bookId, "text", text, "time", time,
				"fileNames", new ArrayList<>(Arrays.asList("shot.jpg", "clip.amr")),
				"fileTypes", new ArrayList<>(Arrays.asList(0, 1)),
				"fileExtra", new ArrayList<>(Arrays.asList(0, voiceLength)));
	}

	protected static java.io.File fileOf(me.hada.onenote.data.NoteFile file) {
		me.hada.onenote.data.ConfigManager config = me.hada.onenote.data.ConfigManager.LockInstance(org.robolectric.RuntimeEnvironment.getApplication());
		File f = config.getFile(file);
		me.hada.onenote.data.ConfigManager.unLockInstance();
		return f;
	}

	/** Registers through the register screen and the nickname screen, as a new user does. */
	protected void register(String passport, String password, String nickname) {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		type(register, R.id.registerPassport, passport);
		type(register, R.id.registerPassword, password);
		register.findViewById(R.id.bnRegister).performClick();
		device.settle();
		// The register screen starts the nickname screen for a result. The result is fed back by
		// hand below.
		Intent toNickname = shadowOf(register).getNextStartedActivityForResult().intent;
		NicknameSetActivity nicknameSet = Robolectric.buildActivity(NicknameSetActivity.class, toNickname).setup().get();
		type(nicknameSet, R.id.editNickname, nickname);
		nicknameSet.findViewById(R.id.bnSubmit).performClick();
		device.settle();
		shadowOf(register).receiveResult(toNickname, shadowOf(nicknameSet).getResultCode(), null);
		// Drains every activity the register screen started, so a later nextActivity call sees
		// only activities started afterwards.
		while (nextActivity(register) != null) {
		}
	}
}
