/*
 * Exercises the book list screen after a registration. showBooks registers Alice, creates two
 * books through the service, opens MainActivity, whose start sends operator 101, and lays out the
 * rows. Tests open books and add notes from rows, use the popup menu built on the menu key, and
 * remove a book through a long-press confirm popup. They check both the app store and the test
 * server.
 */
package me.hada.onenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class MainActivityTest extends AppTest {
	/**
	 * Kept so that a test can pause the screen and watch isNeedNotify change.
	 */
	private ActivityController<MainActivity> controller;

	private MainActivity showBooks() {
		register("13900000001", "secret1", "Alice");
		// Work is created before Home, and the test relies on server.books returning Work's id
		// first while the list sorts Home first.
		createBook("Work");
		createBook("Home");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Lets the intent sent on start reach the service before the rows are read.
		device.settle();
		shadowOf((ListView) main.findViewById(R.id.booksList)).populateItems();
		return main;
	}

	private static String rowName(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.textBookName)).getText().toString();
	}

	@Test
	public void listsTheStoredBooksByNameAndOpensOne() {
		MainActivity main = showBooks();
		ListView list = (ListView) main.findViewById(R.id.booksList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Home", rowName(list, 0));
		assertEquals("Work", rowName(list, 1));
		// Both createBook calls sent 110, so the 101 here comes from the screen's start.
		assertEquals(101, lastOp());

		// Row 1 is Work, the first book the server stored.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent open = nextActivity(main);
		assertEquals(BookActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(server.books.keySet().iterator().next(), open.getStringExtra("bookId"));

		// Row 0's add-note button passes that book's name to the note editor.
		list.getChildAt(0).findViewById(R.id.bnAddNoteInThisBook).performClick();
		Intent edit = nextActivity(main);
		assertEquals(NoteEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Home", edit.getStringExtra("bookname"));
	}

	@Test
	public void withoutAnAccountItOpensRegister() {
		// No register call has run, so with no account the screen starts registration and finishes
		// itself.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(RegisterActivity.class.getName(), nextActivity(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void menuSyncsNowAndNotifiesOnlyWhenNotInFront() {
		MainActivity main = showBooks();
		// isNeedNotify stays false while the screen is in front.
		assertTrue(!MainActivity.isNeedNotify());
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup item = (ViewGroup) ((ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(0)).getChildAt(0);
		// getTextSize is in pixels, so the expected 15 depends on the hdpi qualifier above.
		assertEquals(15f, ((TextView) item.getChildAt(1)).getTextSize(), 0.01f);
		((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
		// The first menu item sends operator 105.
		assertEquals(105, lastOp());

		// After the second key press, the test clicks the popup found after the first press; its
		// fifth child opens the nickname screen.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		((ViewGroup) menu.getContentView()).getChildAt(4).performClick();
		assertEquals(NicknameSetActivity.class.getName(), nextActivity(main).getComponent().getClassName());
		controller.pause();
		// Pausing takes the screen out of the front, and isNeedNotify turns true.
		assertTrue(MainActivity.isNeedNotify());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void longPressRemovesABookAfterConfirming() {
		MainActivity main = showBooks();
		ListView list = (ListView) main.findViewById(R.id.booksList);
		// A long press on row 0, Home, opens a confirm popup. Its fourth child holds the buttons,
		// at indexes 0 and 2.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		ViewGroup dialog = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ViewGroup buttons = (ViewGroup) dialog.getChildAt(3);
		assertEquals(15f, ((TextView) buttons.getChildAt(0)).getTextSize(), 0.01f);
		assertEquals(15f, ((TextView) buttons.getChildAt(2)).getTextSize(), 0.01f);
		buttons.getChildAt(0).performClick();
		// Button 0 confirms and sends operator 114.
		assertEquals(114, lastOp());
		shadowOf(list).populateItems();

		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Work", rowName(list, 0));
		// Index 1 of the server's keys is Home, the second book created. The app store drops it,
		// while the server keeps the book with its only member's flag at -1.
		assertNull(storedBook(server.books.keySet().toArray()[1].toString()));
		assertEquals(-1, server.books.get(server.books.keySet().toArray()[1].toString()).members.values().iterator().next().flag);
	}
}
