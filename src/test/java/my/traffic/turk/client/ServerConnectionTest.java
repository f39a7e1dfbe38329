package my.traffic.turk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import launcher.Host;
import my.traffic.turk.MyDataBase;
import my.traffic.turk.TestSupport;
import my.traffic.turk.TrafficTurkApplication;
import my.traffic.turk.core.classes.AppTile;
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

/**
 * The app's exchanges with its server (the stand-in, over a copy of its map), as
 * TrafficTurkApplication's connections make them. Everything on the map is in app tile
 * -4412#2005, around 40.11,-88.23.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private TrafficServer server;
	private TrafficTurkApplication app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		app = (TrafficTurkApplication) RuntimeEnvironment.getApplication();
		Host.addGoogleAccount("counter@example.com");
	}

	@After
	public void tearDown() throws Exception {
		// Null when the test never reached a server start.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void logsInOnlyWhenTheServerAnswers() throws Exception {
		// No server is running, so creating the connections fails and a fetch through the main
		// connection reports CONNECTION_ERROR.
		assertFalse(app.createConnectionsIfNecessary());
		assertEquals(ServerConnection.CONNECTION_ERROR, app.getMainConnection().fetchRegionNearPosition(40.114, -88.236));

		// The failed connections are cleared so the next attempt makes new ones.
		TestSupport.resetApp();
		server = TestSupport.startServer(folder.getRoot());
		// Set before login. The version then appears through ServerConnection.getAppVersion.
		server.setAppVersion(9);
		assertTrue(app.createConnectionsIfNecessary());
		assertTrue(app.getMainConnection().isLoggedIn);
		assertEquals(9, ServerConnection.getAppVersion());
	}

	@Test
	public void fetchedTileGivesItsCountableIntersections() throws Exception {
		ServerConnection main = login();
		assertEquals(ServerConnection.TILE_CACHED, main.fetchRegionNearPosition(40.114, -88.236));
		// A point outside the map's area is not held by the server.
		assertEquals(ServerConnection.TILE_NOT_ON_SERVER, main.fetchRegionNearPosition(41.5, -87.5));
		// Nearest the tile's centre first; dead ends are left out.
		assertEquals(Arrays.asList("Third Avenue and John Street", "Second Street and John Street",
				"Third Avenue and Green Street", "Library Drive and Green Street", "Second Street and Green Street",
				"First Street and John Street", "Library Drive at the Library", "First Street and Green Street"),
				countable());
	}

	@Test
	public void storedCountsGoToTheServerAndLeaveTheTable() throws Exception {
		ServerConnection main = login();
		MyDataBase db = database();
		for (int maneuver : new int[] {2, 11, 5}) {
			db.insertManeuverSwipe(3, 12, maneuver, "[10.0, 20.0]", "[30.0, 40.0]", 1000 + maneuver);
		}
		// With three rows and chunks of two, the first call returns 1 and the second 0, after
		// which the table is empty.
		assertEquals(1, main.sendChunk(2));
		assertEquals(0, main.sendChunk(2));
		assertEquals(0, db.numManeuverCounts());
		List<String> maneuvers = new ArrayList<String>();
		// Each stored line is split on '|': field 3 is the node, field 4 the maneuver and field 7
		// the points. The maneuvers appear in insertion order (2, 11, 5), not sorted.
		for (String line : Files.readAllLines(server.file(TrafficServer.MANEUVER_COUNTS).toPath())) {
			String[] f = line.split("\\|");
			assertEquals("12", f[3]);
			assertEquals("[10.0, 20.0] [30.0, 40.0]", f[7]);
			maneuvers.add(f[4]);
		}
		assertEquals(Arrays.asList("2", "11", "5"), maneuvers);

		db.insertManeuverSwipe(3, 12, 7, "[10.0, 20.0]", "[30.0, 40.0]", 2000);
		server.stop();
		// With the server stopped, the send returns -1 and the new row stays in the table.
		assertEquals(-1, main.sendChunk(2));
		assertEquals(1, db.numManeuverCounts());
	}

	@Test
	public void tileWhoseMapChangedIsDroppedAtTheNextLoginAndFetchedAnew() throws Exception {
		ServerConnection main = login();
		assertEquals(ServerConnection.TILE_CACHED, main.fetchRegionNearPosition(40.114, -88.236));
		File map = new File(folder.getRoot(), "map.txt");
		String text = new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8);
		// The copy the server serves is edited, so the tile no longer matches what the app cached.
		Files.write(map.toPath(), text.replace("Second Street", "Chalmers Street").getBytes(StandardCharsets.UTF_8));

		TestSupport.resetApp();
		assertTrue(app.createConnectionsIfNecessary());
		// After this login the changed tile is gone from the local store and yields no
		// intersections until it is fetched again.
		assertFalse(database().isTileLoaded(40.114, -88.236));
		assertEquals(Collections.emptyList(), countable());

		assertEquals(ServerConnection.TILE_CACHED, app.getMainConnection().fetchRegionNearPosition(40.114, -88.236));
		assertTrue(countable().contains("Chalmers Street and Green Street"));
	}

	@Test
	public void requestedTilesReachTheServersQueue() throws Exception {
		ServerConnection main = login();
		assertTrue(main.queueRequest(41.5, -87.5));
		Socket loggedIn = main.sock;
		// Goes over a separate connection, so the logged-in socket is left as it was.
		main.sendRequestedLocation(42.5, -86.5); // a line of its own on a new connection
		assertSame(loggedIn, main.sock);
		List<String> expected = Arrays.asList(AppTile.getTile(41.5, -87.5).toString(), AppTile.getTile(42.5, -86.5).toString());
		File queue = server.file(TrafficServer.QUEUE);
		// Polls up to 100 times at 50 ms, about five seconds, for both lines to appear in the
		// queue file.
		for (int i = 0; i < 100 && !Files.readAllLines(queue.toPath()).equals(expected); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, Files.readAllLines(queue.toPath()));
	}

	private ServerConnection login() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		assertTrue(app.createConnectionsIfNecessary());
		return app.getMainConnection();
	}

	/**
	 * Opens a new MyDataBase over the app on each call.
	 */
	private MyDataBase database() {
		MyDataBase db = new MyDataBase(app);
		db.open();
		return db;
	}

	/** The names of the countable intersections stored in app tile -4412#2005. */
	private List<String> countable() {
		ArrayList<Intersection> found = new ArrayList<Intersection>();
		// The box spans app tile -4412#2005, the same box MyDataBaseTest uses.
		database().loadIntersectionsWithinBoundingBox(40.10, -88.24, 40.12, -88.22, null, found);
		List<String> names = new ArrayList<String>();
		for (Intersection i : found) {
			names.add(i.getName());
		}
		return names;
	}
}
