/*
 * Holds one book parsed from a server JSON reply, with its members, notes and the ids of removed
 * notes.
 */
package me.hada.onenote.data;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicBook {
    public String bookId;
    public String bookName;
    public Vector<Member> members;
    public Vector<OriginalNote> notes;
    public int flag;
    public String[] removedNotes;
    /**
     * Builds one BasicBook per entry of the "books" array and returns null rather than an empty
     * vector when that array is empty. book_id is required and throws JSONException if absent; the
     * other keys are optional, and their fields stay null when missing or JSON null.
     */
    public static Vector<BasicBook> parseToBooks(JSONObject json)
            throws JSONException {
        Vector<BasicBook> books = null;
        {
            JSONArray jsonBooks = json.getJSONArray("books");
            if (jsonBooks != null && jsonBooks.length() != 0) {
                int length = jsonBooks.length();
                books = new Vector<BasicBook>();
                for (int i = 0; i != length; ++i) {
                    BasicBook book = new BasicBook();
                    JSONObject jsonBook = jsonBooks.getJSONObject(i);
                    book.bookId = jsonBook.getString("book_id");
                    if (!jsonBook.isNull("book_name")) {
                        book.bookName = jsonBook.getString("book_name");
                    }
                    if (!jsonBook.isNull("members")) {
                        book.members = Member.parseToMembers(jsonBook
                                .getJSONArray("members"));
                    }
                    if (!jsonBook.isNull("notes")) {
                        // Notes are parsed with this book's id passed along.
                        book.notes = OriginalNote.parseToNotes(
                                jsonBook.getJSONArray("notes"), book.bookId);
                    }
                    // remove_notes entries are copied as strings in array order.
                    if (!jsonBook.isNull("remove_notes")) {
                        JSONArray array_remove_notes=jsonBook.getJSONArray("remove_notes");
                        int removeNoteCount=array_remove_notes.length();
                        book.removedNotes=new String[removeNoteCount];
                        for(int j=0;j!=removeNoteCount;++j){
                        	book.removedNotes[j]=array_remove_notes.getString(j);
                        }
                    }
                    books.add(book);
                }

            }
        }
        return books;
    }
}
