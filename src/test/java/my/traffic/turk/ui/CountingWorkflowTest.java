/*
 * Drives the counting screens end to end under Robolectric. setUp resets the app, starts a local
 * traffic server, adds an account, stores a position and a battery level, then fetches the map
 * region around that position into the local database. Each test then looks up intersections in
 * that database by name and opens the screens through Host with intents built from them. Swipes
 * are sent as touch events at fractions of the window size. Background work is waited for with
 * await, which advances the host in 50 ms steps. Results are read from views, dialogs, started
 * intents, the session's files and the count table.
 */
package my.traffic.turk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import launcher.Host;
import my.traffic.turk.MyDataBase;
import my.traffic.turk.R;
import my.traffic.turk.TestSupport;
import my.traffic.turk.TrafficTurkApplication;
import my.traffic.turk.client.ServerConnection;
import my.traffic.turk.shared.Intersection;
import server.TrafficServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 5, 7, 8, 9 and 10: the intersections list, orientation, counting, the records list and the
 * count summary, on intersections fetched from the server stand-in's map into the local store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land") // the app's screens are landscape
public class CountingWorkflowTest {
	/**
	 * Node 12, used by the orientation, counting and summary tests.
	 */
	private static final String FOUR_WAY = "First Street and Green Street";
	/** Side points of a swipe, as fractions of the screen: north, east, south, west. */
	private static final float[][] SIDE = {{.5f, .1f}, {.9f, .5f}, {.5f, .9f}, {.1f, .5f}};

