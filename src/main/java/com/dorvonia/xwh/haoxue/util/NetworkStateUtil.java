/*
 * Sorts the device's active network into NONE, NOCONNECTION, WIFI or MOBILE_NET using
 * ConnectivityManager.
 */
package com.dorvonia.xwh.haoxue.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateUtil {
	public static final int NONE = -1;
	public static final int NOCONNECTION = 0;
	public static final int WIFI = 1;
	public static final int MOBILE_NET = 2;
	public static int getNetWorkState(Context context) {
		// 得到连接管理器对象
		int netState = NOCONNECTION;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// NONE means there is no active network at all, unlike NOCONNECTION, which covers an
		// active network that is not connected.
		if (activeNetworkInfo == null) {
			return NONE;
		}
		if (activeNetworkInfo.isConnected()) {
			if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				netState = WIFI;
			} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				netState = MOBILE_NET;
			}
		}else {
			netState = NOCONNECTION;
		}
		return netState;
	}
}
