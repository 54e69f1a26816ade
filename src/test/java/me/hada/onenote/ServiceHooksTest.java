/*
 * Robolectric tests of how the note service reacts to events from outside and to direct use of its
 * task queue. They check that a connectivity broadcast starts or stops the repeating sync alarm,
 * that a member invited while the book list is loaded shows up in it, that cancelling the login
 * wait dialog halts the login, that a task type already queued is not queued twice, and that a
 * remove-member task driven straight through the TaskManager reaches the server. Each test sets
 * users up with the AppTest helpers. It then lets device.settle() deliver started service intents
 * and run the main looper until the task queue is empty, and checks the fake server and the local
 * singletons.
 */
package me.hada.onenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.Vector;

import me.hada.onenote.data.BookManager;
import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.ServiceDbAdapter;
import me.hada.onenote.service.OneNoteService;
import me.hada.onenote.service.net.ErrorCode;
import me.hada.onenote.service.net.NetUtil;
import me.hada.onenote.service.net.TaskManager;
import me.hada.onenote.service.net.TaskRemoveMember;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ServiceHooksTest extends AppTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void networkChangesStartOrStopTheAutoSync() {
		register("13400000001", "secret1", "Al");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The sync alarm set up at registration repeats every 100 minutes: 100 * 60 * 1000 =
		// 6,000,000 ms.
		assertEquals(100 * 60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().interval);

		// Robolectric starts with a connected network, so this broadcast must end with operator
		// 101 as the latest operation.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(101, lastOp());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network type the shadow lists is marked disconnected, so the next broadcast finds
		// no connected network at all.
		for (android.net.NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(cm).setNetworkInfo(info.getType(), org.robolectric.shadows.ShadowNetworkInfo.newInstance(
					android.net.NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, true,
					android.net.NetworkInfo.State.DISCONNECTED));
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Offline, the hook gives operator 102 and the repeating alarm is cancelled, so no alarm
		// is left scheduled.
		assertEquals(102, lastOp());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void addedMembersReachTheLoadedBooks() {
		register("13400000002", "secret2", "Bo");
		// usePhone ends the process and swaps the database and files, so Cy registers on a
		// separate phone while Bo's account stays on the server.
		device.usePhone("A");
		register("13400000003", "secret3", "Cy");
		String bookId = createBook("Club");
		// Opening MainActivity and settling loads the books into BookManager. Before the invite,
		// the loaded book has its creator only, so 1 member.
		Robolectric.setupActivity(MainActivity.class);
		device.settle();
		assertEquals(1, BookManager.getInstance().getBook(bookId).getMembers().size());
		// The invite must reach the book already held in memory, raising it to 2 members without
		// the activity reloading it.
		invite(bookId, "13400000002", "Bo");
		assertEquals(2, BookManager.getInstance().getBook(bookId).getMembers().size());
	}

	@Test
	public void cancellingTheWaitStopsTheLogin() {
		register("13400000004", "secret4", "Di");
		// Ending the process and deleting the database leaves no stored session, so the login
		// screen has to run a full login against the server.
		device.endProcess();
		app.deleteDatabase("hada_onenote");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.loginPassport, "13400000004");
		type(login, R.id.loginPassword, "secret4");
		login.findViewById(R.id.bnLogin).performClick();
		// Toasts are cleared just before the cancel, so any later toast could only come from the
		// cancelled login; none may appear, and no next activity may start.
		ShadowToast.reset();
		((DialogInterface) ShadowAlertDialog.getLatestAlertDialog()).cancel();
		// Cancelling the wait dialog leaves operator 109 as the latest operation.
		assertEquals(109, lastOp());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(nextActivity(login));
	}

	@Test
	public void aTaskTypeAlreadyWaitingInTheQueueIsNotQueuedAgain() {
		register("13400000007", "secret7", "Gu");
		// Clearing the recorded calls keeps only the calls caused by the three intents below.
		server.calls.clear();
		app.startService(new Intent(app, OneNoteService.class).putExtra("operator", 105));
		// Both 113 intents are started before settle runs the queue, so the second task of the
		// same type is dropped. The server sees one modify_user_info call and keeps the first
		// nickname, Gus, not Guy.
		app.startService(new Intent(app, OneNoteService.class).putExtra("operator", 113).putExtra("nickname", "Gus"));
		app.startService(new Intent(app, OneNoteService.class).putExtra("operator", 113).putExtra("nickname", "Guy"));
		device.settle();
		assertEquals(1, java.util.Collections.frequency(server.calls, "modify_user_info"));
		assertEquals("Gus", server.usersByPassport.get("13400000007").nickname);
	}

	@Test
	public void removeMemberRunsThroughTheTaskManager() {
		register("13400000005", "secret5", "Ed");
		device.usePhone("A");
		register("13400000006", "secret6", "Fi");
		String bookId = createBook("Pair");
		invite(bookId, "13400000005", "Ed");
		String edId = server.usersByPassport.get("13400000005").id;

		// The service-side singletons are set up directly, without OneNoteService. The task
		// manager is handed the session saved by registration so the task can call the server.
		ConfigManager.LockInstance(app);
		ServiceDbAdapter.createInstance(app);
		NetUtil.createInstance(app);
		TaskManager.createInstance();
		TaskManager.getInstance().updateSession(ServiceDbAdapter.getInstance().getSession());
		// A one-element array lets the anonymous listener hand its result back, since the listener
		// can only capture effectively final locals.
		final ErrorCode[] result = new ErrorCode[1];
		TaskManager.getInstance().addTask(new TaskRemoveMember(bookId, new Vector<>(Arrays.asList(edId)),
				new TaskRemoveMember.RemoveMemberListener() {
					@Override
					public void onRemoveMemberResult(ErrorCode ec) {
						result[0] = ec;
					}
				}));
		// settle runs the looper until the task manager is empty. By then the listener has the
		// code 200, the server has flagged Ed -1 in the book, and the queue is empty.
		device.settle();
		assertEquals(200, result[0].getErrorCode());
		assertEquals(-1, server.books.get(bookId).members.get(edId).flag);
		assertTrue(TaskManager.getInstance().isEmpty());
	}
}