	/**
	 * Fresh root for the server's files in each test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private TrafficServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		// Started first because the region fetch at the end of setUp reads from it.
		server = TestSupport.startServer(folder.getRoot());
		Host.addGoogleAccount("counter@example.com");
		app = RuntimeEnvironment.getApplication();
		// The same preference keys LocationService writes. The stored point places the device
		// inside the test map without running location updates.
		app.getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).edit()
				.putFloat("Latitude", 40.114f).putFloat("Longitude", -88.233f).commit();
		// A sticky broadcast stays available to receivers registered later, so the screens find an
		// 80% battery level when they start.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		ServerConnection main = ((TrafficTurkApplication) app).getMainConnection();
		// Every test depends on this fetch having put the nearby intersections into the local
		// store.
		assertEquals(ServerConnection.TILE_CACHED, main.fetchRegionNearPosition(40.114, -88.233));
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void listShowsNearbyIntersectionsQueryResortsAndContinueOpensOrientation() {
		IntersectionsListActivity list = (IntersectionsListActivity) Host.start(IntersectionsListActivity.class);
		ListView listView = (ListView) list.findViewById(R.id.listview_intersections);
		List<String> near = rows(list, listView);
		// Without a query, this intersection is the first row for the stored position.
		assertEquals("Second Street and Green Street", near.get(0));
		assertTrue(near.containsAll(Arrays.asList(FOUR_WAY, "Third Avenue and John Street", "Library Drive at the Library")));

		EditText search = (EditText) list.findViewById(R.id.edittext_searchbar);
		search.setText("john");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		List<String> sorted = rows(list, listView);
		// The search reorders the rows but keeps all of them.
		assertEquals(near.size(), sorted.size());
		assertEquals(Arrays.asList("Third Avenue and John Street", "Second Street and John Street", "First Street and John Street"), sorted.subList(0, 3));

		// Tapping row 0 opens a confirmation dialog whose message is the row's name followed by a
		// newline.
		listView.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sorted.get(0) + "\n", shadowOf(dialog).getMessage().toString());
		// The positive button starts OrientationActivity. The chosen intersection travels as the
		// serializable extra "Intersection".
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = Host.nextStartedActivity(2000);
		assertEquals(OrientationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(sorted.get(0), ((Intersection) next.getSerializableExtra("Intersection")).getName());

		// Back closes the list and marks the app closed.
		list.onBackPressed();
		// Back on the list finishes it and sets the ApplicationClosed flag that other screens
		// read.
		assertTrue(list.isFinishing());
		assertTrue(app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).getBoolean("ApplicationClosed", false));
	}

	@Test
	public void pickersOnSidesAndContinueOpenCounting() {
		Activity orientation = Host.start(new Intent(app, OrientationActivity.class).putExtra("Intersection", intersection(FOUR_WAY)));
		// No compass on this device: the user says they face north.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The picker drags below are in pixels, computed from the window size.
		int w = orientation.getWindowManager().getDefaultDisplay().getWidth();
		int h = orientation.getWindowManager().getDefaultDisplay().getHeight();
		View continueButton = orientation.findViewById(R.id.button_continue);
		// Drags the first street picker from about 30% across and 33% down to the top edge. With
		// one side picked, Continue stays hidden.
		drag(orientation.findViewById(R.id.streetName_layout_street_pick_1), .3f * w + 5, .33f * h + 5, .3f * w + 5, .05f * h);
		assertEquals(View.INVISIBLE, continueButton.getVisibility());
		// The second picker is dragged to the right. Once both sides are set, Continue becomes
		// visible.
		drag(orientation.findViewById(R.id.streetName_layout_street_pick_2), .3f * w + 5, .53f * h + 5, .75f * w, .53f * h + 5);
		assertEquals(View.VISIBLE, continueButton.getVisibility());
		continueButton.performClick();

		Intent counting = Host.nextStartedActivity(2000);
		assertEquals(ManeuverCountActivity.class.getName(), counting.getComponent().getClassName());
		// Continue passes node 12, direction 0 (north), and the short street names for each side
		// of the screen.
		assertEquals(12, ((Intersection) counting.getSerializableExtra("CurrentIntersection")).getID());
		assertEquals(0, counting.getIntExtra("Direction", -1));
		assertEquals("First St", counting.getCharSequenceExtra("TopStreetText").toString());
		assertEquals("First St", counting.getCharSequenceExtra("BottomStreetText").toString());
		assertEquals("Green St", counting.getCharSequenceExtra("LeftStreetText").toString());
		assertEquals("Green St", counting.getCharSequenceExtra("RightStreetText").toString());
	}

	@Test
	public void countingStopsItsTimersWhenDestroyed() {
		// Clearing the first-time flag skips the tutorial dialog.
		app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).edit().putBoolean("ManeuverCountActivityFirstTime", false).commit();
		// Counts timer threads left over from other tests, so only this activity's thread is
		// measured.
		long before = threads("DisplayUpdatedTimeTimer");
		ActivityController<ManeuverCountActivity> counting = Robolectric.buildActivity(ManeuverCountActivity.class, countingIntent()).setup();
		// Setting up the activity starts exactly one timer thread.
		assertEquals(before + 1, threads("DisplayUpdatedTimeTimer"));
		counting.pause().stop().destroy();
		// The thread must end after destroy; await gives it up to 5 s.
		await(() -> threads("DisplayUpdatedTimeTimer") == before);
		assertEquals(before, threads("DisplayUpdatedTimeTimer"));
	}

	@Test
	public void oldCountingStartsAndStoresThinnedSwipes() {
		// The older counting screen, started with the same extras.
		Activity counting = Host.start(countingIntent().setClass(app, OldManeuverCountActivity.class));
		// The tenth swipe stores the batch; each swipe keeps its first, middle and last point.
		for (int i = 0; i < 10; i++) swipe(counting, 2, 2, 200);
		// After the tenth swipe the batch is in the table.
		MyDataBase db = new MyDataBase(app);
		db.open();
		Cursor c = db.fetchAllManeuverCounts();
		assertEquals(10, c.getCount());
		while (c.moveToNext()) {
			// Each stored swipe keeps three of its five points.
			assertEquals(3, c.getString(c.getColumnIndex("xcoords")).split(",").length);
			// A north-to-south swipe has y values 0.1, 0.3, 0.5, 0.7 and 0.9. The middle stored
			// value is 0.7, the fourth point.
			assertEquals(.7, Double.parseDouble(c.getString(c.getColumnIndex("ycoords")).split(",")[1]), 1e-3);
		}
	}

	@Test
	public void firstSessionTeachesThenCountsSwipesIntoCsvAndTable() throws Exception {
		// The first-time flag is unset here, so the tutorial dialog opens over the counting
		// screen.
		Activity counting = Host.start(countingIntent());
		// The tutorial: a left swipe, then up and left, each confirmed by the tip button.
		TextView hint = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_maneuvercount_hint);
		tip();
		// Heading 3 enters at the east side and leaves west, a straight right-to-left swipe.
		swipe(counting, 3, 3, 200);
		assertTrue(hint.getText().toString().startsWith("Great!"));
		tip();
		// Enters at the south side, moves up, then leaves west.
		swipe(counting, 0, 3, 200);
		assertTrue(hint.getText().toString().startsWith("Well Done!"));
		tip();
		// The last tip closes the tutorial and clears the first-time flag, so later sessions skip
		// it.
		assertFalse(app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).getBoolean("ManeuverCountActivityFirstTime", true));

		// Counting: south, east then north, west then south; a too-short and a too-long swipe.
		swipe(counting, 2, 2, 200);
		// Heading east and exiting north gives code 10; the next swipe, from the east to the
		// south, gives code 5.
		swipe(counting, 1, 0, 200);
		swipe(counting, 3, 2, 200);
		TextView error = (TextView) counting.findViewById(R.id.textview_swipeerror);
		assertEquals(View.INVISIBLE, error.getVisibility());
		// A swipe only 5% of the width long, over 200 ms, shows the too-short error.
		touch(counting, 200, new float[][] {{.5f, .5f}, {.52f, .5f}, {.55f, .5f}});
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Swipe Too Short. Could not recognize. Try swiping longer.", error.getText().toString());
		// The same north-to-south path as before, but over 2000 ms instead of 200, is rejected as
		// too long.
		swipe(counting, 2, 2, 2000);
		assertEquals("Swipe Too Long. Could not recognize.", error.getText().toString());
		quit(counting);
		// The two rejected swipes are not counted as vehicles.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("a total of 3 vehicles"));

		// The three recognised codes in order, then -1 for each rejected swipe; errors are stored
		// too.
		List<Long> ids = Arrays.asList(2L, 10L, 5L, -1L, -1L);
		List<Long> csv = new ArrayList<Long>();
		List<String> lines = Files.readAllLines(sessionCsv().toPath());
		// CSV header; each later line starts with the maneuver ID.
		assertEquals("Maneuver_ID,Timestamp", lines.get(0));
		for (String line : lines.subList(1, lines.size())) csv.add(Long.parseLong(line.split(",")[0]));
		assertEquals(ids, csv);

		MyDataBase db = new MyDataBase(app);
		db.open();
		Cursor c = db.fetchAllManeuverCounts();
		List<Long> table = new ArrayList<Long>();
		List<String> ys = new ArrayList<String>();
		while (c.moveToNext()) {
			ys.add(c.getString(c.getColumnIndex("ycoords")));
			table.add(c.getLong(c.getColumnIndex("maneuverID")));
			// Every row belongs to the four-way node 12.
			assertEquals(12, c.getLong(c.getColumnIndex("nodeID")));
			// The thinned x and y points of a swipe stay pairs.
			assertEquals(c.getString(c.getColumnIndex("xcoords")).split(",").length, c.getString(c.getColumnIndex("ycoords")).split(",").length);
		}
		// The table keeps the same order as the CSV.
		assertEquals(ids, table);
		// Of the five points of the first swipe (north to south), the first, the fourth and the last are kept.
		assertEquals(.7, Double.parseDouble(ys.get(0).split(",")[1]), 1e-3);
	}

	@Test
	public void recordsListOpensSummaryWithCountsAndDownload() throws Exception {
		// Skips the tutorial so the swipes below are counted directly.
		app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).edit().putBoolean("ManeuverCountActivityFirstTime", false).commit();
		Activity counting = Host.start(countingIntent());
		swipe(counting, 2, 2, 200);
		swipe(counting, 2, 2, 200);
		swipe(counting, 1, 0, 200);
		quit(counting);

		// Back on the list, its menu's Records.
		assertTrue(shadowOf(Host.start(IntersectionsListActivity.class)).clickMenuItem(R.id.menu_records));
		// The records screen opened from the menu item.
		Activity records = Host.follow(2000);
		((ListView) records.findViewById(R.id.listview_files)).performItemClick(null, 0, 0);
		// Tapping the first file opens its summary.
		Activity summary = Host.follow(2000);
		View download = summary.findViewById(R.id.button_visualizer_download);
		// The download button only appears once the summary has loaded its counts.
		await(() -> download.getVisibility() == View.VISIBLE);
		// Facing north, code 2 (north to south) is the second cell and code 10 (west to north) the twelfth.
		int[] cells = {R.id.textview_visualizer_m1, R.id.textview_visualizer_m2, R.id.textview_visualizer_m3, R.id.textview_visualizer_m4,
				R.id.textview_visualizer_m5, R.id.textview_visualizer_m6, R.id.textview_visualizer_m7, R.id.textview_visualizer_m8,
				R.id.textview_visualizer_m9, R.id.textview_visualizer_m10, R.id.textview_visualizer_m11, R.id.textview_visualizer_m12};
		// Two swipes of code 2 and one of code 10, shown zero-padded to four digits; every other
		// cell reads 0000.
		for (int i = 0; i < cells.length; i++) {
			assertEquals(i == 1 ? "0002" : i == 11 ? "0001" : "0000", ((TextView) summary.findViewById(cells[i])).getText().toString());
		}
		assertTrue(((TextView) summary.findViewById(R.id.textview_visualizer_title)).getText().toString().startsWith("First St and Green St on "));

		// Download starts an ACTION_SEND_MULTIPLE intent addressed to the account. It attaches the
		// session CSV, a readme naming the streets, and a third non-empty file.
		download.performClick();
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("counter@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(sessionCsv()), files.get(0));
		String readme = new String(Files.readAllBytes(new File(files.get(1).getPath()).toPath()));
		assertTrue(readme.contains("from First St;") && readme.contains("from Green St;"));
		assertTrue(new File(files.get(2).getPath()).length() > 0);
	}

	/**
	 * The extras the counting screens read: the four-way node facing north (Direction 0), its
	 * image, and the short street name for each side.
	 */
	private Intent countingIntent() {
		return new Intent(app, ManeuverCountActivity.class).putExtra("CurrentIntersection", intersection(FOUR_WAY))
				.putExtra("Direction", 0).putExtra("IntersectionImage", 1).putExtra("IntersectionImageResourceID", R.drawable.fourway)
				.putExtra("TopStreetText", "First St").putExtra("BottomStreetText", "First St")
				.putExtra("LeftStreetText", "Green St").putExtra("RightStreetText", "Green St");
	}

