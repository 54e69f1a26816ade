/*
 * Reacts to a connectivity broadcast by checking every network the system reports and sending an
 * operator extra to OneNoteService.
 */
package me.hada.onenote.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.hada.onenote.service.OneNoteService;

/**
 * Tells OneNoteService the connectivity state: kOpStartAlarm if any network is connected,
 * kOpStopAlarm if none is.
 */
public class NetStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// One intent is built up front, and only the operator extra changes between the two
		// outcomes.
		Intent serviceIntent = new Intent(context, OneNoteService.class);
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infos[] = cm.getAllNetworkInfo();
		// The loop returns at the first connected network, so each broadcast starts the service
		// exactly once, with either the start or the stop operator.
		for(int i = 0; i != infos.length; ++i) {
			if(infos[i].isConnected()) {
				
				serviceIntent.putExtra(OneNoteService.kOperator, OneNoteService.kOpStartAlarm);
				context.startService(serviceIntent);
				return;
			}
		}
		
		serviceIntent.putExtra(OneNoteService.kOperator, OneNoteService.kOpStopAlarm);
		context.startService(serviceIntent);
	}

}
