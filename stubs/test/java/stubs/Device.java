// Plays the device's part under Robolectric where Android itself would act: starts OneNoteService
// for each started-service intent, serves the contacts and media providers, runs the camera, and
// lets the main looper run while AsyncTasks finish.
package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.hada.onenote.service.OneNoteService;
import me.hada.onenote.service.net.TaskManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

public class Device {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<OneNoteService> service;
	/** Every intent handed to the service, in order. */
	public final List<Intent> serviceIntents = new ArrayList<>();

	/**
	 * Hands each started-service intent to the one running OneNoteService (created on demand, as
	 * Android would), and runs the main looper until no task is left running.
	 */
	public void settle() {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				deliver(started);
				continue;
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				service = null;
			}
			if (shadowOf(app).peekNextStartedService() == null
					&& (TaskManager.getInstance() == null || TaskManager.getInstance().isEmpty())) {
				return;
			}
			sleep();
		}
		throw new AssertionError("the service did not settle");
	}

	private void deliver(Intent intent) {
		if (!OneNoteService.class.getName().equals(intent.getComponent().getClassName())) {
			return;
		}
		serviceIntents.add(intent);
		if (service == null) {
			service = Robolectric.buildService(OneNoteService.class, intent).create();
		}
		service.withIntent(intent).startCommand(0, serviceIntents.size());
	}

	public boolean serviceRunning() {
		return service != null;
	}

	/** Stops the service the way Android does when the app's process goes away. */
	public void stopService() {
		settle();
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/**
	 * Ends the app's process: the singletons that a process would lose start again empty, as on a
	 * device between two runs of the app.
	 */
	public void endProcess() {
		service = null;
		String[][] statics = { { "me.hada.onenote.data.DBAdapter", "adapter" },
				{ "me.hada.onenote.data.UiDbAdapter", "adapter" },
				{ "me.hada.onenote.data.ServiceDbAdapter", "adapter" },
				{ "me.hada.onenote.data.ConfigManager", "config" },
				{ "me.hada.onenote.data.BookManager", "mgr" },
				{ "me.hada.onenote.service.net.TaskManager", "tm" },
				{ "me.hada.onenote.service.net.NetUtil", "util" },
				{ "me.hada.onenote.ui.NoteReplyViewManager", "mgr" } };
		try {
			for (String[] s : statics) {
				java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Puts another phone in the user's hand: the app's process ends and its database and files
	 * are set aside, and the named phone's come back (none for a phone not seen before).
	 */
	public void usePhone(String name) {
		stopService();
		endProcess();
		File db = app.getDatabasePath("hada_onenote").getParentFile();
		File files = new File(android.os.Environment.getExternalStorageDirectory(),
				app.getString(me.hada.onenote.R.string.app_name));
		File away = new File(app.getCacheDir(), "phones/" + phone);
		File back = new File(app.getCacheDir(), "phones/" + name);
		away.mkdirs();
		db.renameTo(new File(away, "db"));
		files.renameTo(new File(away, "files"));
		new File(back, "db").renameTo(db);
		new File(back, "files").renameTo(files);
		phone = name;
	}

	private String phone = "first";

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public Device() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/**
	 * The camera: writes the picture to the file behind the output the activity asked for (the
	 * media store's uri for it) and answers OK.
	 */
	public void answerCamera(Activity activity, byte[] picture) throws IOException {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri output = request.getParcelableExtra("output");
		try (FileOutputStream out = new FileOutputStream(new File(MediaProvider.paths.get(output)))) {
			out.write(picture);
		}
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
	}

	/** The gallery: answers the picker with the media store's uri of the given file. */
	public void answerGallery(Activity activity, File picture) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(MediaProvider.add(picture.getAbsolutePath())));
	}

	/** Registers a contacts provider holding the given name, phone and sort key rows. */
	public void contacts(String[][] namesAndPhones) {
		ContactsProvider.rows = namesAndPhones;
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
	}

	/** The media store stand-in: scanning a file gives it a uri, whose row names the file in _data. */
	public static class MediaProvider extends ReadOnlyProvider {
		static final java.util.Map<Uri, String> paths = new java.util.HashMap<>();

		static Uri add(String path) {
			Uri uri = Uri.parse("content://media/external/file/" + (paths.size() + 1));
			paths.put(uri, path);
			return uri;
		}

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Any uri gives one row, and a uri never added gives a null _data. The Android media
			// store gives an empty cursor for a row it does not have, and it honours the
			// projection.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data" });
			cursor.addRow(new Object[] { 1, paths.get(uri) });
			return cursor;
		}
	}

	/**
	 * The contacts stand-in: contact i has raw contact i and one phone row; a null phone means a
	 * contact without a number.
	 */
	public static class ContactsProvider extends ReadOnlyProvider {
		static String[][] rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Unlike the Android contacts provider, this one ignores projection, selection and
			// sort order: every query returns its fixed columns, and args[0] is taken as the id.
			String path = uri.getPath();
			if (path.startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number", "sort_key" });
				for (int i = 0; i != rows.length; i++) {
					c.addRow(new Object[] { i + 1, rows[i][0], rows[i][1] == null ? "0" : "1", rows[i][2] });
				}
				return c;
			}
			int id = Integer.parseInt(args[0]);
			if (path.startsWith("/raw_contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "contact_id" });
				c.addRow(new Object[] { id, id });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "raw_contact_id", "data1" });
			c.addRow(new Object[] { id, id, rows[id - 1][1] });
			return c;
		}
	}

	abstract static class ReadOnlyProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}
}
