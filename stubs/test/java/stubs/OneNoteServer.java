// Stand-in for the app's server: a small working replacement on loopback (JDK com.sun.net.httpserver),
// state in memory, answering the protocol that NetUtil, the Task* classes and netlib.Util speak.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneNoteServer {
	public static final int kPort = 18265;

	/** HTTP statuses as the client's ErrorCode names them. */
	static final int kBadBody = 400, kNeedAuth = 401, kRegistered = 460, kNoUser = 461,
			kWrongPassword = 462, kNoBook = 464, kNoNote = 465, kNoFile = 466;

	static class Fail extends Exception {
		final int status;

		Fail(int status) {
			this.status = status;
		}
	}

	public static class User {
		public String id, passport, password, nickname;
	}

	static class Session {
		String nonce, userId;
	}

	public static class Membership {
		public String userId, nickname;
		public int flag; // 0 member, 1 invited, -1 removed
		long changed;
	}

	public static class StoredFile {
		public String id, name;
		public byte[] data;
		public int length;
		boolean voice;
	}

	static class Reply {
		String id, userId, text, to;
		long time, changed;
		boolean removed;
	}

	public static class Note {
		public String id, userId, text;
		public long time, changed;
		public boolean removed;
		public final List<StoredFile> photos = new ArrayList<>(), voices = new ArrayList<>();
		final List<Reply> replies = new ArrayList<>();
	}

	public static class Book {
		public String id, name;
		long changed;
		public final Map<String, Membership> members = new LinkedHashMap<>();
		public final Map<String, Note> notes = new LinkedHashMap<>();
	}

	public final Map<String, User> usersByPassport = new HashMap<>();
	public final Map<String, Book> books = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, StoredFile> files = new HashMap<>();
	/** The methods called, in order. */
	public final List<String> calls = new ArrayList<>();
	private long clock = 1;
	private int nextId = 1;
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		new OneNoteServer().start();
		System.out.println("server stand-in on http://127.0.0.1:" + kPort + "/onenote/");
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), kPort), 0);
		server.createContext("/onenote/", this::handle);
		server.start();
	}

	/** Sessions run out, as a PHP server's do: every client must log in again. */
	public synchronized void expireSessions() {
		// Every session is dropped at once here, whereas PHP expires each session on its own once
		// it has sat idle long enough.
		sessions.clear();
	}

	public void stop() {
		server.stop(0);
	}

	private String newId(String prefix) {
		return prefix + (nextId++);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
		byte[] body = readAll(ex.getRequestBody());
		calls.add(method);
		Session session = sessions.get(cookie(ex));
		try {
			if (method.startsWith("upload_")) {
				upload(ex, session, body);
				return;
			}
			JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
			if (method.startsWith("download_")) {
				download(ex, session, in);
				return;
			}
			if (session == null && (method.equals("get_nonce") || method.equals("register"))) {
				session = new Session();
				String sid = UUID.randomUUID().toString();
				sessions.put(sid, session);
				ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
			}
			JSONObject out = call(method, session, in);
			send(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Fail f) {
			send(ex, f.status, new byte[0]);
		} catch (JSONException e) {
			send(ex, kBadBody, new byte[0]);
		}
	}

	private JSONObject call(String method, Session s, JSONObject in) throws Fail, JSONException {
		JSONObject out = new JSONObject();
		if (method.equals("get_nonce")) {
			s.nonce = UUID.randomUUID().toString();
			return out.put("nonce", s.nonce);
		}
		if (method.equals("register")) {
			String passport = in.getString("passport");
			if (usersByPassport.containsKey(passport)) throw new Fail(kRegistered);
			User u = new User();
			u.id = newId("u");
			u.passport = passport;
			u.password = in.getString("password");
			u.nickname = in.optString("nickname", passport);
			usersByPassport.put(passport, u);
			for (Book b : books.values()) {
				Membership invited = b.members.get("invite_" + passport);
				if (invited != null && invited.flag == 1) {
					leave(b, invited);
					join(b, u.id, u.nickname, 0);
				}
			}
			s.userId = u.id;
			return out.put("user_id", u.id).put("nickname", u.nickname);
		}
		if (method.equals("login")) {
			User u = usersByPassport.get(in.getString("passport"));
			if (u == null) throw new Fail(kNoUser);
			if (s == null || s.nonce == null
					|| !md5(u.password + "hada_onenote" + s.nonce).equals(in.getString("password")))
				throw new Fail(kWrongPassword);
			s.nonce = null;
			s.userId = u.id;
			return out.put("user_id", u.id).put("nickname", u.nickname);
		}
		if (s == null || s.userId == null) throw new Fail(kNeedAuth);
		User me = userById(s.userId);
		switch (method) {
		case "modify_user_info":
			me.nickname = in.getString("nickname");
			for (Book b : books.values()) {
				Membership m = b.members.get(me.id);
				if (m != null) {
					m.nickname = me.nickname;
					m.changed = b.changed = ++clock;
				}
			}
			return out;
		case "create_book": {
			Book b = new Book();
			b.id = newId("b");
			b.name = in.getString("book_name");
			books.put(b.id, b);
			join(b, me.id, me.nickname, 0);
			return out.put("book_id", b.id);
		}
		case "add_member": {
			Book b = memberBook(in.getString("book_id"), me);
			JSONArray members = in.getJSONArray("members"), result = new JSONArray();
			for (int i = 0; i != members.length(); i++) {
				JSONObject m = members.getJSONObject(i);
				String passport = m.optString("passport"), nickname = m.optString("nickname");
				User u = usersByPassport.get(passport);
				String userId = u != null ? u.id : "invite_" + passport;
				join(b, userId, u != null ? u.nickname : nickname, u != null ? 0 : 1);
				result.put(new JSONObject().put("nickname", u != null ? u.nickname : nickname)
						.put("user_id", userId).put("ret", u != null ? 0 : 1));
			}
			return out.put("result", result);
		}
		case "remove_member": {
			Book b = memberBook(in.getString("book_id"), me);
			JSONArray ids = in.getJSONArray("members");
			for (int i = 0; i != ids.length(); i++) {
				Membership m = b.members.get(ids.getString(i));
				if (m != null) leave(b, m);
			}
			return out;
		}
		case "publish_note": {
			Book b = memberBook(in.getString("book_id"), me);
			Note n = new Note();
			n.id = newId("n");
			n.userId = me.id;
			n.text = in.optString("text", "");
			n.time = in.getLong("time");
			JSONArray photos = new JSONArray(), voices = new JSONArray();
			for (int i = 0; i != in.optInt("photo_count"); i++) photos.put(addFile(n.photos, false));
			for (int i = 0; i != in.optInt("voice_count"); i++) voices.put(addFile(n.voices, true));
			b.notes.put(n.id, n);
			n.changed = b.changed = ++clock;
			return out.put("note_id", n.id).put("photos", photos).put("voices", voices);
		}
		case "reply_note": {
			JSONArray replies = in.getJSONArray("replies");
			for (int i = 0; i != replies.length(); i++) {
				JSONObject r = replies.getJSONObject(i);
				Book b = memberBook(r.getString("book_id"), me);
				Note n = note(b, r.getString("note_id"));
				Reply reply = new Reply();
				reply.id = newId("r");
				reply.userId = me.id;
				reply.text = r.getString("text");
				reply.time = r.getLong("time");
				reply.to = r.optString("to", "");
				n.replies.add(reply);
				reply.changed = n.changed = b.changed = ++clock;
			}
			return out;
		}
		case "remove_data":
			removeData(in, me);
			return out;
		case "query":
			return query(me, in.getLong("time"));
		default:
			throw new Fail(405);
		}
	}

	private void removeData(JSONObject in, User me) throws Fail, JSONException {
		JSONArray ids = in.optJSONArray("books");
		for (int i = 0; ids != null && i != ids.length(); i++) {
			Book b = memberBook(ids.getString(i), me);
			leave(b, b.members.get(me.id));
		}
		JSONArray notes = in.optJSONArray("notes");
		for (int i = 0; notes != null && i != notes.length(); i++) {
			JSONObject o = notes.getJSONObject(i);
			Book b = memberBook(o.getString("book_id"), me);
			Note n = note(b, o.getString("note_id"));
			n.removed = true;
			n.changed = b.changed = ++clock;
		}
		JSONArray replies = in.optJSONArray("replies");
		for (int i = 0; replies != null && i != replies.length(); i++) {
			JSONObject o = replies.getJSONObject(i);
			Book b = memberBook(o.getString("book_id"), me);
			Note n = note(b, o.getString("note_id"));
			for (Reply r : n.replies) {
				if (r.id.equals(o.optString("id")) && r.userId.equals(me.id)) {
					r.removed = true;
					r.changed = n.changed = b.changed = ++clock;
				}
			}
		}
	}

	/** What changed in this user's books after time; a book the user newly joined comes whole. */
	private JSONObject query(User me, long time) throws JSONException {
		JSONArray outBooks = new JSONArray(), removedBooks = new JSONArray();
		for (Book b : books.values()) {
			Membership mine = b.members.get(me.id);
			if (mine == null) continue;
			if (mine.flag == -1) {
				if (mine.changed > time) removedBooks.put(b.id);
				continue;
			}
			if (b.changed <= time) continue;
			long since = mine.changed > time ? 0 : time;
			JSONArray members = new JSONArray(), notes = new JSONArray(), removedNotes = new JSONArray();
			for (Membership m : b.members.values()) {
				members.put(new JSONObject().put("user_id", m.userId).put("nickname", m.nickname).put("flag", m.flag));
			}
			for (Note n : b.notes.values()) {
				if (n.changed <= since) continue;
				if (n.removed) {
					removedNotes.put(n.id);
					continue;
				}
				JSONArray replies = new JSONArray();
				for (Reply r : n.replies) {
					if (r.changed <= since) continue;
					replies.put(r.removed ? new JSONObject().put("id", r.id).put("flag", -1)
							: new JSONObject().put("id", r.id).put("user_id", r.userId).put("time", r.time)
									.put("text", r.text).put("to", r.to));
				}
				notes.put(new JSONObject().put("note_id", n.id).put("user_id", n.userId).put("text", n.text)
						.put("create_time", n.time).put("update_time", n.time)
						.put("photos", fileIds(n.photos)).put("voices", fileIds(n.voices)).put("replies", replies));
			}
			outBooks.put(new JSONObject().put("book_id", b.id).put("book_name", b.name).put("members", members)
					.put("notes", notes).put("remove_notes", removedNotes));
		}
		return new JSONObject().put("time", clock).put("books", outBooks).put("remove_books", removedBooks);
	}

	private void upload(HttpExchange ex, Session s, byte[] body) throws IOException, Fail {
		if (s == null || s.userId == null) throw new Fail(kNeedAuth);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		String fileName = null;
		byte[] data = null;
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) continue;
			String head = part.substring(0, headEnd);
			String value = part.substring(headEnd + 4, part.length() - 2);
			String name = between(head, "name=\"", "\"");
			if (head.contains("filename=\"")) {
				fileName = between(head, "filename=\"", "\"");
				data = value.getBytes(StandardCharsets.ISO_8859_1);
			} else {
				fields.put(name, value);
			}
		}
		StoredFile f = files.get(fields.get("attachment_id"));
		if (f == null || data == null) throw new Fail(kNoFile);
		f.name = fileName;
		f.data = data;
		if (fields.containsKey("length")) f.length = Integer.parseInt(fields.get("length"));
		for (Book b : books.values()) {
			for (Note n : b.notes.values()) {
				if (n.photos.contains(f) || n.voices.contains(f)) n.changed = b.changed = ++clock;
			}
		}
		send(ex, 200, new byte[0]);
	}

	private void download(HttpExchange ex, Session s, JSONObject in) throws IOException, Fail, JSONException {
		if (s == null || s.userId == null) throw new Fail(kNeedAuth);
		StoredFile f = files.get(in.getString("attachment_id"));
		if (f == null || f.data == null) throw new Fail(kNoFile);
		ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + f.name + "\"");
		if (f.voice) ex.getResponseHeaders().add("Voice_Length", String.valueOf(f.length));
		send(ex, 200, f.data);
	}

	private String addFile(List<StoredFile> list, boolean voice) {
		StoredFile f = new StoredFile();
		f.id = newId("f");
		f.voice = voice;
		list.add(f);
		files.put(f.id, f);
		return f.id;
	}

	private static JSONArray fileIds(List<StoredFile> list) throws JSONException {
		JSONArray a = new JSONArray();
		for (StoredFile f : list) a.put(new JSONObject().put("id", f.id));
		return a;
	}

	private void join(Book b, String userId, String nickname, int flag) {
		Membership m = b.members.get(userId);
		if (m == null) {
			m = new Membership();
			m.userId = userId;
			b.members.put(userId, m);
		}
		m.nickname = nickname;
		m.flag = flag;
		m.changed = b.changed = ++clock;
	}

	private void leave(Book b, Membership m) {
		m.flag = -1;
		m.changed = b.changed = ++clock;
	}

	private Book memberBook(String bookId, User me) throws Fail {
		Book b = books.get(bookId);
		if (b == null || b.members.get(me.id) == null || b.members.get(me.id).flag != 0) throw new Fail(kNoBook);
		return b;
	}

	private static Note note(Book b, String noteId) throws Fail {
		Note n = b.notes.get(noteId);
		if (n == null || n.removed) throw new Fail(kNoNote);
		return n;
	}

	public User userById(String id) {
		for (User u : usersByPassport.values()) {
			if (u.id.equals(id)) return u;
		}
		return null;
	}

	private static String cookie(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header == null) return null;
		for (String c : header.split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals("PHPSESSID")) return kv[1];
		}
		return null;
	}

	private static String between(String s, String from, String to) {
		int i = s.indexOf(from) + from.length();
		return s.substring(i, s.indexOf(to, i));
	}

	static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length != 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}
}
