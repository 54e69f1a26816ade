/*
 * Keeps one book's metadata and members and, while the book is locked, its in-memory notes with a
 * photo cache. Basic info comes from UiDbAdapter at construction, but notes load only in
 * refrestNotes, which creates the note list and id index and sorts newest first. lock and unLock
 * count users; the last unLock drops the notes, releases their photos and frees the photo manager,
 * so note accessors return null until notes are refreshed again.
 */
package me.hada.onenote.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

public class Book {
    public static final Integer kRemovedBook = -2;
	public static final int kNoneBook = -1;
    public static final int kNormalBook = 0;
    public static final int kNewBook = 1;
    public static final int kUpdateBook = 2;

    private final String bookId;
    String bookName;
    int newNoteCount;
    TreeMap<String, Member> members;
    int flag;

    private HashMap<Integer, Note> noteIdIdMap;
    private ArrayList<Note> notes;
    private HashSet<String> unreadNotes;
    private BookPhotoManager photoManager;
    private int lockCount=0;
    /**
     * Orders by time descending; equal times fall back to ascending member nickname, e.g. times 5
     * and 9 put 9 first.
     */
    private class NoteSorter implements Comparator<Note> {

        @Override
        public int compare(Note lhs, Note rhs) {
            if (lhs.getTime() == rhs.getTime()) {
                return (lhs.getMember().getNickname()
                        .compareTo(rhs.getMember().getNickname()));
            }

            return (lhs.getTime() < rhs.getTime()) ? 1 : -1;
        }
    }

    public Book(String bookId, String name) {
        this.bookId = bookId;
        this.bookName = name;
        members = new TreeMap<String, Member>();
        freshBookBasicInfo();
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    public String getName() {
        return bookName;
    }


    public String getId() {
        return bookId;
    }

    /**
     * Looks up by the note's integer idId, not its string id, and works only after refrestNotes.
     */
    public Note getNote(int noteIdId) {
        return noteIdIdMap.get(noteIdId);
    }

    public int getNewNoteCount() {
        return newNoteCount;
    }

    public void removeANote(Note note) {
        notes.remove(note);
        noteIdIdMap.remove(note.getIdId());
        note.releasePhotos();
    }


    void setNoteRead(Note note) {
        // remove returns true only while the note is still unread, so the book is signed read once
        // per note; the note's flag is persisted either way.
        if (unreadNotes.remove(note.getId())) {
            BookManager.getInstance().signBookReaded(this);
        }
        UiDbAdapter.getInstance().modifyNoteFlag(bookId, note.getId(),
                note.getIdId(), note.getFlag());
    }

    void addNote(Note note) {
        notes.add(note);
        noteIdIdMap.put(note.getIdId(), note);
    }

    public TreeMap<String, Member> getMembers() {
        return members;
    }

    public Member getMember(String userId) {
        return members.get(userId);
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public void freshBookBasicInfo() {
        UiDbAdapter.getInstance().freshBookBasicInfo(this);
    }
    public void refrestNotes(){
        // The collections are created only when absent, so a later refresh reuses them instead of
        // replacing them.
        if (notes == null) {
            notes = new ArrayList<Note>();
            noteIdIdMap = new HashMap<Integer, Note>();
        }
        UiDbAdapter.getInstance().loadBookNotes(this);
        sortNotes();
    }
    private void sortNotes() {
        Collections.sort(notes, new NoteSorter());
    }

    /**
     * Releases photos note by note before dropping the collections, then frees the cached bitmaps
     * held by the photo manager.
     */
    private void clear() {
        if (notes != null) {
            for (Note note : notes) {
                note.releasePhotos();
            }
            notes.clear();
            notes = null;
        }
        if (noteIdIdMap != null) {
            noteIdIdMap.clear();
            noteIdIdMap = null;
        }
        if (photoManager != null) {
            photoManager.releaseAllPhoto();
            photoManager = null;
        }
    }

    /**
     * Created lazily and discarded by clear.
     */
    BookPhotoManager getPhotoManager() {
        if(photoManager==null){
            photoManager=new BookPhotoManager();
        }
        return photoManager;
    }
    public void lock(){
        ++lockCount;
    }
    /**
     * Only the step down to zero clears, so every unLock must pair with an earlier lock.
     */
    public void unLock(){
        --lockCount;
        if(lockCount==0)
            clear();
    }

}
