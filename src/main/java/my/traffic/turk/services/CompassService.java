/*
 * Android service holding a sensor manager plus accelerometer and magnetic-field sensor
 * references; binding is declined because onBind returns null.
 */
package my.traffic.turk.services;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;

public class CompassService extends Service {

	// Vars
	// =========================================================================
	SensorManager sensorMgr;
	Sensor accel; // accelerometer
	Sensor magnet; // magnetic field

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
