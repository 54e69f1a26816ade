package me.hada.util;

import android.util.Log;

/**
 * Logs under the calling class's name, so callers pass only the message.
 */
public class LogEx {
	private static String tag() {
		// Index 2 skips tag() and v or e, reaching their caller. Calling tag() from any other
		// depth names the wrong frame.
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		String name = caller.getClassName();
		return name.substring(name.lastIndexOf('.') + 1) + "." + caller.getMethodName();
	}

	public static void v(String message) {
		Log.v(tag(), message);
	}

	public static void e(String message) {
		Log.e(tag(), message);
	}
}
