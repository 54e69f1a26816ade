/*
 * Posts status-bar notifications for two broadcast actions, a new book and a note update. Each is
 * posted only when the broadcast asks for it and the matching activity reports that a notification
 * is wanted. Note updates use the book's numeric id as both the notification id and the
 * PendingIntent request code, so each book keeps its own notification. cancelNotify derives the
 * same id to remove that notification. Reading book details requires a UiDbAdapter lock around the
 * calls.
 */
package me.hada.onenote.receive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.hada.onenote.BookActivity;
import me.hada.onenote.MainActivity;
import me.hada.onenote.R;
import me.hada.onenote.data.UiDbAdapter;
import me.hada.onenote.service.OneNoteService;
import me.hada.onenote.ui.NotificationId;

public class NotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Acts only when need_notify is true and notify equals kNfAdd; a missing notify extra gives
		// -1 and is ignored.
		int nf = intent.getIntExtra("notify", -1);
		boolean needNotify = intent.getBooleanExtra("need_notify", false);
		if(!needNotify || OneNoteService.kNfAdd != nf)
			return;
		
		// The action is compared with string resources; any other action falls through and does
		// nothing.
		String action = intent.getAction();
		if(action.equals(context.getString(R.string.intent_notify_book_modify))) {
			if(!MainActivity.isNeedNotify()) {
				return;
			}
			
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = context.getString(R.string.notify_new_book_text);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			notification.defaults |= Notification.DEFAULT_SOUND;
			// FLAG_ONLY_ALERT_ONCE keeps a repeated post under the same id from playing the sound
			// again.
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

			CharSequence contentTitle = context.getString(R.string.notify_new_book_title);
			CharSequence contentText = tickerText;
			Intent notificationIntent = new Intent(context, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			
			// The fixed id kNewBookNf keeps a single new-book notification, replaced on each update,
			// and cancelNewBookNotify cancels it with the same id.
			mNotificationManager.notify(NotificationId.kNewBookNf, notification);
		}
		else if(action.equals(context.getString(R.string.intent_notify_note_modify))) {
			// The lock is taken before any UiDbAdapter use and released on both exits, the early
			// return and the normal end.
			UiDbAdapter.lockDbAdapter(context);
			String bookId = intent.getStringExtra("bookId");
			if(!BookActivity.isNeedNotify(bookId)) {
				UiDbAdapter.unlockDbAdapter();
				return;
			}
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			int icon = R.drawable.ic_launcher;
			
			// The ticker text wraps the book name in fixed text, and the title is the bare book
			// name.
			String bookname = UiDbAdapter.getInstance().getBookName(bookId);
			StringBuffer sb = new StringBuffer();
			sb.append("分组:").append(bookname).append("有新的更新");
			CharSequence tickerText = sb.toString();
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

			CharSequence contentTitle = bookname;
			CharSequence contentText = tickerText;
			Intent notificationIntent = new Intent(context, BookActivity.class);
			notificationIntent.putExtra("bookId", bookId);
			// Using the book's id as the request code keeps PendingIntents for different books
			// distinct, so each carries its own "bookId" extra.
			int id = UiDbAdapter.getInstance().getBookIdId(bookId);
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, 0);
			
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			
			mNotificationManager.notify(id, notification);
			UiDbAdapter.unlockDbAdapter();
		}
	}
	
	/**
	 * Takes and releases its own UiDbAdapter lock so it can run when no other lock is held.
	 */
	public static void cancelNotify(Context context, String bookId) {
		UiDbAdapter.lockDbAdapter(context);
		
		int id = UiDbAdapter.getInstance().getBookIdId(bookId);
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		mNotificationManager.cancel(id);
		
		UiDbAdapter.unlockDbAdapter();
	}
	
	/**
	 * Needs no database lock, because the new-book notification id is fixed.
	 */
	public static void cancelNewBookNotify(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		mNotificationManager.cancel(NotificationId.kNewBookNf);
	}
}
