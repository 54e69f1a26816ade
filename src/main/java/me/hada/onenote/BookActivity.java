/*
 * Shows the notes of the book whose id arrives in the intent, and turns long presses into reply
 * and remove requests sent to OneNoteService as intents. The shared managers are locked in
 * onCreate and unlocked in reverse order in onDestroy. The book itself is locked only once it is
 * found, and it is released in onDestroy. A broadcast receiver reloads the book when its notes
 * change or a synchronization ends. The static frontBookId, set only while this screen is resumed,
 * feeds isNeedNotify.
 */
package me.hada.onenote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.hada.onenote.data.Book;
import me.hada.onenote.data.BookManager;
import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.Note;
import me.hada.onenote.data.NoteReply;
import me.hada.onenote.data.TextUtil;
import me.hada.onenote.data.UiDbAdapter;
import me.hada.onenote.receive.NotifyReceiver;
import me.hada.onenote.service.OneNoteService;
import me.hada.onenote.ui.NoteItemView;
import me.hada.onenote.ui.NoteReplyViewManager;

/**
 * One book's notes, newest first, with their attachments and replies.
 */
public class BookActivity extends Activity implements View.OnLongClickListener {
	/**
	 * Shared by every instance; null while no book screen is resumed.
	 */
	private static String frontBookId;

	private String bookId;
	private Book book;
	private ListView noteList;
	private View emptyBookShowView;
	private NoteAdapter adapter;
	private BroadcastReceiver receiver;

