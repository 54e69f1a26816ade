/*
 * Shows the book list once an account is stored; otherwise it starts RegisterActivity and closes.
 * ConfigManager and UiDbAdapter are locked first, and BookManager only after the account check,
 * which is why onDestroy releases BookManager only when the receiver exists. Tapping a row opens
 * BookActivity, a long press asks to remove the book, and the custom menu starts a
 * synchronization, book creation or the nickname screen. Book removal, synchronization and the
 * alarm start go to OneNoteService as intents carrying an operator code. Book and synchronization
 * broadcasts make the screen reload from BookManager.
 */
package me.hada.onenote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import me.hada.onenote.data.Book;
import me.hada.onenote.data.BookManager;
import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.UiDbAdapter;
import me.hada.onenote.receive.NotifyReceiver;
import me.hada.onenote.service.OneNoteService;
import me.hada.onenote.ui.BookListAdapter;
import me.hada.onenote.ui.BookView;
import me.hada.ui.CustomDialog;
import me.hada.ui.CustomMenu;

/**
 * The book list, and the launcher: without a stored account it hands over to RegisterActivity.
 */
public class MainActivity extends Activity {
	/**
	 * Item ids given to CustomMenu and matched again in its selection listener.
	 */
	private static final int kMenuSync = 1;
	private static final int kMenuCreateBook = 2;
	private static final int kMenuModifyName = 3;

	/**
	 * Static so that isNeedNotify can be asked without an instance; true only between onResume and
	 * onPause.
	 */
	private static boolean isFront = false;

	private ListView booksList;
	private View bnToCreateBook;
	private BookListAdapter adapter;
	private BroadcastReceiver receiver;
	private CustomMenu menu;

	/**
	 * New books are announced only while the book list is not in front.
	 */
	public static boolean isNeedNotify() {
		return !isFront;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfigManager.LockInstance(this);
		UiDbAdapter.lockDbAdapter(this);
		// Without an account the screen finishes before BookManager is locked or the receiver is
		// registered.
		if (!UiDbAdapter.getInstance().hasPassport()) {
			startActivity(new Intent(this, RegisterActivity.class));
			finish();
			return;
		}
		BookManager.lockInstance(this);
		setContentView(R.layout.activity_main);

		booksList = (ListView) findViewById(R.id.booksList);
		bnToCreateBook = findViewById(R.id.bnToCreateBook);
		adapter = new BookListAdapter(this);
		// The adapter doubles as BookManager's listener, and the listener is set back to null in
		// onDestroy.
		BookManager.getInstance().setBookListener(adapter);
		booksList.setAdapter(adapter);
		adapter.refreshBook();
		initViews();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each registered broadcast first makes the manager reload its books, then redraws
				// the adapter from them.
				BookManager.getInstance().refreshBooks();
				adapter.refreshBook();
			}
		};
		IntentFilter filter = new IntentFilter(getString(R.string.intent_notify_book_modify));
		filter.addAction(getString(R.string.intent_service_book_basic_info_modify));
		filter.addAction(getString(R.string.intent_service_end_synchronization));
		registerReceiver(receiver, filter);

		// Sent on every creation of the list, with no book id.
		startOperator(OneNoteService.kOpStartAlarm, null);
	}

	private void initViews() {
		booksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Book book = (Book) adapter.getItem(position);
				Intent intent = new Intent(MainActivity.this, BookActivity.class);
				intent.putExtra(OneNoteService.kBookId, book.getId());
				startActivity(intent);
			}
		});
		booksList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmRemoveBook((Book) adapter.getItem(position));
				return true;
			}
		});
		// Set through BookView's static method, not on any single view.
		BookView.setBnAddNoteClickListener(new BookView.BnAddNoteClickListener() {
			@Override
			public void onBnAddNoteClick(Book book) {
				Intent intent = new Intent(MainActivity.this, NoteEditActivity.class);
				intent.putExtra(OneNoteService.kBookId, book.getId());
				intent.putExtra(OneNoteService.kBookName, book.getName());
				startActivity(intent);
			}
		});
		bnToCreateBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, CreateBookActivity.class));
			}
		});
	}

	private void confirmRemoveBook(final Book book) {
		CustomDialog dlg = new CustomDialog(this);
		TextView text = new TextView(this);
		// The prompt joins the label and the book's name with a colon.
		text.setText(getString(R.string.remove_book) + ":" + book.getName());
		dlg.setView(text);
		dlg.setPositiveButton(getString(R.string.text_confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is removed here; the request goes to OneNoteService with the book's id.
				startOperator(OneNoteService.kOpRemoveBook, book.getId());
			}
		});
		dlg.setNegativeButton(getString(R.string.text_cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		dlg.show(booksList);
	}

	private void startOperator(int operator, String bookId) {
		Intent intent = new Intent(this, OneNoteService.class);
		intent.putExtra(OneNoteService.kOperator, operator);
		if (bookId != null) {
			intent.putExtra(OneNoteService.kBookId, bookId);
		}
		startService(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the custom menu in place of the system one, and the key is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showMenu() {
		// Built on first use and reused afterwards.
		if (menu == null) {
			menu = new CustomMenu(this);
			menu.add(kMenuSync, getString(R.string.initiative_synchronization), 0);
			menu.add(kMenuCreateBook, getString(R.string.create_book), 0);
			menu.add(kMenuModifyName, getString(R.string.modify_name), 0);
			menu.setCustomMenuItemSelectedListener(new CustomMenu.CustomMenuItemSelectedListener() {
				@Override
				public void onCustomMenuItemSelected(int itemId) {
					if (itemId == kMenuSync) {
						startOperator(OneNoteService.kOpSynchronization, null);
					} else if (itemId == kMenuCreateBook) {
						startActivity(new Intent(MainActivity.this, CreateBookActivity.class));
					} else if (itemId == kMenuModifyName) {
						Intent intent = new Intent(MainActivity.this, NicknameSetActivity.class);
						// The current nickname is passed along so that the edit field starts
						// filled.
						intent.putExtra(OneNoteService.kNickname, UiDbAdapter.getInstance().getMyNickname());
						startActivity(intent);
					}
				}
			});
		}
		menu.showAtLocation(booksList, android.view.Gravity.BOTTOM, 0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isFront = true;
		NotifyReceiver.cancelNewBookNotify(this);
	}

	@Override
	protected void onPause() {
		isFront = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// receiver exists only when the account check passed, which is exactly the case where
		// BookManager was locked.
		if (receiver != null) {
			unregisterReceiver(receiver);
			BookManager.getInstance().setBookListener(null);
			BookManager.unlockInstance();
		}
		UiDbAdapter.unlockDbAdapter();
		ConfigManager.unLockInstance();
		super.onDestroy();
	}
}
