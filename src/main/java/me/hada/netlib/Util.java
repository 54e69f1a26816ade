/*
 * Wraps HttpURLConnection for three jobs: a multipart/form-data POST of form fields and files, a
 * GET or POST whose 200 answer is streamed into a file, and a Cookie header built from a cookie
 * store. It also reports whether an active network is connected. Upload and download both push
 * bytes through the private copy loop, which reports progress only when it is given a listener.
 * Each request opens its own connection, and calls share nothing but the fixed boundary, so they
 * can be made in any order.
 */
package me.hada.netlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Plain HTTP helpers for files: multipart upload, download to a file, and the cookie header.
 */
public class Util {
	/**
	 * Each part starts with "--" plus this text, and the body ends with "--" plus this text plus
	 * "--", so no field value or file content may contain it.
	 */
	private static final String kBoundary = "----hada-netlib-boundary";

	/**
	 * False both when there is no active network and when one exists but is not connected.
	 */
	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * One file of a multipart upload: sent as the form field formName with the given file name
	 * and content type.
	 */
	public static class UploadFile {
		final File file;
		final String fileName;
		final String formName;
		final String contentType;

		public UploadFile(File file, String fileName, String formName, String contentType)
				throws FileNotFoundException {
			// A missing path or a directory fails here, at construction, rather than partway
			// through writing an upload body.
			if (!file.isFile()) {
				throw new FileNotFoundException(file.getAbsolutePath());
			}
			this.file = file;
			this.fileName = fileName;
			this.formName = formName;
			this.contentType = contentType;
		}
	}

	public static interface DownloadFileListener {
		/**
		 * total is -1 when the server does not tell the length.
		 */
		void onDownloadProgress(long downloaded, long total);
	}

	/**
	 * Filled by downloadFile: httpStatus always, fileName only when Content-Disposition names a
	 * file, and fields keyed without regard to case.
	 */
	public static class DownloadResult {
		public int httpStatus;
		public String fileName;
		public Map<String, List<String>> fields;
	}

	/**
	 * Posts the params and files as multipart/form-data and returns the HTTP status.
	 */
	public static int UploadFilesToServer(String url, UploadFile[] files,
			Map<String, String> params, String cookie) throws IOException {
		// Parts are written in order: every param as a plain field, then each file with its own
		// headers, then the closing boundary. params may be null, but files may not.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + kBoundary);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		OutputStream out = conn.getOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// For the entry note=hi the part is "--" plus the boundary, CRLF,
				// Content-Disposition: form-data; name="note", a blank line, hi, CRLF.
				out.write(("--" + kBoundary + "\r\nContent-Disposition: form-data; name=\""
						+ e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		for (UploadFile f : files) {
			out.write(("--" + kBoundary + "\r\nContent-Disposition: form-data; name=\"" + f.formName
					+ "\"; filename=\"" + f.fileName + "\"\r\nContent-Type: " + f.contentType
					+ "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(f.file);
			// The file bytes are written raw with no listener, so the -1 total is never reported.
			copy(in, out, null, -1);
			in.close();
			// This CRLF ends the file part before the next boundary line.
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + kBoundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		// Reading the status sends the finished body and waits for the answer; the response body
		// is never read.
		int status = conn.getResponseCode();
		conn.disconnect();
		return status;
	}

	/**
	 * Posts postBody (a GET when it is null) and, on 200, writes the answer to dest. Returns null
	 * when the connection itself fails.
	 */
	public static DownloadResult downloadFile(String url, File dest, String cookie,
			DownloadFileListener listener, String postBody) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			// doOutput and POST must be set before getOutputStream; without a body the request
			// stays a GET.
			if (postBody != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				OutputStream out = conn.getOutputStream();
				out.write(postBody.getBytes("UTF-8"));
				out.close();
			}
			DownloadResult result = new DownloadResult();
			// The status is kept even when it is not 200; such a result comes back with nothing
			// written to dest.
			result.httpStatus = conn.getResponseCode();
			// header names are case-insensitive, whatever case the server wrote them in
			result.fields = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				// The status line comes back under a null key and is skipped, because
				// String.CASE_INSENSITIVE_ORDER cannot compare null.
				if (e.getKey() != null) {
					result.fields.put(e.getKey(), e.getValue());
				}
			}
			String disposition = conn.getHeaderField("Content-Disposition");
			if (disposition != null && disposition.contains("filename=")) {
				// Takes everything after filename=, drops every quote and trims: attachment;
				// filename="a.txt" gives a.txt.
				result.fileName = disposition.substring(disposition.indexOf("filename=") + 9)
						.replace("\"", "").trim();
			}
			if (result.httpStatus == 200) {
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(dest);
				// getContentLength is -1 when the server sends no length, and the listener
				// receives that -1 as total.
				copy(in, out, listener, conn.getContentLength());
				out.close();
				in.close();
			}
			conn.disconnect();
			return result;
		} catch (IOException e) {
			// Null means an I/O failure only; a status other than 200 still comes back as a normal
			// result.
			return null;
		}
	}

	/**
	 * Joins the cookies as name=value pairs separated by "; ", for example a=1; b=2, which is the
	 * form of a Cookie request header. An empty store gives an empty string.
	 */
	public static String CookieStoreToString(CookieStore store) {
		StringBuilder sb = new StringBuilder();
		for (Cookie c : store.getCookies()) {
			if (sb.length() != 0) {
				sb.append("; ");
			}
			sb.append(c.getName()).append('=').append(c.getValue());
		}
		return sb.toString();
	}

	/**
	 * Reads 8 KB at a time until end of input and calls the listener after each chunk with the
	 * running total. Neither stream is closed here; the callers close both.
	 */
	private static void copy(InputStream in, OutputStream out, DownloadFileListener listener,
			long total) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			done += n;
			if (listener != null) {
				listener.onDownloadProgress(done, total);
			}
		}
	}
}
