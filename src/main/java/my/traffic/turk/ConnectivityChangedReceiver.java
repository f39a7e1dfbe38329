package my.traffic.turk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import my.traffic.turk.core.classes.MobileNetwork;
import my.traffic.turk.services.SendManeuverSwipeService;

/**
 * Receives connectivity changes while SendManeuverSwipeService has swipes left to send, and
 * starts the service again once a network is up. The service enables and disables it.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts also arrive when a network goes down; only an available network, connected or
		// connecting, starts the sending again.
		if (MobileNetwork.isNetworkAvailable(context)) {
			Log.v("ConnectivityChangedReceiver", "Network available, ensuring SendManeuverSwipeService");
			SendManeuverSwipeService.ensure(context, true);
		}
	}
}
