/*
 * Robolectric tests of MyDataBase. They cover the insert rule of each table, how countable
 * intersections are built from stored rows, how swipes leave the table once each server in use
 * acknowledges them through LocalDBStorage, and the rollback of a failed maneuver load. Each test
 * clears the app's static state and opens a fresh database. Afterwards the static cloud flag is
 * switched off again.
 */
package my.traffic.turk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.traffic.turk.client.LocalDBStorage;
import my.traffic.turk.client.ServerConnection;
import my.traffic.turk.shared.Intersection;
import my.traffic.turk.shared.Maneuver;
import my.traffic.turk.shared.ManeuverCount;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store over MyDBhelper's schema, as ServerConnection and LocalDBStorage use it. */
@RunWith(RobolectricTestRunner.class)
public class MyDataBaseTest {
	private MyDataBase db;

	@Before
	public void open() throws Exception {
		// Clears the app's static database and connections, so the database opened next is not one
		// left from an earlier test.
		TestSupport.resetApp();
		db = new MyDataBase(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void close() {
		// useCloud is static and one test turns it on, so it would otherwise carry into the next
		// test.
		ServerConnection.useCloud = false;
	}

	@Test
	public void nodesAndManeuversAreKeptWhileLinksCountingNodesAndTilesAreReplaced() {
		// The first insert gives a positive row id. The repeat of node 12 gives -1 and keeps the
		// first name.
		assertTrue(db.insertNode(12, "First Street and Green Street", 40.114, -88.236, 4, 4) > 0);
		assertEquals(-1, db.insertNode(12, "[Unknown]", 40.114, -88.236, 4, 4));
		assertEquals("First Street and Green Street", only(db.fetchAllNodes(), "name"));

		// The second insert repeats maneuver 1 at node 12, so it is ignored and the first row,
		// from link 121, is the one read back.
		db.insertManeuversForNode(1, 121, 12, 103);
		db.insertManeuversForNode(1, 124, 12, 122);
		db.insertManeuversForNode(1, 103, 13, 131); // the same id at another node is another maneuver
		List<Maneuver> maneuvers = db.createManeuverObjectsFromManeuversInLocalDB(new Intersection(12, 0, 0, null));
		assertEquals(1, maneuvers.size());
		assertEquals(121, maneuvers.get(0).getFrom_link_id());

		db.insertLinksForNode(131, 13, 23, 180, 0, "Second Street");
		// Same link id 131, so this row replaces the first and its name is the one read back.
		db.insertLinksForNode(131, 13, 23, 180, 0, "Chalmers Street");
		assertEquals("Chalmers Street", only(db.fetchLinksForNode(13), "linkName"));

		db.insertCountingNode(51, "Library", 151, 152, 40.116, -88.2285);
		// Counting nodes are replaced in the same way, as the single row with the newer name
		// shows.
		db.insertCountingNode(51, "Library Drive at the Library", 151, 152, 40.116, -88.2285);
		assertEquals("Library Drive at the Library", only(db.fetchAllCountingNodes(), "name"));

		db.insertTile(-4412, 2005, "12", "121", "");
		// Same tile coordinates, so this row replaces the first.
		db.insertTile(-4412, 2005, "12,13", "121,131", "51");
		assertEquals("12,13", only(db.fetchTile(-4412, 2005), "nodes"));
	}

	@Test
	public void countableIntersectionsComeFromStoredNodesLinksAndCountingNodes() {
		// Around 40.11,-88.23 as the server stand-in's map has them: 11 a dead end, 12 a four-way,
		// 13 a three-way, 51 a counting node (also sent as a node) on Library Drive.
		db.insertNode(11, "[Unknown]", 40.114, -88.239, 1, 1);
		db.insertNode(12, "[Unknown]", 40.114, -88.236, 4, 4);
		db.insertNode(13, "[Unknown]", 40.114, -88.233, 3, 3);
		db.insertNode(51, "[Unknown]", 40.116, -88.2285, 1, 1);
		// Node 11 has one link in and one out, a dead end, so it is missing from the result. Names
		// come from the links and the counting node, not from the stored "[Unknown]".
		street(11, 12, 101, 102, 90, "Green Street");
		street(12, 13, 103, 104, 90, "Green Street");
		street(13, 14, 105, 106, 90, "Green Street");
		street(31, 12, 121, 122, 180, "First Street");
		street(12, 22, 123, 124, 180, "First Street");
		street(13, 23, 131, 132, 180, "Second Street");
		street(16, 51, 151, 152, 0, "Library Drive");
		db.insertCountingNode(51, "Library Drive at the Library", 151, 152, 40.116, -88.2285);

		ArrayList<Intersection> found = new ArrayList<Intersection>();
		// Offsets from the box centre 40.11,-88.23 (lat, lon): node 13 is 0.004, 0.003; node 51 is
		// 0.006, 0.0015; node 12 is 0.004, 0.006. This matches the expected order.
		db.loadIntersectionsWithinBoundingBox(40.10, -88.24, 40.12, -88.22, null, found);
		List<String> names = new ArrayList<String>();
		for (Intersection i : found) {
			names.add(i.getID() + " " + i.getName());
		}
		// Nearest the box's centre first.
		assertEquals(Arrays.asList("13 Second Street and Green Street", "51 Library Drive at the Library",
				"12 First Street and Green Street"), names);
		// The counting node's two links are 151 into node 51 and 152 out of it.
		assertEquals(2, found.get(1).getLinks().size());
	}

	@Test
	public void countsLeaveTheTableOnceEveryServerInUseAcknowledgedThem() {
		LocalDBStorage storage = new LocalDBStorage(db, null);
		ServerConnection main = new ServerConnection(ServerConnection.MAIN_CONNECTION);
		ServerConnection cloud = new ServerConnection(ServerConnection.CLOUD_CONNECTION);
		for (int maneuver = 1; maneuver <= 3; maneuver++) {
			db.insertManeuverSwipe(7, 12, maneuver, "[1.0, 2.0]", "[3.0, 4.0]", 1000 + maneuver);
		}
		// Turned on after the inserts. From here a row leaves only once both the main server and
		// the cloud have acknowledged it.
		ServerConnection.useCloud = true;

		// A block takes rows in insertion order. Swipe points are the x and y lists joined by a
		// space.
		ManeuverCount[] block = storage.getManeuverBlock(main, 2);
		assertEquals(2, block.length);
		assertEquals(1, block[0].getManeuver_id());
		assertEquals("[1.0, 2.0] [3.0, 4.0]", block[0].getSwipe_points());
		storage.deleteLastManeuversBlock(main);
		assertEquals(1, storage.size(main));
		assertEquals(3, storage.size(cloud));
		assertEquals(3, db.numManeuverCounts()); // kept for the cloud

		assertEquals(3, storage.getManeuverBlock(cloud, 10).length);
		storage.deleteLastManeuversBlock(cloud);
		// The main server fetched no block since its last delete, so this acknowledges nothing
		// more. The two rows both servers acknowledged are deleted, and the third remains.
		storage.deleteLastManeuversBlock(main); // no new block: acknowledges nothing
		assertEquals(0, storage.size(cloud));
		assertEquals(1, storage.size(main));
		assertEquals(1, db.numManeuverCounts()); // the third still waits for the main server
	}

	@Test
	public void maneuversFromTheServerLackingAFieldAreRolledBack() throws Exception {
		// The second maneuver lacks fromLinkID and toLinkID.
		JSONArray maneuvers = new JSONArray("[{\"id\":1,\"fromLinkID\":121,\"nodeID\":12,\"toLinkID\":103},{\"id\":2,\"nodeID\":12}]");
		try {
			db.loadManeuversIntoLocalDB(maneuvers);
			fail();
		} catch (JSONException expected) {
		}
		// The load is rolled back entirely: no transaction is left open, and even the complete
		// first maneuver is missing.
		assertFalse(db.getDb().inTransaction());
		assertEquals(0, db.createManeuverObjectsFromManeuversInLocalDB(new Intersection(12, 0, 0, null)).size());
	}

	/** Both links of a two-way street from a to b, a's bearing to b given. */
	private void street(long a, long b, long abId, long baId, float bearing, String name) {
		// Reverse bearing, e.g. 90 gives 270, 180 gives 0 and 0 gives 180.
		float back = (bearing + 180) % 360;
		db.insertLinksForNode(abId, a, b, bearing, back, name);
		db.insertLinksForNode(baId, b, a, back, bearing, name);
	}

	/** The column of the cursor's one row. */
	private static String only(Cursor c, String column) {
		// Fails unless the cursor has exactly one row. The cursor is closed before returning.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String value = c.getString(c.getColumnIndex(column));
		c.close();
		return value;
	}
}
