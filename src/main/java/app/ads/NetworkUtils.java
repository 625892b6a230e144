/*
 * Returns true only when an active network exists and is connected or connecting; no active
 * network gives false.
 */
package app.ads;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtils {
	public boolean isNetworkConnected(Context context) {
			ConnectivityManager cm =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
}
