/*
 * Listens for connectivity-change broadcasts and, when the active network is connected, calls the
 * one callback kept in a static field. Another part of the program sets that callback with
 * setINetWork and removes it with clearINetWork. While no callback is set, broadcasts do nothing.
 */
package cn.tornerio.kido.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the registered socket connection when the network comes back, so that it reconnects.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {

	public interface INetworkConnect {
		void reSocketConnect();
	}

	/**
	 * Static, so every receiver instance the system creates shares it; only the latest setINetWork
	 * call is kept.
	 */
	private static INetworkConnect iNetworkConnect;

	public static void setINetWork(INetworkConnect work) {
		iNetworkConnect = work;
	}

	public static void clearINetWork() {
		iNetworkConnect = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, a network that is not yet connected, or no callback all end silently.
		if (info != null && info.isConnected() && iNetworkConnect != null) {
			iNetworkConnect.reSocketConnect();
		}
	}
}
