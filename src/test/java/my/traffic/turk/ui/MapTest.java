package my.traffic.turk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import launcher.Host;
import my.traffic.turk.R;
import my.traffic.turk.TestSupport;
import my.traffic.turk.services.LocationService;
import my.traffic.turk.services.SendManeuverSwipeService;
import my.traffic.turk.shared.Intersection;
import server.TrafficServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The map screen (job 6) on the Google Maps stand-in, opened from the home screen as the app opens
 * it, with its tiles from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private TrafficServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		// Every test here opens the map, which needs a running server and an account to log in
		// with.
		server = TestSupport.startServer(folder.getRoot());
		Host.addGoogleAccount("user@example.com");
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** Stores the last location, opens the map from OptionsActivity and lets it load. */
	private MyMapV2Activity openMap(float latitude, float longitude) {
		// The map centres on this stored position.
		app.getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).edit().putFloat("Latitude", latitude)
				.putFloat("Longitude", longitude).commit();
		Host.start(OptionsActivity.class).findViewById(R.id.button_options_map).performClick();
		MyMapV2Activity map = (MyMapV2Activity) Host.follow(2000);
		View progress = map.findViewById(R.id.relativelayout_progressbar_map);
		// Polls for at most 100 × 100 ms = 10 s. If loading is still running after that, it
		// returns anyway and the assertions that follow fail.
		for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
			Host.runFor(100);
		}
		return map;
	}

	private static GoogleMap googleMap(MyMapV2Activity map) {
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapV2)).getMap();
	}

	@SuppressWarnings("unchecked")
	private static List<Marker> markers(MyMapV2Activity map) throws Exception {
		// Reads the map's private "markers" field. Renaming that field breaks every test using
		// this with NoSuchFieldException.
		Field f = GoogleMap.class.getDeclaredField("markers");
		f.setAccessible(true);
		return (List<Marker>) f.get(googleMap(map));
	}

	/** The titles of the map's markers; the user's dot has none. */
	private static List<String> titles(MyMapV2Activity map) throws Exception {
		List<String> titles = new ArrayList<String>();
		for (Marker m : markers(map)) {
			titles.add(m.getTitle());
		}
		return titles;
	}

	/**
	 * DOWN and UP at the same point 50 ms apart, sharing one downTime, form a single tap. The host
	 * then runs what is due, so click handlers finish before this returns.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.runFor(0);
	}

	@Test
	public void markersOfTheNearestIntersectionsFromTheServersMap() throws Exception {
		// A one-way walk just north-east of Second and Green Street, inside the default screen's
		// view at zoom 17, with twelve counting points on it, the farther the higher their number.
		StringBuilder walk = new StringBuilder();
		// 14 nodes, 901 to 914, step north from 40.1141 to 40.1154 at longitude -88.232. Only
		// nodes 1 to 12 get a name, so the two ends are not counting points.
		for (int i = 0; i < 14; i++) {
			walk.append("node ").append(901 + i).append(' ').append(40.1141 + 0.0001 * i).append(" -88.232")
					.append(i > 0 && i < 13 ? " Walk " + i : "").append('\n');
		}
		// 13 links, 951 to 963, each joining two neighbouring nodes.
		for (int i = 0; i < 13; i++) {
			walk.append("link " + (951 + i) + " " + (901 + i) + " " + (902 + i) + " Quad Walk\n");
		}
		// APPEND without CREATE needs map.txt to exist already, or this throws.
		Files.write(new File(folder.getRoot(), "map.txt").toPath(), walk.toString().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);

		MyMapV2Activity map = openMap(40.114f, -88.233f);

		// the hints overlay of the first use; its third tip clears MapFirstTime
		Dialog hints = null;
		// Keeps the last shown dialog that has the first tip button. If there is none, hints stays
		// null and the next loop throws.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			hints = d.findViewById(R.id.button_map_tip1) != null ? d : hints;
		}
		for (int tip : new int[] {R.id.button_map_tip1, R.id.button_map_tip2, R.id.button_map_tip3}) {
			hints.findViewById(tip).performClick();
		}
		assertFalse(hints.isShowing());
		assertFalse(app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).getBoolean("MapFirstTime", true));

		// the tile came into the local store; the user's dot and the ten nearest countable
		// intersections in view
		List<String> page1 = Arrays.asList(null, "Second Street and Green Street", "Walk 1", "Walk 2", "Walk 3",
				"Walk 4", "Walk 5", "Walk 6", "Walk 7", "Walk 8", "Walk 9");
		assertEquals(page1, titles(map));
		assertEquals(View.INVISIBLE, map.findViewById(R.id.textview_error).getVisibility());

		// load more: the next page
		shadowOf(map).clickMenuItem(R.id.menu_loadmore);
		// The second page holds the three left over; the dot stays.
		assertEquals(Arrays.asList(null, "Walk 10", "Walk 11", "Walk 12"), titles(map));

		// panned away, centre-map brings the camera back and the markers reload from the store
		googleMap(map).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.1110, -88.2360)));
		shadowOf(map).clickMenuItem(R.id.menu_center_map);
		Host.runFor(1500);
		LatLngBounds view = googleMap(map).getProjection().getVisibleRegion().latLngBounds;
		assertEquals(40.114, (view.southwest.latitude + view.northeast.latitude) / 2, 0.0001);
		assertEquals(-88.233, (view.southwest.longitude + view.northeast.longitude) / 2, 0.0001);
		assertEquals(page1, titles(map));

		// zoomed out below 14: the zoom hint and no markers
		googleMap(map).moveCamera(CameraUpdateFactory.zoomTo(13));
		assertEquals(View.VISIBLE, map.findViewById(R.id.textview_zoom).getVisibility());
		assertTrue(titles(map).isEmpty());

		// a location broadcast puts the user's dot at the new stored place
		app.getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).edit().putFloat("Latitude", 40.115f).commit();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("locationChanged"));
		Host.runFor(0);
		assertEquals(Arrays.asList((String) null), titles(map));
		assertEquals(40.115, markers(map).get(0).getPosition().latitude, 0.00001);
	}

	@Test
	public void anAreaTheServerLacksIsRequested() throws Exception {
		MyMapV2Activity map = openMap(40.21f, -88.31f);
		View banner = map.findViewById(R.id.linearlayout_map_request_tile);
		assertEquals(View.VISIBLE, banner.getVisibility());

		map.findViewById(R.id.button_map_request_tile_yes).performClick();
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals("-4416#2010", app.getSharedPreferences("TilePreferences", Context.MODE_PRIVATE).getString("TilesRequested", null));
		File queue = server.file(TrafficServer.QUEUE);
		// The server writes its queue on its own thread, so this polls for up to 100 × 50 ms = 5
		// s.
		for (int i = 0; i < 100 && !queue.exists(); i++) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("-4416#2010"), Files.readAllLines(queue.toPath()));

		// coming back: no banner, the toast
		map = openMap(40.21f, -88.31f);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.linearlayout_map_request_tile).getVisibility());
		assertEquals("Your area is being loaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTappedMarkerContinuesToOrientation() throws Exception {
		// the location is Second and Green Street's, so its marker is at the view's centre
		MyMapV2Activity map = openMap(40.114f, -88.233f);
		// panned away and back while the first pan's load has returned but not yet shown its markers
		googleMap(map).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.110, -88.237)));
		// get() blocks until the first pan's background load has finished. Its result is then
		// waiting on the main thread while the camera moves back.
		Field task = MyMapV2Activity.class.getDeclaredField("loadIntersections");
		task.setAccessible(true);
		((AsyncTask<?, ?, ?>) task.get(map)).get();
		googleMap(map).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.114, -88.233)));
		Host.runFor(1500);
		View mapView = map.findViewById(R.id.mapV2);
		// The centre of the map view is where Second and Green Street's marker sits.
		tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Second Street and Green Street\n", shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.runFor(0);
		Intent directions = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertTrue(directions.getDataString().endsWith("&daddr=40.114, -88.233"));

		// Taps again to open the dialog once more, this time to continue.
		tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = Host.nextStartedActivity(0);
		assertEquals(OrientationActivity.class.getName(), next.getComponent().getClassName());
		Intersection intersection = (Intersection) next.getSerializableExtra("Intersection");
		assertEquals(13, intersection.getID());
		assertEquals(6, intersection.getLinks().size());
		// Opening the orientation screen stops LocationService.
		assertNotNull(Host.start(next));
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Back stops the services and marks the app closed
		map.onBackPressed();
		assertTrue(map.isFinishing());
		assertTrue(app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).getBoolean("ApplicationClosed", false));
		// Stopped services come out in order, so Location must come before SendManeuverSwipe.
		for (Class<?> service : new Class<?>[] {LocationService.class, SendManeuverSwipeService.class}) {
			assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		}
	}
}
