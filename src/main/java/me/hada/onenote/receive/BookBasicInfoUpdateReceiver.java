/*
 * Refreshes cached book details when a broadcast arrives. If the intent carries a "bookId" extra,
 * only that book is refreshed; otherwise every book held by BookManager is refreshed. Nothing
 * happens when BookManager has no instance yet.
 */
package me.hada.onenote.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;
import java.util.Iterator;

import me.hada.onenote.data.Book;
import me.hada.onenote.data.BookManager;

public class BookBasicInfoUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(BookManager.getInstance() == null)
			return;
		
		String bookId = intent.getStringExtra("bookId");
		if(bookId != null) {
			Book book = BookManager.getInstance().getBook(bookId);
			// An id that BookManager does not know is ignored.
			if(book != null)
				book.freshBookBasicInfo();
		}
		else {
			Collection<Book> books = BookManager.getInstance().getBooks().values();
			Iterator<Book> iter = books.iterator();
			while(iter.hasNext()) {
				Book book = iter.next();
				book.freshBookBasicInfo();
			}
		}
	}

}
