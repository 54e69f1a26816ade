/*
 * Process-wide, reference-counted holder of books keyed by id. The first lockInstance creates the
 * singleton, loads the placeholder photo and fills the books through UiDbAdapter. Each later call
 * only raises the count, and unlockInstance drops the singleton when the count reaches zero, after
 * which getInstance returns null.
 */
package me.hada.onenote.data;

import android.content.Context;

import java.util.TreeMap;

public class BookManager {

    private static BookManager mgr;
    TreeMap<String, Book> books = new TreeMap<String, Book>();
    private static int lockCount=0;
    public interface BookListener{
        void onBookSignReaded(Book book);
    }
    private BookListener bookListener;

    private BookManager() {
    }

    public Book getBook(String bookId) {
        return books.get(bookId);
    }
    /**
     * The Context is used only when the singleton is first created.
     */
    public static BookManager lockInstance(Context context){
        if(mgr==null){
            mgr=new BookManager();
            BookPhotoManager.init(context);
            lockCount=0;
            mgr.refreshBooks();
        }

        ++lockCount;
        return mgr;
    }
    public static BookManager getInstance(){
        return mgr;
    }

    public void setBookListener(BookListener listener){
        bookListener=listener;
    }

    public static void unlockInstance(){
        if(mgr!=null) {
            --lockCount;
            if(lockCount==0){
                mgr=null;
            }
        }
    }

    public TreeMap<String, Book> getBooks() {
        return books;
    }

    /**
     * Notifies the listener, if one is set, then persists the book's current flag.
     */
    public void signBookReaded(Book book) {
        if(bookListener!=null){
            bookListener.onBookSignReaded(book);
        }
        UiDbAdapter.getInstance().modifyBookFlag(book.getId(), book.getFlag());
    }
    public void refreshBooks(){
        UiDbAdapter.getInstance().loadBooks();
    }
}
