/*
 * Broadcast receiver whose onReceive is empty, so every intent it gets is ignored.
 */
package com.dorvonia.xwh.haoxue.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
