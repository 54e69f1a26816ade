/*
 * A reference-counted pool of reply rows. Each lockInstance creates the shared manager if it is
 * absent and increments the count, and each unLockInstance decrements it. When the count reaches
 * zero the pool is emptied, and getInstance returns null until the next lock.
 */
package me.hada.onenote.ui;

import android.content.Context;

import java.util.LinkedList;

public class NoteReplyViewManager {
	private static int count;
	private static NoteReplyViewManager mgr;
	
	private Context context;
	private LinkedList<NoteReplyView> freeViews;
	
	public static void lockInstance(Context context) {
		if (mgr == null) {
			mgr = new NoteReplyViewManager(context);
			count = 0;
		}
		
		count++;
	}
	
	public static void unLockInstance() {
		if (mgr != null) {
			count--;
			if (count == 0) {
				mgr.clear();
				mgr = null;
			}
		}
	}
	
	public static NoteReplyViewManager getInstance() {
		return mgr;
	}
	
	private NoteReplyViewManager(Context context) {
		this.context = context;
		freeViews = new LinkedList<NoteReplyView>();
	}
	
	/**
	 * Reuses the oldest freed row if there is one, otherwise creates a row with the context from
	 * the lock that created the manager.
	 */
	public NoteReplyView getNoteReplyView() {
		if (freeViews.isEmpty()) {
			return new NoteReplyView(context);
		} else {
			return freeViews.removeFirst();
		}
	}
	
	public void releaseNoteReplyView(NoteReplyView v) {
		// Clears the tag so a pooled row keeps no stale reference.
		v.setTag(null);
		freeViews.add(v);
	}
	
	private void clear() {
		freeViews.clear();
	}
	
}
