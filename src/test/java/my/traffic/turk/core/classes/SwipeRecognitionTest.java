package my.traffic.turk.core.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Rect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import my.traffic.turk.R;
import my.traffic.turk.shared.Intersection;
import my.traffic.turk.shared.Link;
import my.traffic.turk.shared.Session;
import my.traffic.turk.shared.SwipeMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The two swipe recorders ManeuverCountActivity counts with: the SVM one (SupportVectorMachine's
 * twelve classes) and the grid one (NormalSwipeRecorder's tiles and rules).
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeRecognitionTest {
	/** Side points, as fractions of the screen: north, east, south, west. */
	private static final double[][] SIDE = {{.5, .1}, {.9, .5}, {.5, .9}, {.1, .5}};
	/**
	 * The twelve swipes as {heading in, heading out} on the screen (0 up, 1 right, 2 down, 3 left),
	 * the SVM class of each, and its maneuver code at a four-way intersection faced north.
	 */
	private static final int[][] SWIPES = {{2, 2}, {0, 0}, {1, 1}, {3, 3}, {2, 3}, {2, 1}, {0, 3}, {0, 1}, {3, 0}, {1, 0}, {3, 2}, {1, 2}};
	/**
	 * CLASSES[i] and MANEUVERS[i] belong to SWIPES[i], so the three arrays must be reordered
	 * together.
	 */
	private static final int[] CLASSES = {11, 5, 2, 8, 12, 10, 4, 6, 9, 1, 7, 3};
	/**
	 * Codes as in ManeuverRulesTest. Faced north, {2, 2} heads down the screen, comes from the
	 * north and leaves south: code 2. {0, 0} heads north straight on: code 7.
	 */
	private static final long[] MANEUVERS = {2, 7, 11, 6, 3, 1, 9, 8, 4, 10, 5, 12};

	private Activity activity;
	private Session session;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The recorders are built on an activity that shows the counting layout.
		activity.setContentView(R.layout.activity_maneuver_count);
		session = new Session();
	}

	@Test
	public void supportVectorMachineSortsTheTwelveSwipes() {
		for (int i = 0; i < SWIPES.length; i++) {
			ArrayList<Float> x = new ArrayList<Float>(), y = new ArrayList<Float>();
			path(SWIPES[i], x, y);
			double length = 0;
			// Path length in screen fractions. For {2, 2} the five points at y .1, .3, .5, .7, .9
			// give 0.8.
			for (int p = 1; p < x.size(); p++) length += Math.hypot(x.get(p) - x.get(p - 1), y.get(p) - y.get(p - 1));
			int last = x.size() - 1;
			// Screen y grows downward, so {2, 2} gives atan2(.8, 0) = 90 degrees.
			double angle = Math.toDegrees(Math.atan2(y.get(last) - y.get(0), x.get(last) - x.get(0)));
			// The angle is folded into [-90, 90]. {3, 3}, a leftward swipe at 180, becomes 0, the
			// same as a rightward one; only the start and end points tell them apart.
			angle = angle > 90 ? angle - 180 : angle < -90 ? angle + 180 : angle;
			// The six features in the order handed to getManeuver: start x, start y, end x, end y,
			// angle, length.
			double[] features = {x.get(0), y.get(0), x.get(last), y.get(last), angle, length};
			assertEquals(Arrays.toString(SWIPES[i]), CLASSES[i], SupportVectorMachine.getManeuver(features));
		}
	}

	@Test
	public void intelligentRecorderGivesTheIntersectionsManeuvers() {
		IntelligentSwipeRecorder recorder = new IntelligentSwipeRecorder(activity);
		SwipeMapper fourWay = new SwipeMapper(intersection(0, 1, 2, 3));
		for (int i = 0; i < SWIPES.length; i++) {
			assertEquals(Arrays.toString(SWIPES[i]), MANEUVERS[i], record(recorder, SWIPES[i], 0, fourWay));
		}
		// Faced east, a downward swipe comes from the east and leaves west.
		assertEquals(6, record(recorder, SWIPES[0], 1, fourWay));
		// No street to the north: a downward swipe is an error.
		assertEquals(-1, record(recorder, SWIPES[0], 0, new SwipeMapper(intersection(1, 2, 3))));
		// Only the swipe at the three-way intersection failed, and it is counted once in this
		// test's session.
		assertEquals(1, session.getSwipeErrorCount());
	}

	@Test
	public void gridTilesHoldTheirOwnPoints() throws Exception {
		// The instance is dropped; the Grid's static tiles are read only after a recorder has been
		// built.
		new NormalSwipeRecorder(activity);
		Method tileContainingPoint = gridClass().getDeclaredMethod("tileContainingPoint", int.class, int.class);
		tileContainingPoint.setAccessible(true);
		for (String name : new String[] {"topLeft", "topMiddle", "topRight", "middleLeft", "center", "middleRight", "bottomLeft", "bottomMiddle", "bottomRight"}) {
			Rect tile = tile(name);
			// The centre must give back the very Rect held in the field, not an equal one.
			assertSame(name, tile, tileContainingPoint.invoke(null, tile.centerX(), tile.centerY()));
		}
	}

	@Test
	public void gridRecorderRulesGiveTheirManeuvers() throws Exception {
		NormalSwipeRecorder recorder = new NormalSwipeRecorder(activity);
		SwipeMapper fourWay = new SwipeMapper(intersection(0, 1, 2, 3));
		// The rules follow the order of SWIPES, so MANEUVERS[i] applies. Top middle to bottom
		// middle is {2, 2}: code 2.
		String[][] rules = {{"topMiddle", "bottomMiddle"}, {"bottomMiddle", "topMiddle"}, {"middleLeft", "middleRight"}, {"middleRight", "middleLeft"},
				{"topMiddle", "middleLeft"}, {"topMiddle", "middleRight"}, {"bottomMiddle", "middleLeft"}, {"bottomMiddle", "middleRight"},
				{"middleRight", "topMiddle"}, {"middleLeft", "topMiddle"}, {"middleRight", "bottomMiddle"}, {"middleLeft", "bottomMiddle"}};
		for (int i = 0; i < rules.length; i++) {
			Rect from = tile(rules[i][0]), to = tile(rules[i][1]);
			assertEquals(Arrays.toString(rules[i]), MANEUVERS[i], grid(recorder, fourWay, from.centerX(), from.centerY(), to.centerX(), to.centerY()));
		}
		// Inside one tile a swipe must be long enough: 15% of the height down the centre, 8% of
		// the width across a side; shorter, or from corner to corner, it is an error.
		Rect center = tile("center"), left = tile("middleLeft"), corner = tile("topLeft"), far = tile("bottomRight");
		int w = activity.getWindowManager().getDefaultDisplay().getWidth(), h = activity.getWindowManager().getDefaultDisplay().getHeight();
		// Down the centre by h / 5 in all, 20% of the height, which is over the 15% floor.
		assertEquals(2, grid(recorder, fourWay, center.centerX(), center.centerY() - h / 10, center.centerX(), center.centerY() + h / 10));
		// It starts one pixel inside the tile. w / 10 across is 10% of the width, over 8%; code 11
		// is west to east.
		assertEquals(11, grid(recorder, fourWay, left.left + 1, left.centerY(), left.left + 1 + w / 10, left.centerY()));
		// Only h / 10, 10% of the height, so it is too short.
		assertEquals(-1, grid(recorder, fourWay, center.centerX(), center.centerY(), center.centerX(), center.centerY() + h / 10));
		// w / 20, 5% of the width, so it is too short.
		assertEquals(-1, grid(recorder, fourWay, left.left + 1, left.centerY(), left.left + 1 + w / 20, left.centerY()));
		assertEquals(-1, grid(recorder, fourWay, corner.centerX(), corner.centerY(), far.centerX(), far.centerY()));
		// The three failed swipes above, each counted once.
		assertEquals(3, session.getSwipeErrorCount());
	}

	private long record(SwipeRecorderStrategy recorder, int[] swipe, int facing, SwipeMapper mapper) {
		ArrayList<Float> x = new ArrayList<Float>(), y = new ArrayList<Float>();
		path(swipe, x, y);
		return recorder.recordSwipe(x, y, facing, session, mapper).getId();
	}

	/** A swipe from pixel (x0, y0) to (x1, y1), given to the recorder as fractions of the screen. */
	private long grid(NormalSwipeRecorder recorder, SwipeMapper mapper, float x0, float y0, float x1, float y1) {
		float w = activity.getWindowManager().getDefaultDisplay().getWidth(), h = activity.getWindowManager().getDefaultDisplay().getHeight();
		// Only a start and an end point are given, as fractions of the display, with facing 0.
		return recorder.recordSwipe(new ArrayList<Float>(Arrays.asList(x0 / w, x1 / w)), new ArrayList<Float>(Arrays.asList(y0 / h, y1 / h)), 0, session, mapper).getId();
	}

	/** Five points from the side a vehicle comes from, through the centre, to the side it leaves by. */
	private static void path(int[] swipe, ArrayList<Float> x, ArrayList<Float> y) {
		// The start side is opposite the heading in. A vehicle heading down the screen (2) starts
		// at the top, SIDE[0].
		double[] a = SIDE[(swipe[0] + 2) % 4], b = SIDE[swipe[1]];
		double[][] points = {a, {(a[0] + .5) / 2, (a[1] + .5) / 2}, {.5, .5}, {(b[0] + .5) / 2, (b[1] + .5) / 2}, b};
		for (double[] p : points) {
			x.add((float) p[0]);
			y.add((float) p[1]);
		}
	}

	/** Node 1 with a two-way street to each given side (0 north, 1 east, 2 south, 3 west). */
	static Intersection intersection(int... sides) {
		Intersection node = new Intersection(1, 40.1, -88.2, null);
		ArrayList<Link> links = new ArrayList<Link>();
		for (int side : sides) {
			// Bearings are 0, 90, 180 and 270; back is the reverse, so 90 gives 270.
			float bearing = side * 90, back = (bearing + 180) % 360;
			links.add(new Link(10 + side, 1, 2 + side, bearing, back, "Street " + side));
			links.add(new Link(20 + side, 2 + side, 1, back, bearing, "Street " + side));
		}
		node.setLinks(links);
		return node;
	}

	private static Class<?> gridClass() throws ClassNotFoundException {
		// Grid is reached by its binary name, so renaming the nested class breaks these tests.
		return Class.forName(NormalSwipeRecorder.class.getName() + "$Grid");
	}

	/** A tile of the grid recorder's private Grid, in pixels. */
	private static Rect tile(String name) throws Exception {
		Field field = gridClass().getDeclaredField(name);
		field.setAccessible(true);
		return (Rect) field.get(null);
	}
}
