/*
 * Fixed, distinct ids, one for each kind of notification the app posts.
 */
package me.hada.onenote.ui;

public class NotificationId {
	public static final int kNewBookNf = -13;
	public static final int kSyncNf = -11;
	public static final int kAppUploadDownloadNf = -10;
}
