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

	protected static Intent nextActivity(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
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
