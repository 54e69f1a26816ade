/*
 * Backs a list of books sorted by name. refreshBook copies every book from the BookManager
 * singleton, sorts them and notifies the list, and onBookSignReaded re-sorts when the manager
 * reports a book marked read. getView reuses a recycled row as a BookView and tags it with its
 * book, which BookView reads back when its add-note button is tapped.
 */
package me.hada.onenote.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import me.hada.onenote.data.Book;
import me.hada.onenote.data.BookManager;

public class BookListAdapter extends BaseAdapter implements BookManager.BookListener {
	
	private Context context;
	private ArrayList<Book> books;
	private BookSorter sorter;
	
	public BookListAdapter(Context context) {
		this.context = context;
		books = new ArrayList<Book>();
		sorter = new BookSorter();
	}
	
	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookView view;
		Book book = (Book)getItem(position);
		
		if (convertView != null) {
			// The recycled view is cast without a check, so this list must only ever hold BookView
			// rows.
			view = (BookView)convertView;
		} else {
			view = new BookView(context);
		}
		
		view.setTag(book);
		view.setBook(book);
		
		return view;
	}

	private class BookSorter implements Comparator<Book> {
		@Override
		public int compare(Book object1, Book object2) {
			// Case-sensitive String order, so a book with a null name would throw here.
			return object1.getName().compareTo(object2.getName());
		}
	}
	
	@Override
	public void onBookSignReaded(Book book) {
		sortBook();
	}
	
	public void refreshBook() {
		books.clear();
		Collection<Book> c = BookManager.getInstance().getBooks().values();
		Iterator<Book> iter = c.iterator();
		while (iter.hasNext()) {
			books.add(iter.next());
		}
		
		sortBook();
	}
	
	private void sortBook() {
		Collections.sort(books, sorter);
		
		// Both refresh and re-sort end here, so the list redraws after either one.
		notifyDataSetChanged();
	}
	
}
