/*
 * Collects key/value statistics and posts them to a remote report endpoint in the background.
 * ReportData holds the pairs in a key-sorted map, and its toString joins them as
 * key=value&key=value. report() turns that string into the only input of a ReportTask. The task
 * sends it as the single form field "report" in an HTTP POST, and its success flag is only logged.
 */
package me.hada.report;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ReportService {
	private static final String TAG = "hada_report";

	private ReportService() {
	}
	/**
	 * The data is turned into a string here, on the calling thread, so changes made to report_data
	 * after this call are not sent. AsyncTask expects execute to be called on the main thread.
	 */
	public static void report(me.hada.report.ReportService.ReportData report_data) {
		new ReportTask(report_data.toString()).execute((Void[]) null);
	}
	private static String getReportUrl() {
		return "http://report.example/service/statistic/report2.php";
	}
	public static class ReportData {
		/**
		 * A TreeMap orders the keys, so the output does not depend on insertion order: adding "b"
		 * then "a" still yields "a=…&b=…".
		 */
		private TreeMap<String, Object> keyValues = new TreeMap<String, Object>();
		public ReportData() {
			
		}
		/**
		 * Refuses duplicates: if the key exists, the old value stays and false is returned.
		 */
		public boolean add(String key, Object value) {
			if (keyValues.containsKey(key)) {
				return false;
			} else {
				keyValues.put(key, value);
				return true;
			}
		}
		
		public boolean remove(String key) {
			boolean result = false;
			if (keyValues.containsKey(key)) {
				keyValues.remove(key);
				result = true;
			}
			return result;
		}
		
		/**
		 * Always leaves value under key, whether or not the key existed.
		 */
		public void set(String key, Object value) {		
			if (keyValues.containsKey(key)) {
				keyValues.remove(key);
			}
			keyValues.put(key, value);
		}
		
		/**
		 * Example: {a=1, b=x} gives "a=1&b=x", and an empty map gives "". A null value throws
		 * NullPointerException. Keys and values are appended as they are; form encoding is applied
		 * later to the whole string as one field value.
		 */
		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			Set<Map.Entry<String, Object>> entrySet = keyValues.entrySet();
			Iterator<Map.Entry<String, Object>> iter = entrySet.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				buffer.append(entry.getKey());
				buffer.append('=');
				buffer.append(entry.getValue().toString());
				// Puts '&' only between entries, never after the last one.
				if (iter.hasNext()) {
					buffer.append('&');
				}
			}
			
			return buffer.toString();
		}
	}
	private static class ReportTask extends AsyncTask<Void, Void, Boolean> {
		private String data;
		public ReportTask(String data) {
			this.data = data;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Builds a form body with one pair, report=<data>, and returns true only when the
			// server answers 200. Any other status, including other 2xx codes, counts as failure.
			HttpPost request = new HttpPost(getReportUrl());
			
			HttpResponse response = null;
			
			List<NameValuePair> postData = new LinkedList<NameValuePair>();
			BasicNameValuePair value_pair = new BasicNameValuePair("report", data);
			
			postData.add(value_pair);
			HttpEntity request_entity = null;
			try {
				request_entity = new UrlEncodedFormEntity(postData, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				Log.v(TAG, e1.toString());
				return false;
			}
			request.setEntity(request_entity);
			
			DefaultHttpClient client = new DefaultHttpClient();
			
			try {
				response = client.execute(request);
			} catch (ClientProtocolException e) {
				Log.v(TAG, e.toString());
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				Log.v(TAG, e.toString());
				e.printStackTrace();
				return false;
			} finally {
				// Each task creates its own client, so its connections are shut down here on every
				// path. The status line was already received by execute, so it can still be read
				// afterwards.
				client.getConnectionManager().shutdown();
			}
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return true;
			} else {
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, and the result only goes to the log, so callers of report()
			// never learn whether it succeeded.
			Log.v(TAG, "report result:" + result);
		}
		
	}
}
