package my.traffic.turk.shared;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The maneuver codes that the count summary (DataVisualizerV1Activity) reads, and the maneuvers
 * SwipeMapper gives the swipe recorders for intersections built from the server's links.
 */
public class ManeuverRulesTest {

	/**
	 * CODES[heading][exit], directions 0 N, 1 E, 2 S, 3 W: from the north 1-3, east 4-6, south
	 * 7-9, west 10-12, each by exit in the order N, E, S, W; -1 for a U-turn.
	 */
	private static final int[][] CODES = {
		{7, 8, -1, 9},    // heading north, from the south
		{10, 11, 12, -1}, // heading east, from the west
		{-1, 1, 2, 3},    // heading south, from the north
		{4, -1, 5, 6},    // heading west, from the east
	};

	@Test
	public void maneuverTypeIsTheSummarysCode() {
		for (int heading = 0; heading < 4; heading++) {
			for (int exit = 0; exit < 4; exit++) {
				// getManeuverType must match, code by code, what the summary reads.
				assertEquals("heading " + heading + ", exit " + exit, CODES[heading][exit], Direction.getManeuverType(heading, exit));
			}
		}
	}

	@Test
	public void fourWayIntersectionHasEveryCodeButTheUTurns() {
		// First Street (north-south) crosses Green Street at node 12, its streets a little askew.
		Intersection i = intersection(12, street(31, 12, 121, 122, 184, "First Street"),
				street(12, 22, 123, 124, 184, "First Street"), street(11, 12, 101, 102, 93, "Green Street"),
				street(12, 13, 103, 104, 93, "Green Street"));
		// Bearings of 184 and 93 are taken as south and east. Node 31 lies north, 22 south, 11
		// west and 13 east.
		SwipeMapper mapper = new SwipeMapper(i);
		// Four ways in, three exits each, no U-turns: 12.
		assertEquals(12, mapper.getManeuvers().size());
		for (int heading = 0; heading < 4; heading++) {
			for (int exit = 0; exit < 4; exit++) {
				// Faced north (0), screen headings and compass headings are the same.
				assertEquals("heading " + heading + ", exit " + exit, CODES[heading][exit], mapper.getManeuverId(0, heading, exit));
			}
		}
		// Facing east, a swipe straight up the screen is a vehicle heading east.
		assertEquals(11, mapper.getManeuverId(1, 0, 0));
	}

	@Test
	public void missingStreetAndCountingNodeGiveOnlyTheirOwnCodes() {
		// Node 13: Green Street east-west, Second Street only to the south.
		Intersection i = intersection(13, street(12, 13, 103, 104, 90, "Green Street"),
				street(13, 14, 105, 106, 90, "Green Street"), street(13, 23, 131, 132, 180, "Second Street"));
		SwipeMapper mapper = new SwipeMapper(i);
		// Three ways in, two exits each: 6.
		assertEquals(6, mapper.getManeuvers().size());
		for (int heading = 0; heading < 4; heading++) {
			for (int exit = 0; exit < 4; exit++) {
				int expected = heading == 2 || exit == 0 ? -1 : CODES[heading][exit]; // nothing from or to the north
				assertEquals("heading " + heading + ", exit " + exit, expected, mapper.getManeuverId(0, heading, exit));
			}
		}

		// Counting node 51 on Library Drive: its two links, counted through both ways.
		Intersection cn = intersection(51, street(16, 51, 151, 152, 0, "Library Drive"));
		cn.setCountingNode(true);
		mapper = new SwipeMapper(cn);
		// One street through gives heading north straight on (7) and heading south straight on
		// (2); nothing else.
		assertEquals(2, mapper.getManeuvers().size());
		assertEquals(7, mapper.getManeuverId(0, 0, 0));
		assertEquals(2, mapper.getManeuverId(0, 2, 2));
		assertEquals(-1, mapper.getManeuverId(0, 1, 1));
	}

	/** Both links of a two-way street from a to b, a's bearing to b given; angles as the server sends them. */
	private static List<Link> street(long a, long b, long abId, long baId, float bearing, String name) {
		// The back bearing wraps at 360: 184 gives 4 and 0 gives 180.
		float back = (bearing + 180) % 360;
		return Arrays.asList(new Link(abId, a, b, bearing, back, name), new Link(baId, b, a, back, bearing, name));
	}

	@SafeVarargs
	private static Intersection intersection(long id, List<Link>... streets) {
		Intersection i = new Intersection(id, 40.114, -88.236, null);
		ArrayList<Link> links = new ArrayList<Link>();
		for (List<Link> s : streets) {
			links.addAll(s);
		}
		i.setLinks(links);
		return i;
	}
}
