/*
 * Checks LoginActivity's input checks without the test server or device: an empty passport gets
 * one toast, and a five-digit passport gets the format-error toast.
 */
package me.hada.onenote;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Test
	public void checksThePassportBeforeLoggingIn() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.findViewById(R.id.bnLogin).performClick();
		// This toast appears when both fields are still empty.
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.loginPassport)).setText("12345");
		((EditText) activity.findViewById(R.id.loginPassword)).setText("secret1");
		// The passport "12345" fails the passport format check even with a password filled in.
		activity.findViewById(R.id.bnLogin).performClick();
		assertEquals(activity.getString(R.string.toast_passport_format_error), ShadowToast.getTextOfLatestToast());
	}
}
