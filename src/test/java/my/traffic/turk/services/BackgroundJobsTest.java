/*
 * Runs the app's background pieces under Robolectric against a local traffic server: the count
 * upload service, how it behaves with no network or no Google account, the location service, and
 * the default crash handler. Each test starts from TestSupport.resetApp and the shared
 * Application. Any service controller or server a test starts must be stored in the fields so
 * tearDown can shut it down. Counts go into the local database through storeCounts. Results are
 * read back from the server's files, shared preferences, local broadcasts and the app's log
 * directory.
 */
package my.traffic.turk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import launcher.Host;
import my.traffic.turk.ConnectivityChangedReceiver;
import my.traffic.turk.MyDataBase;
import my.traffic.turk.TestSupport;
import my.traffic.turk.TrafficTurkApplication;
import my.traffic.turk.client.ServerConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.postgis.PGgeometry;
import org.postgis.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.TrafficServer;

/** Jobs 1, 14 and 15: the crash handler, the count upload service and the location service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * Gives each test a fresh root directory for the server's files, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Stays null in tests that never start a server, which is why tearDown checks it.
	 */
	private TrafficServer server;
	private Application app;
	/**
	 * Kept so tearDown can destroy the service even when an assertion fails first.
	 */
	private ServiceController<?> service;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// Not every test starts a service or a server, so both are checked before shutting down.
		if (service != null) {
			service.destroy();
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Inserts n count rows that share the values 77, 12 and 5, which reappear as pipe-separated
	 * fields in the server's CSV. The last argument is 1000 + i, so n = 3 gives 1000, 1001 and
	 * 1002 and no two rows are identical. The database is returned still open so the caller can
	 * count rows later.
	 */
	private MyDataBase storeCounts(int n) {
		MyDataBase db = new MyDataBase(app);
		db.open();
		for (int i = 0; i < n; i++) {
			db.insertManeuverSwipe(77, 12, 5, "[0.5, 0.5]", "[0.1, 0.9]", 1000 + i);
		}
		return db;
	}

	/**
	 * Checks the condition, then advances the host 100 ms through Host.runFor, until it holds or
	 * millis run out. The check after the loop catches a condition that turned true during the
	 * last runFor. With millis 0 the loop never runs and only that final check is made.
	 */
	private static boolean waitFor(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Host.runFor(100)) {
			if (condition.call()) {
				return true;
			}
		}
		return condition.call();
	}

	@Test
	public void uploadServiceSendsStoredCountsToServerAndDeletesThem() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		// The account is what lets the upload go through; the next test shows that without one the
		// counts stay in the database.
		Host.addGoogleAccount("counter@gmail.com");
		final MyDataBase db = storeCounts(3);
		final File csv = server.file(TrafficServer.MANEUVER_COUNTS);

		service = Robolectric.buildService(SendManeuverSwipeService.class).create().startCommand(0, 1);
		// The upload counts as finished once all three rows are deleted locally; this waits up to
		// 10 s.
		assertTrue(waitFor(10000, () -> db.numManeuverCounts() == 0));
		List<String> lines = Files.readAllLines(csv.toPath());
		// One CSV line per stored count.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).contains("|77|") && lines.get(0).contains("|12|5|"));
	}

	@Test
	public void uploadServiceWithoutGoogleAccountKeepsCountsAndDoesNotCrash() throws Exception {
		// Saved so the finally block can restore it, so later tests keep their usual handler.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> crashes = new ArrayList<Throwable>();
		try {
			// A crash on any thread is collected here instead of ending the test run.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
			MyDataBase db = storeCounts(2);
			service = Robolectric.buildService(SendManeuverSwipeService.class).create().startCommand(0, 1);
			// Gives a crash up to 1.5 s to show up. The result is ignored because the expected
			// outcome is that none does.
			waitFor(1500, () -> !crashes.isEmpty());
			assertEquals(Collections.emptyList(), crashes);
			assertEquals(2, db.numManeuverCounts());
			// Without an account the application reports that it made no connections.
			assertFalse(((TrafficTurkApplication) app).createConnectionsIfNecessary());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void noNetworkStopsUploadUntilConnectivityReturns() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ComponentName receiver = new ComponentName(app, ConnectivityChangedReceiver.class);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// A null active network means the device is offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		service = Robolectric.buildService(SendManeuverSwipeService.class).create().startCommand(0, 1);
		// Offline, the upload service stops itself at once.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// It also enables ConnectivityChangedReceiver so a later connectivity change can restart
		// the upload.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));

		// Still no network: the receiver starts nothing.
		app.sendBroadcast(change);
		// Broadcasts are delivered on the main looper, so it is idled before checking what the
		// receiver did.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		// Once Wi-Fi is connected, the same broadcast makes the receiver start the upload service
		// again.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(SendManeuverSwipeService.class.getName(), started.getComponent().getClassName());
	}

	/**
	 * Time is in milliseconds and accuracy in metres, as Location expects.
	 */
	private static Location fix(String provider, double latitude, double longitude, long time, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void gpsAndNetworkFixesReachPreferencesBroadcastAndSessionUpdate() throws Exception {
		final List<Intent> broadcasts = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("locationChanged"));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		SharedPreferences prefs = app.getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();

		// A one-minute-old GPS fix with 10 m accuracy. It reaches the preferences and
		// ServerConnection.current_gps_coords, whose x holds longitude and y latitude.
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.1140, -88.2360, now - 60000, 10));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40.1140, prefs.getFloat("Latitude", 0), 1e-4);
		assertEquals(-88.2360, ServerConnection.current_gps_coords.x, 1e-9);
		assertEquals(40.1140, ServerConnection.current_gps_coords.y, 1e-9);

		// A newer network fix with a worse 50 m accuracy still replaces the stored estimate, as
		// the next assertions show.
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.1110, -88.2330, now, 50));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40.1110, prefs.getFloat("Latitude", 0), 1e-4);
		assertEquals(-88.2330, prefs.getFloat("Longitude", 0), 1e-4);
		// One local broadcast per fix, so the second one carries the network fix.
		assertEquals(2, broadcasts.size());
		assertEquals(40.1110, broadcasts.get(1).getDoubleExtra("latitude", 0), 1e-9);
		assertTrue(new File(app.getExternalFilesDir(null), "log/LocationUpdatesLog.txt").exists());

		// The next session update carries the estimate to the server.
		server = TestSupport.startServer(folder.getRoot());
		Host.addGoogleAccount("counter@gmail.com");
		storeCounts(1);
		// One count is stored so the main connection has something to send. The session update the
		// server writes is then read back.
		assertEquals(0, ((TrafficTurkApplication) app).getMainConnection().sendChunk(50));
		List<String> updates = Files.readAllLines(server.file(TrafficServer.SESSION_UPDATES).toPath());
		String[] fields = updates.get(0).split("\\|");
		// The last pipe-separated field of the update is a PostGIS point: y is latitude and x is
		// longitude.
		Point sent = (Point) PGgeometry.geomFromString(fields[fields.length - 1]);
		assertEquals(40.1110, sent.y, 1e-9);
		assertEquals(-88.2330, sent.x, 1e-9);
	}

	@Test
	public void uncaughtExceptionIsLoggedToFileAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		try {
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
			Host.addGoogleAccount("counter@gmail.com");
			// onCreate installs the app's handler over the test's collecting one, and the app's
			// handler passes crashes on to it.
			app.onCreate();
			RuntimeException crash = new IllegalStateException("counting crashed");
			// Calls the app's handler directly instead of throwing, so the test thread keeps
			// running.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			assertEquals(1, handedOn.size());
			// The very same throwable is passed on, not a wrapper.
			assertSame(crash, handedOn.get(0));
			File[] logs = new File(app.getExternalFilesDir(null), "log").listFiles((dir, name) -> name.endsWith("_log.txt"));
			assertEquals(1, logs.length);
			// The log file name is built from the account name, a version and a number, and ends
			// in _log.txt.
			assertTrue(logs[0].getName(), logs[0].getName().matches("counter@gmail\\.com_v1\\.0_\\d+_log\\.txt"));
			assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("counting crashed"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
