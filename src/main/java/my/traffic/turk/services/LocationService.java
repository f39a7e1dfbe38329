/*
 * Maintains one best location estimate in the LocationPreferences shared preferences, which is the
 * state both listeners share. onStartCommand seeds it from the last known network and GPS fixes
 * and then registers the listeners. Each update is weighed against the saved estimate by
 * getBetterLocation, and the winner goes to the server, back into preferences, into a log file and
 * out as a local broadcast.
 */
package my.traffic.turk.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Log;

import my.traffic.turk.client.ServerConnection;
import my.traffic.turk.core.classes.MyFileWriterHelper;

public class LocationService extends Service {

	private LocationManager locationMgr;
	private LocationListener netwLocationListener = null;
	private LocationListener gpsLocationListener = null;
	private Location gpsLocation;
	private Location netwLocation;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Only receivers registered with LocalBroadcastManager in this app for the action
	 * locationChanged see the latitude and longitude extras, which are doubles.
	 */
	private void sendMessage(Location location) {
		Intent intent = new Intent("locationChanged");
		intent.putExtra("latitude", location.getLatitude());
		intent.putExtra("longitude", location.getLongitude());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		locationMgr = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		netwLocationListener = new LocationListener() {
			public void onLocationChanged(Location netwLocation) {

				// The network fix is the candidate and the saved estimate is the incumbent, so the
				// fix replaces the estimate only under the rules in getBetterLocation.
				Location currentBestLocation = constructLocationFromSharedPref();
				Location betterLocation = getBetterLocation(netwLocation,
						currentBestLocation);

				// Sending the estimated location to the server.
				ServerConnection.updateGPS(betterLocation.getLongitude(),
						betterLocation.getLatitude());

				// Saving before logging and broadcasting means the next update from either
				// listener is compared against this result.
				saveBetterLocationEstimate(betterLocation);

				// Update Log
				writetoFile(betterLocation);

				// Send message to the activity.
				sendMessage(betterLocation);
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		gpsLocationListener = new LocationListener() {
			public void onLocationChanged(Location gpsLocation) {

				Location currentBestLocation = constructLocationFromSharedPref();
				// Here the stored estimate is the candidate and the GPS fix the incumbent, so a
				// newer stored estimate can displace the fresh GPS fix.
				Location betterLocation = getBetterLocation(
						currentBestLocation, gpsLocation);

				// Sending the estimated location to the server.
				ServerConnection.updateGPS(betterLocation.getLongitude(),
						betterLocation.getLatitude());

				saveBetterLocationEstimate(betterLocation);

				// Update Log
				writetoFile(betterLocation);

				// Send message to the activity.
				sendMessage(betterLocation);
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				Log.v(" GPS Provider Status Change", "Status = " + status);
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		// Either last-known fix may be null; getBetterLocation then falls back to the other one or
		// to the saved estimate.
		netwLocation = locationMgr
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		gpsLocation = locationMgr
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location betterLocation = getBetterLocation(netwLocation, gpsLocation);
		// Seeding the preferences here gives the listeners an estimate to compare against from
		// their first update.
		saveBetterLocationEstimate(betterLocation);
		// Network updates are requested only when that provider is enabled, while GPS updates are
		// requested unconditionally.
		if (locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Get update at least every 100ms and movement of 0m
			locationMgr.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 100, 0,
					netwLocationListener);
		}
		locationMgr
				.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0,
						gpsLocationListener);

		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand again with a null intent that this code never reads.
		return START_STICKY;
	}

	/*
	 * Write Log of location updates with the following format Location Provide,
	 * TimeStamp, Latitude, Longitude
	 */
	private void writetoFile(Location location) {
		String filename = "LocationUpdatesLog.txt";

		Time currentTime = new Time(Time.getCurrentTimezone());
		currentTime.setToNow();
		String timestamp = currentTime.format("%Y-%m-%d-%H-%M-%S");

		// Each entry is one tab-separated line of provider, timestamp, latitude and longitude; the
		// provider reads Constructed_Location_Provider when the saved estimate won.
		String text = location.getProvider() + "\t" + timestamp + "\t"
				+ location.getLatitude() + "\t" + location.getLongitude()
				+ "\n";

		MyFileWriterHelper.writeLog(this, filename, text);
	}

	public void saveBetterLocationEstimate(Location betterLocation) {

		SharedPreferences pref = getSharedPreferences("LocationPreferences",
				Activity.MODE_PRIVATE);
		Editor editor = pref.edit();

		// Coordinates are narrowed from double to float, so a read-back value keeps only about
		// seven significant digits; the time stays a long in milliseconds.
		editor.putFloat("Latitude", (float) betterLocation.getLatitude());
		editor.putFloat("Longitude", (float) betterLocation.getLongitude());
		editor.putLong("Time", betterLocation.getTime());
		editor.putFloat("Accuracy", betterLocation.getAccuracy());

		editor.commit();
	}

	/**
	 * Callers pass the candidate first and the incumbent second. When both are null, the stored
	 * estimate is returned.
	 */
	private Location getBetterLocation(Location candidateLocation,
			Location incumbentLocation) {

		// If both are null then get the shared pref
		if (candidateLocation == null && incumbentLocation == null) {
			// If nothing was saved yet, this estimate has latitude, longitude, time and accuracy
			// all 0.
			incumbentLocation = constructLocationFromSharedPref();
		}
		// If one of them is not null select the one that has the better
		// criteria
		else if (candidateLocation != null) {
			// With only the candidate present it wins; with only the incumbent present, the outer
			// condition fails and the incumbent is returned unchanged.
			if (incumbentLocation == null) {
				incumbentLocation = candidateLocation;
			} else {
				// Smaller accuracy means a tighter radius. Example: a candidate with accuracy 10
				// at time 2000 against an incumbent with 20 at time 1000 takes this branch, and
				// the candidate wins.
				if (candidateLocation.getAccuracy() < incumbentLocation.getAccuracy()
						&& candidateLocation.getTime() > incumbentLocation.getTime()) {
					incumbentLocation = candidateLocation;
				} else if (candidateLocation.getAccuracy() > incumbentLocation
						.getAccuracy()
						&& candidateLocation.getTime() < incumbentLocation.getTime()) {
					// Keep old estimate
				} else if (candidateLocation.getTime() > incumbentLocation.getTime()) {
					// Reached when accuracy and time do not both favour or both disfavour the
					// candidate; the newer fix then wins, e.g. a candidate with accuracy 30 at
					// time 3000 beats 20 at 1000, and equal times keep the incumbent.
					incumbentLocation = candidateLocation;
				}
			}
		}

		return incumbentLocation;
	}

	public Location constructLocationFromSharedPref() {
		Location currentBestLocation = new Location(
				"Constructed_Location_Provider");

		SharedPreferences pref = getSharedPreferences("LocationPreferences",
				Activity.MODE_PRIVATE);

		currentBestLocation.setLatitude(pref.getFloat("Latitude", 0));
		currentBestLocation.setLongitude(pref.getFloat("Longitude", 0));
		currentBestLocation.setTime(pref.getLong("Time", 0));
		currentBestLocation.setAccuracy(pref.getFloat("Accuracy", 0));

		return currentBestLocation;
	}

	@Override
	public void onDestroy() {
		locationMgr.removeUpdates(netwLocationListener);
		locationMgr.removeUpdates(gpsLocationListener);
		super.onDestroy();
	}
}
