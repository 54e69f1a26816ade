// Stand-in for the analytics SDK's MobclickAgent, compiled with the app as the SDK jar would be:
// only the call the app makes, and it reports nowhere.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	/**
	 * The SDK would install a crash reporter for this context; the stand-in only logs that it
	 * was asked to.
	 */
	public static void onError(Context context) {
		android.util.Log.v("MobclickAgent", "onError " + context.getPackageName());
	}
}
