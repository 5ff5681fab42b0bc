/*
 * Maps the active connection from ConnectivityManager to -1, 0 or 1, and shows a dialog whose
 * positive button opens the system wireless settings screen.
 */
package com.melbevex.ipioffice.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * 网络状态
 */
public class NetworkUtil {

	/**
	 * 当前网络类型：-1 无网络，0 WIFI，1 其他（移动网络等）
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both give -1 below; a network that exists but is
		// not yet connected counts as none too.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 0 : 1;
	}

	/**
	 * 提示打开网络，确定后进入系统网络设置
	 */
	public static void promptNetworkSettings(final Context context, String msg) {
		new AlertDialog.Builder(context).setTitle("网络设置").setMessage(msg)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", null).show();
	}
}
