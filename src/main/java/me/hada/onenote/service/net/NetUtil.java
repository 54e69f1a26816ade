/*
 * Sends JSON requests to the PHP server and handles login. postToServer stamps the method name
 * into the body, posts it to host plus method plus .php, and wraps the reply in a PostResult. A
 * 401 reply triggers doAuth, which fetches a nonce, logs in with a hashed password and saves the
 * account and session, after which the request is sent again. All network helpers are static and
 * take the caller's DefaultHttpClient, whose cookie store carries the session between calls.
 */
package me.hada.onenote.service.net;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.NoteFile;
import me.hada.onenote.data.ServiceDbAdapter;
import me.hada.onenote.data.TextUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {
	/**
	 * Outcome of one request. ec always holds the status, and jsonResult is filled only on a 200
	 * reply with a non-empty body; otherwise it stays null.
	 */
	public static class PostResult {
		public PostResult(JSONObject json) {
			jsonResult = json;
			ec = new ErrorCode(ErrorCode.OK);
		}
		
		public PostResult(int errorCode) {
			ec = new ErrorCode(errorCode);
			jsonResult = null;
		}

		public PostResult(int errorCode, String desc) {
			ec = new ErrorCode(errorCode, desc);
			jsonResult = null;
		}

		public PostResult(ErrorCode code) {
			ec = code;
		}

		public JSONObject jsonResult;
		public ErrorCode ec;
	}

	private static final String TAG = "NetUtil";
	private static NetUtil util;
	
	private NetUtil(Context context) {

	}
	
	public static boolean createInstance(Context context) {
		if (util == null) {
			util = new NetUtil(context);
			return true;
		}
		return false;
	}
	
	public static boolean destoryInstance() {
		if (util != null) {
			util = null;
			return true;
		}
		return false;
	}
	
	public static NetUtil getInstance() {
		return util;
	}	

	/**
	 * Blocks on the network, so the tasks shown here call it from run on a worker thread.
	 */
	public static PostResult postToServer(JSONObject jsonPost, String method, DefaultHttpClient client) {
		try {
			jsonPost.put(JsonParseKey.kMethod, method);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return new PostResult(ErrorCode.DATA_DAMAGE, e1.toString());
		}
		
		HttpPost post = new HttpPost(getPostUrl(method));
		try {
			HttpEntity e = new StringEntity(jsonPost.toString(), "UTF-8");
			post.setEntity(e);
		} catch (UnsupportedCharsetException e2) {
			e2.printStackTrace();
			return new PostResult(ErrorCode.DATA_DAMAGE, e2.toString());
		}
		
		try {
			HttpResponse response = client.execute(post);
			int result = response.getStatusLine().getStatusCode();
			String json = EntityUtils.toString(response.getEntity());
			// The body has already been read into json. This call releases the connection so the
			// same client can send the next request.
			response.getEntity().consumeContent();
			// login bodies carry the password hash and are not logged
			String loggedPost = JsonParseKey.kLogin.equals(method) ? "<hidden>" : jsonPost.toString();
			Log.v(TAG, "post method:"+method+"post:"+loggedPost+", result:"+result+", content:"+json);
			
			try {
				if (result != ErrorCode.OK) {
					// On 401, the stored account is used to log in. If that returns OK, the whole
					// request is sent again with the same body and client; if the login fails, its
					// error is returned instead of the 401.
					if (result == ErrorCode.NEED_AUTH) {
						Log.v(TAG, "need auth, do auth");
						ErrorCode ec = doAuth(client);
						if (ErrorCode.OK == ec.getErrorCode()) {
							return postToServer(jsonPost, method, client);
						} else {
							return new PostResult(ec);
						}
					} else {
						return new PostResult(result);
					}
				} else {
					JSONObject retJson = null;
					// A 200 reply with an empty body yields an OK result whose jsonResult is null.
					if (json != null && json.length() != 0) {
						retJson = new JSONObject(json);
					}
					return new PostResult(retJson);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return new PostResult(ErrorCode.NET_DATA_DAMAGE, e.toString());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.v(TAG, e.toString());
			return new PostResult(ErrorCode.NET_ERROR, e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.v(TAG, e.toString());
			return new PostResult(ErrorCode.NET_ERROR, e.toString());
		}
	}
	
	public static String getNonce(DefaultHttpClient client) {
		// Sends an empty body with the get_nonce method. Any failure, including a reply without
		// the nonce key, returns null.
		PostResult pr = postToServer(new JSONObject(), JsonParseKey.kGetNonce, client);
		if (pr.ec.getErrorCode() == ErrorCode.OK) {
			try {
				String nonce = pr.jsonResult.getString(JsonParseKey.kNonce);
				Log.v(TAG, "get nonce success");
				return nonce;
			} catch (JSONException e) {
				e.printStackTrace();
				Log.v(TAG, e.toString());
			} 
		} 
		return null;
	}

	private static ErrorCode doAuth(DefaultHttpClient client) {
		// The stored pair holds the account in first and the plain password in second.
		Pair<String, String> passport = ServiceDbAdapter.getInstance().getPassport();
		if (passport == null) {
			ErrorCode ec = new ErrorCode(ErrorCode.NO_PASSPORT); 
			Log.v(TAG, "no passport why doAuth");
			return ec;
		}
		return doAuth(passport.first, passport.second, client);
	}
	
	public static ErrorCode doAuth(String passport, String password, DefaultHttpClient client) {
		String nonce = getNonce(client);
		if (nonce == null) {
			ErrorCode ec = new ErrorCode(ErrorCode.NONCE_FAIL); 
			Log.v(TAG, "nonce fail");
			return ec;
		}
		
		JSONObject jsonPost = new JSONObject();
		try {
			jsonPost.put(JsonParseKey.kPassport, passport);
			// The password is not sent as is. It is joined with a fixed string and the nonce, and
			// the MD5 of that is sent, so each login depends on a fresh nonce.
			String md5Password = password + "hada_onenote" + nonce;
			String pass = TextUtil.md5String(md5Password);
			jsonPost.put(JsonParseKey.kPassword, pass); 
			jsonPost.put(JsonParseKey.kNonce, nonce);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorCode ec = new ErrorCode(ErrorCode.DATA_DAMAGE, e.toString());
			return ec;
		}
		
		PostResult pr = postToServer(jsonPost, JsonParseKey.kLogin, client);
		if (pr.ec.getErrorCode() == ErrorCode.OK) {
			try {
				String userId = pr.jsonResult.getString(JsonParseKey.kUserId);
				String nickname = pr.jsonResult.getString(JsonParseKey.kNickname);
				// The cookie store is read after the login reply, so any session cookie that reply
				// set is included.
				String sessionId = getSessionId(client);
				ServiceDbAdapter.getInstance().setPassport(passport, password, userId, nickname, sessionId);
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply missing user_id or nickname turns the OK result into NET_DATA_DAMAGE,
				// and nothing is saved.
				pr.ec.setError(ErrorCode.NET_DATA_DAMAGE, e.toString());
				return pr.ec;
			}
		}
		return pr.ec;
	}
	
	public static String getFileUploadUrl(int fileType) {
		String method = null;
		if (NoteFile.kPhoto.intValue() == fileType) {
			method = JsonParseKey.kUploadPhoto;
		} else if (NoteFile.kVoice.intValue() == fileType) {
			method = JsonParseKey.kUploadVoice;
		}
		return getPostUrl(method);
	}

	public static String getFileDownloadUrl(int fileType) {
		String method = null;
		if (NoteFile.kPhoto.intValue() == fileType) {
			method = JsonParseKey.kDownloadPhoto;
		} else if (NoteFile.kVoice.intValue() == fileType) {
			method = JsonParseKey.kDownloadVoice;
		}
		return getPostUrl(method);
	}

	public static String getSessionId(DefaultHttpClient client) {
		CookieStore store = client.getCookieStore();
		List<Cookie> l = store.getCookies();
		// Returns the value of the first PHPSESSID cookie, or null when the store has none.
		for (int i=0; i != l.size(); i++) {
			Cookie c = l.get(i);
			if (c.getName().equals(kSessionId)) {
				return c.getValue();
			}
		}
		Log.v(TAG, "no session found");
		return null;
	}
	
	private static String getPostUrl(String method) {
		if (ConfigManager.getInstance() == null) {
			Log.v(TAG, "ConfigManager.getInstance() is null");
		}
		
		// For example, the method login gives the configured host followed by login.php, so the
		// host string must end with the path separator.
		return ConfigManager.getInstance().getHost() + method + ".php";
	}
	
	public static final String kSessionId = "PHPSESSID";
}
