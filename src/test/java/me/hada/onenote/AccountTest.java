/*
 * Drives the register, login and nickname screens under Robolectric against the server object
 * inherited from AppTest. Each result is checked in three places: the toast or the next started
 * activity, the account stored in the local database, and the user record on the server. Each
 * activity is built by hand from the intent its predecessor started. device.settle() follows each
 * click whose effect the test then checks.
 */
package me.hada.onenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import me.hada.onenote.data.TextUtil;
import me.hada.onenote.data.UiDbAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
	/**
	 * Locks the adapter only for this check and always unlocks it, so no lock carries into the
	 * next step.
	 */
	private boolean hasStoredAccount() {
		UiDbAdapter db = UiDbAdapter.lockDbAdapter(RuntimeEnvironment.getApplication());
		try {
			return db.hasPassport();
		} finally {
			UiDbAdapter.unlockDbAdapter();
		}
	}

	@Test
	public void registerSetsNicknameAndOpensTheBookList() {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		// Eleven digits starting with 1 and a seven-character password, so both fit TextUtil's
		// passport pattern and its 6-to-16 password range.
		type(register, R.id.registerPassport, "13800000001");
		type(register, R.id.registerPassword, "secret1");
		register.findViewById(R.id.bnRegister).performClick();
		device.settle();

		// Registering must hand over to NicknameSetActivity for a result, and the test builds that
		// screen from this very intent.
		Intent toNickname = shadowOf(register).getNextStartedActivityForResult().intent;
		assertEquals(NicknameSetActivity.class.getName(), toNickname.getComponent().getClassName());
		NicknameSetActivity nicknameSet = Robolectric.buildActivity(NicknameSetActivity.class, toNickname).setup().get();
		type(nicknameSet, R.id.editNickname, "Alice");
		nicknameSet.findViewById(R.id.bnSubmit).performClick();
		device.settle();
		assertTrue(nicknameSet.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(nicknameSet).getResultCode());

		// The nickname screen's OK is delivered back to the register screen by hand, and the
		// register screen must then open the book list.
		shadowOf(register).receiveResult(toNickname, Activity.RESULT_OK, null);
		assertEquals(MainActivity.class.getName(), nextActivity(register).getComponent().getClassName());
		assertTrue(hasStoredAccount());
		assertEquals("Alice", server.usersByPassport.get("13800000001").nickname);
		// The server keeps the md5 hex of the password, not the typed text.
		assertEquals(TextUtil.md5String("secret1"), server.usersByPassport.get("13800000001").password);
	}

	@Test
	public void aNicknameGivenToTheRegistrationIsSentAndStored() {
		op(104, "passport", "13800000005", "password", TextUtil.md5String("secret5"), "nickname", "Eve");
		// The nickname is checked both on the server record and in the local database.
		assertEquals("Eve", server.usersByPassport.get("13800000005").nickname);
		UiDbAdapter db = UiDbAdapter.lockDbAdapter(RuntimeEnvironment.getApplication());
		assertEquals("Eve", db.getMyNickname());
		UiDbAdapter.unlockDbAdapter();
	}

	@Test
	public void loginToAnExistingAccountOpensTheBookList() {
		register("13800000002", "secret2", "Bob");
		// Ending the process and deleting the local database removes the stored account, so only
		// the login can make hasStoredAccount true again.
		device.endProcess();
		RuntimeEnvironment.getApplication().deleteDatabase("hada_onenote");

		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		type(register, R.id.registerPassport, "13800000002");
		// Only the password is typed on the login screen, so the passport must reach LoginActivity
		// through the started intent.
		register.findViewById(R.id.bnToLogin).performClick();
		Intent toLogin = shadowOf(register).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		type(login, R.id.loginPassword, "secret2");
		login.findViewById(R.id.bnLogin).performClick();
		device.settle();

		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), nextActivity(login).getComponent().getClassName());
		assertTrue(hasStoredAccount());
	}

	@Test
	public void wrongPasswordAndTakenNumberAreRefused() {
		register("13800000003", "secret3", "Carol");
		device.endProcess();
		RuntimeEnvironment.getApplication().deleteDatabase("hada_onenote");

		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.loginPassport, "13800000003");
		type(login, R.id.loginPassword, "wrong99");
		login.findViewById(R.id.bnLogin).performClick();
		device.settle();
		// A wrong password shows the error toast and starts no activity.
		assertEquals("登录失败：密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(nextActivity(login));

		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		type(register, R.id.registerPassport, "13800000003");
		type(register, R.id.registerPassword, "secret3");
		register.findViewById(R.id.bnRegister).performClick();
		device.settle();
		// Registering a number that is already taken is refused and leaves no stored account.
		assertEquals("注册失败：该账户已经被注册", ShadowToast.getTextOfLatestToast());
		assertFalse(hasStoredAccount());
	}

	@Test
	public void changeNicknameFromTheMenuIsStoredHereAndOnTheServer() {
		register("13800000004", "secret4", "Dan");
		Intent change = new Intent(RuntimeEnvironment.getApplication(), NicknameSetActivity.class)
				.putExtra("nickname", "Dan");
		NicknameSetActivity nicknameSet = Robolectric.buildActivity(NicknameSetActivity.class, change).setup().get();
		assertEquals("Dan", ((android.widget.EditText) nicknameSet.findViewById(R.id.editNickname)).getText().toString());

		type(nicknameSet, R.id.editNickname, "  ");
		nicknameSet.findViewById(R.id.bnSubmit).performClick();
		assertEquals(nicknameSet.getString(R.string.toast_nickname_error), ShadowToast.getTextOfLatestToast());
		// submit() trims the blank entry to nothing and returns before startService, so the count
		// must still be 2.
		assertTrue(device.serviceIntents.size() == 2);

		type(nicknameSet, R.id.editNickname, "Daniel");
		nicknameSet.findViewById(R.id.bnSubmit).performClick();
		device.settle();
		// The new nickname must reach both the server record and the local database.
		assertTrue(nicknameSet.isFinishing());
		assertEquals("Daniel", server.usersByPassport.get("13800000004").nickname);
		UiDbAdapter db = UiDbAdapter.lockDbAdapter(RuntimeEnvironment.getApplication());
		assertEquals("Daniel", db.getMyNickname());
		UiDbAdapter.unlockDbAdapter();
	}
}
