/*
 * Checks network connectivity before an action; when offline it shows a short toast asking the
 * user to connect and returns false.
 */
package me.hada.onenote.ui;

import android.content.Context;
import android.widget.Toast;

import me.hada.netlib.Util;

public class UiUtil {
	public static boolean tryNetWork(Context context) {
		boolean result = false;

		if (Util.isNetWorkConnected(context)) {
			result = true;
		} else {
			Toast t = Toast.makeText(context, "该操作需要连接网络，请连接到网络后再执行该操作", Toast.LENGTH_SHORT);
			t.show();
		}
				
		return result;
	}
}
