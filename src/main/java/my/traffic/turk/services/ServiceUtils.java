/*
 * Each static method asks ActivityManager for the running services and reports whether one of them
 * has the class name of LocationService or SendManeuverSwipeService respectively.
 */
package my.traffic.turk.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

public class ServiceUtils {
	public static boolean isLocationServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		boolean isRunning = false;
		// Integer.MAX_VALUE lifts the limit on the list length; the loop keeps scanning after a
		// match, which only sets the flag again.
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (LocationService.class.getName().equals(
					service.service.getClassName())) {
				isRunning = true;
			}
		}

		return isRunning;
	}

	public static boolean isSendManeuverSwipeServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		boolean isRunning = false;
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (SendManeuverSwipeService.class.getName().equals(
					service.service.getClassName())) {
				isRunning = true;
			}
		}

		return isRunning;
	}
}
