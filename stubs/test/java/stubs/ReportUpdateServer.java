// Stand-in for the report server and the update server that ReportService and UpdateService name
// (report.example, upgrade.example): a small working replacement on 127.0.0.1, reports over HTTP
// on port 80 and updates over HTTPS on port 443 (JDK com.sun.net.httpserver), state in memory.
// stubs/hosts, passed to the JVM as jdk.net.hosts.file, points both names at this machine. The
// HTTPS certificate is made by the JDK's keytool at start, and this JVM is told to trust it, as a
// device trusts the update server's certificate.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUpdateServer {
	private static final String kPackagePath = "/service/update/package/";

	static class Package {
		int versionCode;
		String versionName, desc;
		byte[] bytes;
	}

	/** The report texts received, in order. */
	public final List<String> reports = new ArrayList<>();
	/** The newest package of each app code. */
	public final Map<String, Package> packages = new HashMap<>();
	private static final String kStorePassword = "stand-in";
	private HttpServer server;
	private HttpsServer updateServer;

	public void start() throws IOException, InterruptedException, GeneralSecurityException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/service/statistic/report2.php", this::report);
		server.start();
		updateServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		updateServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		updateServer.createContext("/service/update/", this::update);
		updateServer.start();
	}

	public void stop() {
		server.stop(0);
		updateServer.stop(0);
	}

	/** A new certificate for upgrade.example, which this JVM's clients trust. */
	private static SSLContext tls() throws IOException, InterruptedException, GeneralSecurityException {
		File store = new File(System.getProperty("java.io.tmpdir"), "upgrade-example.p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "upgrade", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=upgrade.example", "-ext", "SAN=dns:upgrade.example", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", kStorePassword).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		// These properties replace the JDK's default trust store for the whole JVM, so the usual
		// public CAs stop being trusted, unlike on a device. The JDK reads them only when it first
		// builds its default SSLContext, so a context made earlier in the JVM ignores them.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", kStorePassword);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, kStorePassword.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, kStorePassword.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	public synchronized void addPackage(String appCode, int versionCode, String versionName, String desc, byte[] bytes) {
		Package p = new Package();
		p.versionCode = versionCode;
		p.versionName = versionName;
		p.desc = desc;
		p.bytes = bytes;
		packages.put(appCode, p);
	}

	private synchronized void report(HttpExchange ex) throws IOException {
		for (String field : new String(OneNoteServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
			if (field.startsWith("report=")) {
				reports.add(URLDecoder.decode(field.substring(7), "UTF-8"));
			}
		}
		OneNoteServer.send(ex, 200, new byte[0]);
	}

	/** The check (mi.php?id=&ver=&dev=) and the download of the package that it names. */
	private synchronized void update(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith(kPackagePath)) {
			Package p = packages.get(path.substring(kPackagePath.length()));
			if (p == null) {
				OneNoteServer.send(ex, 404, new byte[0]);
			} else {
				OneNoteServer.send(ex, 200, p.bytes);
			}
			return;
		}
		Map<String, String> query = new HashMap<>();
		for (String field : ex.getRequestURI().getRawQuery().split("&")) {
			int eq = field.indexOf('=');
			query.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
		}
		String appCode = query.get("id");
		Package p = packages.get(appCode);
		if (p == null || p.versionCode <= Integer.parseInt(query.get("ver"))) {
			OneNoteServer.send(ex, 304, new byte[0]);
			return;
		}
		try {
			JSONObject answer = new JSONObject().put("ver", p.versionCode).put("version", p.versionName)
					.put("desc", p.desc).put("size", p.bytes.length)
					.put("url", "https://upgrade.example" + kPackagePath + appCode).put("md5", OneNoteServer.md5(p.bytes));
			OneNoteServer.send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			OneNoteServer.send(ex, 500, new byte[0]);
		}
	}
}
