/*
 * Robolectric tests that drive the app's first screens through Host, which starts an activity and
 * then follows or reads the next one it starts. Tests that need the server start a TrafficServer
 * in a temporary folder and keep it in a field so tearDown can stop it. The tests without a server
 * check the failure paths: no Google account, and a token request that fails. Each test writes its
 * SharedPreferences flags before starting a screen, because the landing page reads them to choose
 * the next screen. The last test switches a setting off, caches an intersection tile and replays a
 * swipe on the counting screen.
 */
package my.traffic.turk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import launcher.Host;
import my.traffic.turk.MyDataBase;
import my.traffic.turk.R;
import my.traffic.turk.TestSupport;
import my.traffic.turk.TrafficTurkApplication;
import my.traffic.turk.client.ServerConnection;
import my.traffic.turk.core.classes.NormalSwipeRecorder;
import my.traffic.turk.shared.Intersection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.TrafficServer;

/** Jobs 2, 3, 4, 11, 12 and 13: the landing page, sign-in, login and the screens around them. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
	/**
	 * Gives each test a new directory for the server's files, and removes it after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Stays null in tests that start no server.
	 */
	private TrafficServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// Only some tests set the server field, so this guard keeps tearDown from failing in the
		// others.
		if (server != null) {
			server.stop();
		}
	}

	private void returningUser() {
		// commit writes at once, so the flag is set before the landing page starts and reads it.
		app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).edit().putBoolean("IsFirstTime", false).commit();
	}

	@Test
	public void firstRunSignsInThenLogsInToOptions() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		Host.addGoogleAccount("counter@gmail.com");
		long start = System.currentTimeMillis();
		Activity landing = Host.start(LandingPageActivity.class);
		assertNotNull(landing.findViewById(R.id.relativelayout_landing));
		// The wait is whatever is left of 2500 ms since start. If starting took 400 ms, it waits
		// 2100 ms. Math.max keeps the wait from going below zero when starting took longer.
		assertNull("the splash waits 3 s", Host.nextStartedActivity(Math.max(0, start + 2500 - System.currentTimeMillis())));

		Activity signIn = Host.follow(5000);
		assertTrue(signIn instanceof SignInActivity);
		signIn.findViewById(R.id.button_signin).performClick();
		assertTrue(Host.follow(5000) instanceof LandingPageActivity);
		// The read defaults to true, so the test fails if sign-in never wrote the key.
		assertFalse(app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).getBoolean("IsFirstTime", true));

		// The wait is longer here because login makes a round trip to the server before options
		// opens.
		assertTrue(Host.follow(10000) instanceof OptionsActivity);
		// A version of 1 is what the server reports unless setAppVersion changes it.
		assertEquals("logged in: the server's version is known", 1, ServerConnection.getAppVersion());
	}

	@Test
	public void queuedRequestForMissingTileGoesThroughServicingToOptions() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		Host.addGoogleAccount("counter@gmail.com");
		returningUser();
		// A queued request with coordinates makes the landing page go to ServicingRequestActivity
		// and not straight to options.
		app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).edit().putBoolean("QueuedRequest", true)
				.putFloat("QueuedRequestLatitude", 41.5f).putFloat("QueuedRequestLongitude", -87.5f).commit();
		Host.start(LandingPageActivity.class);

		Activity servicing = Host.follow(10000);
		assertTrue(servicing instanceof ServicingRequestActivity);
		servicing.findViewById(R.id.button_servicing_continue).performClick();
		// The screen after continue is only read, not followed, so only its class is checked.
		assertEquals(OptionsActivity.class.getName(), Host.nextStartedActivity(1000).getComponent().getClassName());
	}

	@Test
	public void noGoogleAccountShowsToastAndNeverConnects() throws Exception {
		returningUser();
		// Listens on the loopback port the app connects to. Any attempt to connect waits in this
		// socket's backlog of 5.
		try (ServerSocket listener = new ServerSocket(7895, 5, InetAddress.getByName("127.0.0.1"))) {
			Host.start(LandingPageActivity.class);
			// 4000 ms is longer than the 3 s splash, so a null here means the app stayed on the
			// landing page.
			assertNull(Host.nextStartedActivity(4000));
			assertTrue(ShadowToast.getTextOfLatestToast().contains("Google account"));
			// If no connection is queued, accept times out after 200 ms and the test passes. If
			// accept returns a connection, the AssertionError below is thrown.
			listener.setSoTimeout(200);
			listener.accept();
			throw new AssertionError("the app connected to the server");
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void failedTokenRequestShowsToastAndStaysOnSplash() {
		returningUser();
		// an account without a token, whose type has no authenticator: the token request fails
		shadowOf(AccountManager.get(app)).addAccount(new Account("counter@gmail.com", "com.google"));
		Host.start(LandingPageActivity.class);
		assertNull(Host.nextStartedActivity(4000));
		// The toast text includes the name of the exception from the failed token request.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("AuthenticatorException"));
	}

	@Test
	public void newerServerVersionShowsUpdateDialog() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		// Version 2 is newer than the 1 the server reports by default, so login should find an
		// update.
		server.setAppVersion(2);
		Host.addGoogleAccount("counter@gmail.com");
		returningUser();
		Host.start(LandingPageActivity.class);

		AlertDialog dialog = null;
		// Polls every 100 ms for up to 10 s, because the dialog only appears after the login round
		// trip.
		for (long end = System.currentTimeMillis() + 10000; dialog == null && System.currentTimeMillis() < end;) {
			Host.runFor(100);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("Update - New Version Available", shadowOf(dialog).getTitle().toString());
		// 3500 ms is longer than the splash, so this checks that the dialog stops the move to the
		// next screen.
		assertNull("no screen after the dialog, even past the splash", Host.nextStartedActivity(3500));
	}

	@Test
	public void optionsOpensListAndMap() {
		// No server is needed here: each click's intent is read from the shadow and the activity
		// is never started.
		Activity options = Host.start(OptionsActivity.class);
		options.findViewById(R.id.button_options_intersections).performClick();
		assertEquals(IntersectionsListActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
		options.findViewById(R.id.button_options_map).performClick();
		assertEquals(MyMapV2Activity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersion() {
		Activity about = Host.start(AboutActivity.class);
		ArrayList<View> found = new ArrayList<View>();
		// Searches the whole window for any view whose text includes the version string resource.
		about.getWindow().getDecorView().findViewsWithText(found, about.getString(R.string.textview_version), View.FIND_VIEWS_WITH_TEXT);
		assertFalse(found.isEmpty());
	}

	@Test
	public void intelligentSwipeSettingOffCountsWithGrid() throws Exception {
		SettingsActivity settings = (SettingsActivity) Host.start(SettingsActivity.class);
		ListView list = settings.getListView();
		int position = 0;
		// Finds the preference's row by comparing adapter items by identity with the preference
		// object.
		while (list.getAdapter().getItem(position) != settings.findPreference("pref_intelligent_swipe_recognition")) {
			position++;
		}
		// Clicking the row toggles the preference, so its default of true becomes false. The read
		// below defaults to true, so the test fails if the value was never written.
		list.performItemClick(null, position, 0);
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_intelligent_swipe_recognition", true));

		// An intersection from the server's tile, as OrientationActivity hands it on.
		server = TestSupport.startServer(folder.getRoot());
		Host.addGoogleAccount("counter@gmail.com");
		// TILE_CACHED means the tile near these coordinates was stored in the local database that
		// is read next.
		assertEquals(ServerConnection.TILE_CACHED, ((TrafficTurkApplication) app).getMainConnection().fetchRegionNearPosition(40.114, -88.236));
		MyDataBase db = new MyDataBase(app);
		db.open();
		ArrayList<Intersection> found = new ArrayList<Intersection>();
		db.loadIntersectionsWithinBoundingBox(0, 0, 0, 0, null, found);
		Intersection firstAndGreen = null;
		// Keeps the intersection with ID 12. If none matches, the intent below carries null.
		for (Intersection i : found) {
			if (i.getID() == 12) {
				firstAndGreen = i;
			}
		}
		// Cleared so the counting screen opens as it does after its first use.
		app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).edit().putBoolean("ManeuverCountActivityFirstTime", false).commit();
		// A sticky broadcast is delivered at once to any receiver registered later, so the
		// activity sees a battery level of 80 when it starts.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		Intent intent = new Intent(app, ManeuverCountActivity.class).putExtra("CurrentIntersection", firstAndGreen)
				.putExtra("IntersectionImageResourceID", R.drawable.fourway).putExtra("IntersectionImage", 1)
				.putExtra("Direction", 0).putExtra("TopStreetText", "First St").putExtra("LeftStreetText", "Green St")
				.putExtra("BottomStreetText", "First St").putExtra("RightStreetText", "Green St");
		ManeuverCountActivity count = (ManeuverCountActivity) Host.start(intent);
		// With the setting off, the activity must have chosen NormalSwipeRecorder.
		assertTrue(count.swipeRecorder instanceof NormalSwipeRecorder);

		// A straight swipe from top to bottom is counted as a maneuver of the intersection.
		android.view.Display display = count.getWindowManager().getDefaultDisplay();
		// The swipe runs down the screen's horizontal centre at 10%, 50% and 90% of its height. On
		// a screen 800 px tall that is 80, 400 and 720, spread over 200 ms.
		float x = display.getWidth() / 2f, h = display.getHeight();
		long t = SystemClock.uptimeMillis();
		count.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * 0.1f, 0));
		count.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, h * 0.5f, 0));
		count.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, h * 0.9f, 0));
		// The swipe recorder turned the gesture into exactly one swipe, which was given a positive
		// id.
		assertEquals(1, count.swipes.size());
		assertTrue(count.swipes.get(0).getId() > 0);
		// Stops the activity's timers so they don't keep running after the test ends.
		count.cancelAllTimers();
	}
}
