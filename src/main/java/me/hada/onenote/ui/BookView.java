/*
 * A list row showing a book's name and an add-note button. The click handler is static and shared
 * by every BookView. The book it receives comes from the view's tag, which the adapter sets on
 * each bind.
 */
package me.hada.onenote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.hada.onenote.R;
import me.hada.onenote.data.Book;

public class BookView extends LinearLayout {

	private TextView textBookName;
	private View bnAddNote;
	
	/**
	 * Static, so setting it replaces the handler for all rows, existing and future.
	 */
	private static BnAddNoteClickListener listener;
	
	public static void setBnAddNoteClickListener(BnAddNoteClickListener noteListener) {
		listener = noteListener;
	}
	
	public interface BnAddNoteClickListener {
		void onBnAddNoteClick(Book book);
	}
			
	public BookView(final Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_book, this, true);
		getViews();
		initViews();
	}
	
	public void setBook(Book book) {
		textBookName.setText(book.getName());
	}
	
	private void getViews() {
		textBookName = (TextView) findViewById(R.id.textBookName);
		bnAddNote = findViewById(R.id.bnAddNoteInThisBook);
	}
	
	private void initViews() {
		bnAddNote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps made while no handler is registered are ignored.
				if (listener != null) {
					Book book = (Book)BookView.this.getTag();
					listener.onBnAddNoteClick(book);
				}
			}
		});
	}
	
}
