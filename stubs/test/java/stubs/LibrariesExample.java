// Example of the bundled libraries that the app itself does not call (ReportService, WifiMgr,
// IOUtils, UpdateService), run on Robolectric as their Android host: mvn -q test -Dtest=LibrariesExample
package stubs;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import me.hada.netlib.WifiMgr;
import me.hada.report.ReportService;
import me.hada.update.UpdateService;
import me.hada.util.IOUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibrariesExample {
	private static boolean gotVersionInfo;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();

		ReportService.ReportData data = new ReportService.ReportData();
		data.add("event", "start");
		data.add("user", "13800000000");
		System.out.println("report data: " + data);
		ReportService.report(data);

		WifiMgr wifi = new WifiMgr(app);
		((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(false);
		wifi.openWifi();
		wifi.lock("example");
		System.out.println("wifi enabled: " + wifi.isWifiEnabled() + ", lock held: "
				+ shadowOf((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).getActiveLockCount());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		IOUtils.writeObject(out, new JSONObject().put("hello", "world"));
		IOUtils.writeObjectData(out, new JSONObject().put("file", "a.bin"), new byte[] { 1, 2, 3 }, 3);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		System.out.println("read object: " + IOUtils.readObject(in));
		byte[] buffer = new byte[16];
		IOUtils.ObjectData objectData = IOUtils.readObjectData(in, buffer);
		System.out.println("read object with data: " + objectData.m_object + " + " + objectData.m_data_len + " bytes");

		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		UpdateService update = new UpdateService(app, new UpdateService.NewVersionListener() {
			@Override
			public void onGotNewVersionInfo() {
				gotVersionInfo = true;
			}
		}, "onenote", "OneNote", null);
		long end = System.currentTimeMillis() + 20000;
		while (!gotVersionInfo && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// let the report's AsyncTask log its result as well
		for (int i = 0; i != 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("update check answered: " + gotVersionInfo + ", new version: " + update.getLastVersion());
	}
}