	/**
	 * A book's notes are announced unless that book is the one in front.
	 */
	public static boolean isNeedNotify(String bookId) {
		// A null id is always announced. For example, with book b1 in front, isNeedNotify("b1") is
		// false and isNeedNotify("b2") is true.
		return bookId == null || !bookId.equals(frontBookId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book);
		bookId = getIntent().getStringExtra(OneNoteService.kBookId);

		// The locks are taken even if the book then turns out to be missing, because onDestroy
		// still runs after finish() and unlocks all four.
		ConfigManager.LockInstance(this);
		UiDbAdapter.lockDbAdapter(this);
		BookManager.lockInstance(this);
		NoteReplyViewManager.lockInstance(this);
		book = BookManager.getInstance().getBook(bookId);
		if (book == null) {
			finish();
			return;
		}
		// Unlocked in onDestroy only when the receiver exists, which is exactly the case where
		// this line was reached.
		book.lock();
		book.refrestNotes();

		((TextView) findViewById(R.id.textBookName)).setText(book.getName());
		noteList = (ListView) findViewById(R.id.noteList);
		emptyBookShowView = findViewById(R.id.emptyBookShowView);
		adapter = new NoteAdapter();
		noteList.setAdapter(adapter);
		// Shared by the header button and the empty-book button; the editor receives the book's id
		// and name.
		View.OnClickListener toEdit = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BookActivity.this, NoteEditActivity.class);
				intent.putExtra(OneNoteService.kBookId, bookId);
				intent.putExtra(OneNoteService.kBookName, book.getName());
				startActivity(intent);
			}
		};
		findViewById(R.id.bnCreateNote).setOnClickListener(toEdit);
		findViewById(R.id.bnEmptyBookAddNote).setOnClickListener(toEdit);
		findViewById(R.id.bnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The list is drawn once before the receiver is registered, so the first view does not
		// wait for a broadcast.
		showNotes();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloads when a change names this book, and on every end of synchronization
				// whatever book it touched. A change that names another book, or none, is ignored.
				if (bookId.equals(intent.getStringExtra(OneNoteService.kBookId))
						|| intent.getAction().equals(getString(R.string.intent_service_end_synchronization))) {
					reloadNotes();
				}
			}
		};
		IntentFilter filter = new IntentFilter(getString(R.string.intent_notify_note_modify));
		filter.addAction(getString(R.string.intent_notify_book_modify));
		filter.addAction(getString(R.string.intent_service_end_synchronization));
		registerReceiver(receiver, filter);
	}

	/**
	 * Notes already loaded are not read again from the database, so the book is released and
	 * loaded anew to show removed notes and new replies.
	 */
	private void reloadNotes() {
		book.unLock();
		book.lock();
		book.refrestNotes();
		showNotes();
	}

	private void showNotes() {
		// An empty book hides the list and shows the empty view, which has its own add-note
		// button.
		boolean empty = book.getNotes().isEmpty();
		noteList.setVisibility(empty ? View.GONE : View.VISIBLE);
		emptyBookShowView.setVisibility(empty ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	private class NoteAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return book.getNotes().size();
		}

		@Override
		public Object getItem(int position) {
			return book.getNotes().get(position);
		}

		@Override
		public long getItemId(int position) {
			return book.getNotes().get(position).getIdId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a newly made row gets the long-press listener; a recycled row already has it.
			NoteItemView view = (NoteItemView) convertView;
			if (view == null) {
				view = new NoteItemView(BookActivity.this);
				view.setOnLongClickListener(BookActivity.this);
			}
			view.setNote((Note) getItem(position));
			return view;
		}
	}

	/**
	 * A pressed reply is handed up as the row's tag by NoteReplyView; without it the note itself
	 * was pressed.
	 */
	@Override
	public boolean onLongClick(View v) {
		final Note note = ((NoteItemView) v).getNote();
		// The tag is cleared as soon as it is read, so a later long press on the same row's note
		// body is not taken for the reply.
		final NoteReply reply = (NoteReply) v.getTag();
		v.setTag(null);
		String myUserId = UiDbAdapter.getInstance().getMyUserId();
		// Only the author may remove: the note's member for a note, or the reply's user for a
		// reply.
		final boolean canRemove = reply == null ? myUserId.equals(note.getMember().getId())
				: myUserId.equals(reply.getUser().getId());
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.reply_to));
		if (canRemove) {
			// Item 0 is always the reply action. Item 1 exists only when canRemove holds, which is
			// why the click handler treats any other index as a removal.
			items.add(reply == null ? getString(R.string.remove_note) : "删除回复");
		}
		new AlertDialog.Builder(this).setItems(items.toArray(new String[0]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// Replying to a reply targets that reply's user id; replying to the
							// note passes null.
							askReply(note, reply == null ? null : reply.getUser().getId());
						} else if (reply == null) {
							Intent intent = noteIntent(OneNoteService.kOpRemoveNote, note);
							startService(intent);
						} else {
							Intent intent = noteIntent(OneNoteService.kOpRemoveReply, note);
							// A reply is identified by its time together with the note's ids.
							intent.putExtra(OneNoteService.kReplyTime, reply.getTime());
							startService(intent);
						}
					}
				}).show();
		return true;
	}

	private void askReply(final Note note, final String replyTo) {
		final EditText edit = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.reply_to).setView(edit)
				.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = edit.getText().toString();
						// An empty text sends nothing, and the dialog still closes.
						if (text.length() == 0) {
							return;
						}
						Intent intent = noteIntent(OneNoteService.kOpReply, note);
						intent.putExtra(OneNoteService.kReplyText, text);
						intent.putExtra(OneNoteService.kReplyTo, replyTo);
						intent.putExtra(OneNoteService.kReplyTime, TextUtil.getTime());
						startService(intent);
					}
				}).setNegativeButton(R.string.text_cancel, null).show();
	}

	/**
	 * Every note request carries the operator, this book's id and both of the note's ids.
	 */
	private Intent noteIntent(int operator, Note note) {
		Intent intent = new Intent(this, OneNoteService.class);
		intent.putExtra(OneNoteService.kOperator, operator);
		intent.putExtra(OneNoteService.kBookId, bookId);
		intent.putExtra(OneNoteService.kNoteId, note.getId());
		intent.putExtra(OneNoteService.kNoteIdId, note.getIdId());
		return intent;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// frontBookId is set here and cleared in onPause, so isNeedNotify is false for this book
		// only while it is visible. Its pending notifications are cancelled each time the screen
		// returns.
		frontBookId = bookId;
		NotifyReceiver.cancelNotify(this, bookId);
	}

	@Override
	protected void onPause() {
		frontBookId = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// receiver is null when onCreate stopped early for a missing book, and in that case the
		// book was never locked.
		if (receiver != null) {
			unregisterReceiver(receiver);
			book.unLock();
		}
		NoteReplyViewManager.unLockInstance();
		BookManager.unlockInstance();
		UiDbAdapter.unlockDbAdapter();
		ConfigManager.unLockInstance();
		super.onDestroy();
	}
}
