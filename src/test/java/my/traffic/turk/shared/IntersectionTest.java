package my.traffic.turk.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules the intersections list rests on: the search score and which intersections are listed. */
public class IntersectionTest {

	/**
	 * One run "ab" scores 1 + 4 = 5, and over 2 + 2 letters that gives 1.25. No shared letter
	 * gives 0.
	 */
	@Test
	public void scoreAgainstRanksNamesByRunsOfMatchingLetters() {
		// Runs of matching letters add 1, 4, 9, ..., over the two lengths, ignoring case.
		assertEquals(1.25, score("AB", "ab"), 1e-9);
		assertEquals(0, score("Green Street", "xyz"), 1e-9);

		List<Intersection> list = new ArrayList<Intersection>();
		for (String name : new String[] {"Green Street and Third Avenue", "First Street and John Street", "John Street"}) {
			Intersection i = new Intersection(1, 0, 0, name);
			i.scoreAgainst("john st");
			list.add(i);
		}
		// SearchComparator is an inner class, so it needs an Intersection to be built from. It
		// puts the highest score first.
		Collections.sort(list, new Intersection().new SearchComparator());
		assertEquals("John Street", list.get(0).getName());
		assertEquals("First Street and John Street", list.get(1).getName());
	}

	@Test
	public void canBeCountedTakesThreeAndFourWaysAndCountingNodesNotBlacklisted() {
		assertTrue(named(1, 0, 1, 2, 3).canBeCounted());
		// A three-way is counted as well as a four-way.
		assertTrue(named(1, 0, 1, 2).canBeCounted());
		// A street without a crossing one, and a node on the blacklist.
		assertFalse(named(1, 0, 2).canBeCounted());
		// This id is on the blacklist, so even a four-way is refused.
		assertFalse(named(46596118, 0, 1, 2, 3).canBeCounted());

		Intersection countingNode = new Intersection(51, 0, 0, "Library Drive at the Library");
		countingNode.setCountingNode(true);
		// A counting node is counted with no crossing street.
		assertTrue(countingNode.canBeCounted());
		Intersection blacklisted = new Intersection(46570738, 0, 0, "Counting point");
		blacklisted.setCountingNode(true);
		assertFalse(blacklisted.canBeCounted());
	}

	private static double score(String name, String query) {
		Intersection i = new Intersection(1, 0, 0, name);
		i.scoreAgainst(query);
		return i.getSearchScore();
	}

	/**
	 * A node with a two-way street "Street n" to each given side (0 north, 1 east, 2 south, 3 west),
	 * named from its streets as the local store names it.
	 */
	private static Intersection named(long id, int... sides) {
		Intersection node = new Intersection(id, 40.1, -88.2, null);
		ArrayList<Link> links = new ArrayList<Link>();
		for (int side : sides) {
			float bearing = side * 90, back = (bearing + 180) % 360;
			links.add(new Link(10 + side, id, 100 + side, bearing, back, "Street " + side));
			links.add(new Link(20 + side, 100 + side, id, back, bearing, "Street " + side));
		}
		node.setLinks(links);
		// The node's name is built from the links' street names.
		node.setStreetNames(links);
		return node;
	}
}
