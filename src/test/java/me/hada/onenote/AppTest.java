package me.hada.onenote;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected static Intent nextActivity(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Lets the device hand the started intents to the service; the operator of the last one. */
	protected int lastOp() {
		device.settle();
		return device.serviceIntents.get(device.serviceIntents.size() - 1).getIntExtra("operator", 0);
	}

	/** Creates a book through the service, as CreateBookActivity asks it to; returns its id. */
	protected String createBook(String name) {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, me.hada.onenote.service.OneNoteService.class)
				.putExtra("operator", 110).putExtra("bookname", name));
		device.settle();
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
		me.hada.onenote.data.UiDbAdapter.lockDbAdapter(app);
		me.hada.onenote.data.BookManager.lockInstance(app);
		try {
			me.hada.onenote.data.BookManager.getInstance().refreshBooks();
			return me.hada.onenote.data.BookManager.getInstance().getBook(bookId);
		} finally {
			me.hada.onenote.data.BookManager.unlockInstance();
			me.hada.onenote.data.UiDbAdapter.unlockDbAdapter();
		}
	}

	/** Registers through the register screen and the nickname screen, as a new user does. */
	protected void register(String passport, String password, String nickname) {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		type(register, R.id.registerPassport, passport);
		type(register, R.id.registerPassword, password);
		register.findViewById(R.id.bnRegister).performClick();
		device.settle();
		Intent toNickname = shadowOf(register).getNextStartedActivityForResult().intent;
		NicknameSetActivity nicknameSet = Robolectric.buildActivity(NicknameSetActivity.class, toNickname).setup().get();
		type(nicknameSet, R.id.editNickname, nickname);
		nicknameSet.findViewById(R.id.bnSubmit).performClick();
		device.settle();
		shadowOf(register).receiveResult(toNickname, shadowOf(nicknameSet).getResultCode(), null);
		while (nextActivity(register) != null) {
		}
	}
}
