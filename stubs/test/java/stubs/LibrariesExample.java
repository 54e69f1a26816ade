// Example of the bundled libraries that the app itself does not call (ReportService, WifiMgr,
// IOUtils, UpdateService), run on Robolectric as their Android host against ReportUpdateServer:
// mvn -q test -Dtest=LibrariesExample
package stubs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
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
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(LibrariesExample.Runner.class)
public class LibrariesExample {
	/**
	 * Robolectric, with the Apache HTTP client loaded whole from its own jar: android-all holds a
	 * part of an older one, whose SSL socket factory cannot serve the update check over HTTPS.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		/**
		 * Unlike the plain RobolectricTestRunner configuration, classes under org.apache.http are
		 * not acquired by the sandbox class loader, so they are loaded from the test classpath's
		 * jar without instrumentation.
		 */
		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http").build();
		}
	}

	private static boolean gotVersionInfo;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ReportUpdateServer server = new ReportUpdateServer();
		server.start();
		server.addPackage("onenote", 2, "1.1", "fixes", "package bytes of version 2".getBytes("UTF-8"));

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
		wifi.unlock();
		System.out.println("after unlock, lock held: "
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
		waitFor(() -> gotVersionInfo && !server.reports.isEmpty());
		System.out.println("report received by the stand-in: " + server.reports);
		System.out.println("update check found version " + update.getLastVersion().versionName);
		update.showAskUpdateDlg();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] view = new Intent[1];
		waitFor(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
		System.out.println("downloaded and opened: " + view[0] + " " + view[0].getData().getPath());

		server.packages.clear();
		update.checkNewVersion();
		waitFor(() -> ShadowLog.getLogsForTag("updateService").stream().anyMatch(l -> l.msg.startsWith("did't find")));
		System.out.println("second check: no new version, last version " + update.getLastVersion());
		server.stop();
	}

	/** Lets the main looper run while the libraries' AsyncTasks work, until done holds. */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
