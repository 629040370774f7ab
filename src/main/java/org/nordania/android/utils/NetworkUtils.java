package org.nordania.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utility methods for the network state.
 */
public final class NetworkUtils {

	private NetworkUtils() {
		// no op.
	}

	/**
	 * @param context
	 * @return true if a network connection is established
	 */
	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