	/** Back, Yes, and waits for the session's files to be written. */
	private void quit(Activity counting) {
		// Back asks for confirmation and Yes ends the session. The files are written in the
		// background, so this waits for the _meta.txt file to appear.
		counting.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> app.getExternalFilesDir(null).list((dir, name) -> name.endsWith("_meta.txt")).length > 0);
	}

	private File sessionCsv() {
		// The file name is the intersection name with hyphens for spaces. Exactly one match is
		// required, so a test must record only one session.
		File[] files = app.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("First-Street-and-Green-Street_") && name.endsWith(".csv"));
		assertEquals(1, files.length);
		return files[0];
	}

	private static void tip() {
		// The tip button of the tutorial dialog that is open at the moment.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_maneuvercount_tip).performClick();
	}

	/**
	 * A swipe of a vehicle that comes in heading {@code from} and leaves heading {@code to} (0 north,
	 * 1 east, 2 south, 3 west, on the screen): five points from the side it comes from, through the
	 * centre, to the side it leaves by.
	 */
	private static void swipe(Activity activity, int from, int to, long duration) {
		// (from + 2) % 4 is the side the vehicle enters from. For example, from = 0 (heading
		// north) starts at SIDE[2], the south point (.5, .9).
		float[] a = SIDE[(from + 2) % 4], b = SIDE[to], c = {.5f, .5f};
		touch(activity, duration, new float[][] {a, mid(a, c), c, mid(c, b), b});
	}

	/** DOWN, MOVEs and UP at the given points (fractions of the screen), spread over duration ms. */
	private static void touch(Activity activity, long duration, float[][] points) {
		int w = activity.getWindowManager().getDefaultDisplay().getWidth();
		int h = activity.getWindowManager().getDefaultDisplay().getHeight();
		for (int i = 0; i < points.length; i++) {
			// The first point is DOWN, the last is UP, and the rest are MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Event times are spread evenly: five points over 200 ms land at 0, 50, 100, 150 and
			// 200 ms. Coordinates are converted to pixels.
			activity.dispatchTouchEvent(MotionEvent.obtain(0, duration * i / (points.length - 1), action, points[i][0] * w, points[i][1] * h, 0));
		}
		// Lets the activity finish handling the gesture before the caller checks the results.
		Host.runFor(20);
	}

	private static float[] mid(float[] a, float[] b) {
		return new float[] {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
	}

	private Intersection intersection(String name) {
		MyDataBase db = new MyDataBase(app);
		db.open();
		ArrayList<Intersection> found = new ArrayList<Intersection>();
		// The box covers the test map. The search fails with the list of found names if the given
		// name is absent.
		db.loadIntersectionsWithinBoundingBox(40.0, -88.4, 40.2, -88.1, null, found);
		for (Intersection i : found) {
			if (i.getName().equals(name)) return i;
		}
		throw new AssertionError(name + " not in " + found);
	}

	/** Waits for the list's background load and returns its rows. */
	private static List<String> rows(IntersectionsListActivity list, ListView listView) {
		// bgProcess is the list's AsyncTask; its rows are read only after it has finished.
		await(() -> list.bgProcess.getStatus() == AsyncTask.Status.FINISHED);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) rows.add((String) listView.getAdapter().getItem(i));
		return rows;
	}

	/** Lets the app's background tasks and main thread run until done, for up to 5 s. */
	private static void await(BooleanSupplier done) {
		// On timeout this returns without failing, so callers assert afterwards. The last runFor
		// lets work triggered by the final step finish.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Host.runFor(50);
		Host.runFor(20);
	}

	private static long threads(String name) {
		// Counts live threads with that name in the whole JVM, not just this app's.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
	}

	private static void drag(View view, float x0, float y0, float x1, float y1) {
		// Down at 0 ms, then one move straight to the end point at 50 ms, then up at 100 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void listIgnoresTapsAndScrollsWhileItLoads() throws Exception {
		// A transaction of the test's holds the database, so each load of the list waits in its query.
		MyDataBase db = new MyDataBase(app);
		db.open();
		db.getDb().beginTransaction();
		IntersectionsListActivity list = (IntersectionsListActivity) Host.start(IntersectionsListActivity.class);
		ListView listView = (ListView) list.findViewById(R.id.listview_intersections);
		// While the query waits, the adapter holds the single loading row.
		await(() -> listView.getAdapter().getCount() == 1);
		listView.performItemClick(null, 0, 0); // the "Loading..." row
		// No dialog: taps are ignored while the list loads.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
		// Ending the transaction lets the waiting load finish.
		db.getDb().endTransaction();
		int count = rows(list, listView).size();

		// A search's load while the user scrolls the list.
		db.getDb().beginTransaction();
		((EditText) list.findViewById(R.id.edittext_searchbar)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Polls with Thread.sleep for up to 1 s, without running the host, until only the loading
		// row is shown.
		for (int i = 0; i < 50 && listView.getAdapter().getCount() != 1; i++) Thread.sleep(20);
		// Scrolls a full list height while the load is blocked.
		listView.scrollListBy(listView.getHeight());
		db.getDb().endTransaction();
		// The search bar is empty, so the finished load shows as many rows as the first one.
		assertEquals(count, rows(list, listView).size());
	}
}
