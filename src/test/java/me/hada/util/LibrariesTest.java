/*
 * Checks of the bundled helper libraries under Robolectric. They cover ReportService.ReportData as
 * a sorted, unique-key map rendered as key=value pairs joined by &, WifiMgr's lock counting
 * against the shadow WifiManager, and IOUtils' length-framed JSON and data records, including the
 * errors raised for bad lengths.
 */
package me.hada.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.hada.netlib.WifiMgr;
import me.hada.report.ReportService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {
	@Test
	public void reportDataKeepsKeysSortedAndUnique() {
		ReportService.ReportData data = new ReportService.ReportData();
		// add refuses a key already present, so a keeps x. toString orders the keys, giving
		// a=x&b=2 although b was added first.
		assertTrue(data.add("b", 2));
		assertTrue(data.add("a", "x"));
		assertFalse(data.add("a", "y"));
		assertEquals("a=x&b=2", data.toString());
		// set overwrites a key or inserts it, and remove reports whether the key was there, so a
		// second remove of b gives false.
		data.set("a", "z");
		data.set("c", 3);
		assertTrue(data.remove("b"));
		assertFalse(data.remove("b"));
		assertEquals("a=z&c=3", data.toString());
	}

	private static DataInputStream written(ByteArrayOutputStream bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void aWifiLockTakenTwiceIsLetGoByOneUnlock() {
		Context app = RuntimeEnvironment.getApplication();
		WifiMgr wifi = new WifiMgr(app);
		wifi.lock("test");
		wifi.lock("test");
		// Two locks and a single unlock leave 0 active locks, so repeated lock calls do not stack.
		wifi.unlock();
		assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	@Test
	public void objectsAndDataAreFramedByTheirLengths() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		IOUtils.writeObject(out, new JSONObject().put("k", "值"));
		// Writes a JSON object followed by only the first 3 of the 4 bytes. The reader gets
		// m_data_len 3 with the bytes in the caller's buffer, buffer[2] is 9, and the stream is
		// then exhausted (-1).
		IOUtils.writeObjectData(out, new JSONObject().put("n", 1), new byte[] { 7, 8, 9, 0 }, 3);
		DataInputStream in = written(bytes);
		assertEquals("值", IOUtils.readObject(in).getString("k"));
		byte[] buffer = new byte[8];
		IOUtils.ObjectData data = IOUtils.readObjectData(in, buffer);
		assertEquals(1, data.m_object.getInt("n"));
		assertEquals(3, data.m_data_len);
		assertEquals(9, buffer[2]);
		assertEquals(-1, in.read());
	}

	@Test
	public void lengthsOverTheLimitOrPastTheStreamAreRefused() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A length of 64 * 1024 + 1 = 65537 is refused, with the value in the message.
		new DataOutputStream(bytes).writeInt(64 * 1024 + 1);
		try {
			IOUtils.readObject(written(bytes));
			fail();
		} catch (IOException e) {
			assertEquals("invalid object len: 65537", e.getMessage());
		}

		bytes.reset();
		// A 4-byte data part does not fit a 2-byte buffer, so reading refuses data_len 4.
		IOUtils.writeObjectData(new DataOutputStream(bytes), new JSONObject(), new byte[] { 1, 2, 3, 4 }, 4);
		try {
			IOUtils.readObjectData(written(bytes), new byte[2]);
			fail();
		} catch (IOException e) {
			assertEquals("invalid data_len: 4", e.getMessage());
		}

		bytes.reset();
		// A negative length, -1, is refused as well.
		new DataOutputStream(bytes).writeInt(-1);
		try {
			IOUtils.readObject(written(bytes));
			fail();
		} catch (IOException e) {
			assertEquals("invalid object len: -1", e.getMessage());
		}

		bytes.reset();
		// A length of 10 with no bytes after it fails at the stream end.
		new DataOutputStream(bytes).writeInt(10);
		try {
			IOUtils.readObject(written(bytes));
			fail();
		} catch (IOException e) {
			assertEquals("reach stream end", e.getMessage());
		}
	}
}
