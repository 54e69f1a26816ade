/*
 * Covers creating a book and inviting people to it. CreateBookActivity checks the name, asks the
 * service to create the book, then starts SelectContactActivity. That screen lists the device
 * contacts that have a phone number, filters them through a search box, and sends one invite
 * operator for the picked rows. Assertions compare the app's own store, read through storedBook,
 * with the test server's books and users.
 */
package me.hada.onenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import me.hada.onenote.data.Book;
import me.hada.onenote.data.Member;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.OneNoteServer;

public class CreateBookTest extends AppTest {
	@Test
	public void createsABookWithItsOwnerAndGoesOnToInvite() {
		register("13700000001", "secret1", "Alice");
		CreateBookActivity create = Robolectric.setupActivity(CreateBookActivity.class);
		type(create, R.id.editCreateBookName, "Trip");
		create.findViewById(R.id.bnCreateBook).performClick();
		// The button sends operator 110 by itself, without the createBook helper.
		assertEquals(110, lastOp());

		// The server holds just this one book, so its first value is the new book.
		OneNoteServer.Book onServer = server.books.values().iterator().next();
		assertEquals("Trip", onServer.name);
		Intent invite = nextActivity(create);
		// After creating the book, the screen starts the contact picker for the new book's id.
		assertEquals(SelectContactActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals(onServer.id, invite.getStringExtra("bookId"));
		Book stored = storedBook(onServer.id);
		assertEquals("Trip", stored.getName());
		// The new book holds one member, the creator, stored under the server's user id and with
		// her nickname.
		Member owner = stored.getMembers().values().iterator().next();
		assertEquals("Alice", owner.getNickname());
		assertEquals(server.usersByPassport.get("13700000001").id, owner.getId());
	}

	@Test
	public void anInvalidNameIsRefusedAndNothingIsSent() {
		register("13700000002", "secret1", "Alice");
		// Counts the intents that registration sent, so equal counts later show that the create
		// screen sent none.
		int sent = device.serviceIntents.size();
		CreateBookActivity create = Robolectric.setupActivity(CreateBookActivity.class);
		// The name field is left empty, which gets the format-error toast.
		create.findViewById(R.id.bnCreateBook).performClick();
		assertEquals(create.getString(R.string.toast_bookname_format_error), ShadowToast.getTextOfLatestToast());
		device.settle();
		assertEquals(sent, device.serviceIntents.size());
		assertTrue(server.books.isEmpty());
	}

	/**
	 * Each row holds a name, a phone number and a third field that the search box matches; the
	 * third contact has no number.
	 */
	private static final String[][] kContacts = { { "王明", "+86 139-0000-0003", "王 WANG 明 MING" },
			{ "李四", "13900000004", "李 LI 四 SI" }, { "张三", null, "张 ZHANG 三 SAN" } };

	private SelectContactActivity selectContacts(String bookId, String[]... contacts) {
		// The device contacts must be in place before the screen loads its list.
		device.contacts(contacts);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectContactActivity.class).putExtra("bookId", bookId);
		SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class, intent).setup().get();
		shadowOf((ListView) select.findViewById(R.id.contactList)).populateItems();
		return select;
	}

	@Test
	public void invitesContactsAsMembersAndInvitations() {
		register("13900000003", "secret3", "Bob");
		// Ending the process and deleting the app database keeps Bob's account on the server but
		// clears his data from this phone, so Alice registers on an empty store.
		device.endProcess();
		RuntimeEnvironment.getApplication().deleteDatabase("hada_onenote");
		register("13700000003", "secret1", "Alice");
		String bookId = createBook("Trip");

		SelectContactActivity select = selectContacts(bookId, kContacts);
		ListView list = (ListView) select.findViewById(R.id.contactList);
		// Of the three contacts, the one without a number is left out, which leaves two rows.
		assertEquals(2, list.getAdapter().getCount());
		// Picks 王明, whose formatted number matches Bob's passport, and 李四, whose number has no
		// account.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The finish button's label counts the 2 picked rows.
		assertEquals("完成(选择2个)", ((TextView) select.findViewById(R.id.bnFinishSelect)).getText().toString());
		select.findViewById(R.id.bnFinishSelect).performClick();
		assertEquals(111, lastOp());

		// After sending, the picker finishes with RESULT_OK.
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		Book stored = storedBook(bookId);
		// The three members are Alice, Bob and the pending invitation.
		assertEquals(3, stored.getMembers().size());
		Member bob = stored.getMember(server.usersByPassport.get("13900000003").id);
		assertEquals(Member.kNormal, bob.getFlag());
		// A number with no account is stored as "invite_" plus the number and flagged kWait; the
		// server keeps it with flag 1.
		Member carl = stored.getMember("invite_13900000004");
		assertEquals(Member.kWait, carl.getFlag());
		assertEquals(1, server.books.get(bookId).members.get("invite_13900000004").flag);

		// Li registers the invited number on his own phone. After op(105), his phone holds the
		// book with his nickname, and Alice is a normal member.
		device.usePhone("Li");
		register("13900000004", "secret4", "Li");
		op(105);
		Book joined = storedBook(bookId);
		assertEquals("Trip", joined.getName());
		assertEquals("Li", joined.getMember(server.usersByPassport.get("13900000004").id).getNickname());
		assertEquals(Member.kNormal, joined.getMember(server.usersByPassport.get("13700000003").id).getFlag());
	}

	@Test
	public void theSearchBoxFiltersTheContacts() {
		register("13700000005", "secret1", "Alice");
		SelectContactActivity select = selectContacts("b1", kContacts[0], kContacts[1], kContacts[2],
				new String[] { "Amy", "13900000006", "Amy" });
		ListView list = (ListView) select.findViewById(R.id.contactList);
		// "ls" leaves only 李四, whose third field holds LI and SI, and "my" leaves only Amy.
		type(select, R.id.editSearchText, "ls");
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		assertEquals("李四", ((TextView) list.getChildAt(0).findViewById(R.id.contactName)).getText().toString());
		type(select, R.id.editSearchText, "my");
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		assertEquals("Amy", ((TextView) list.getChildAt(0).findViewById(R.id.contactName)).getText().toString());
		select.findViewById(R.id.bnClearSearch).performClick();
		// Clearing the search shows all three contacts that have numbers again.
		assertEquals(3, list.getAdapter().getCount());
	}
}
