// Part of the stand-in for the app's own server (see TrafficServer): the street map it serves.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import my.traffic.turk.core.classes.AppTile;

import org.postgis.LineString;
import org.postgis.Point;

/**
 * A street map read from a text file of "node id lat lon [name]" and "link id from to name"
 * lines, and the contents of each app tile worked out from it, as the JSON objects of the
 * shared Node, Link and CountingNode classes.
 */
public class MapData {

	static class MapNode {
		long id;
		double lat, lon;
		String name;
		List<MapLink> in = new ArrayList<MapLink>(), out = new ArrayList<MapLink>();
	}

	static class MapLink {
		long id;
		MapNode from, to;
		String name;
	}

	/** What the server sends for one app tile. */
	public static class TileContents {
		public final List<JsonObject> nodes = new ArrayList<JsonObject>();
		public final List<JsonObject> links = new ArrayList<JsonObject>();
		public final List<JsonObject> countingNodes = new ArrayList<JsonObject>();

		public boolean isEmpty() {
			return nodes.isEmpty();
		}

		/** Changes whenever anything sent for the tile changes. */
		public int version() {
			return (nodes.toString() + links + countingNodes).hashCode();
		}
	}

	private final Map<Long, MapNode> nodes = new LinkedHashMap<Long, MapNode>();
	private final Gson gson = new Gson();

	public MapData(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 5);
			if (f[0].equals("node")) {
				MapNode n = new MapNode();
				n.id = Long.parseLong(f[1]);
				n.lat = Double.parseDouble(f[2]);
				n.lon = Double.parseDouble(f[3]);
				n.name = f.length > 4 ? f[4] : null;
				nodes.put(n.id, n);
			} else if (f[0].equals("link")) {
				MapLink l = new MapLink();
				l.id = Long.parseLong(f[1]);
				l.from = node(f[2]);
				l.to = node(f[3]);
				l.name = f[4];
				l.from.out.add(l);
				l.to.in.add(l);
			} else if (!f[0].isEmpty() && !f[0].startsWith("#")) {
				throw new IOException("Bad map line: " + line);
			}
		}
	}

	private MapNode node(String id) throws IOException {
		MapNode n = nodes.get(Long.parseLong(id));
		if (n == null) {
			throw new IOException("Link to unknown node " + id);
		}
		return n;
	}

	/** The nodes in app tile x#y, the links touching them and the counting nodes among them. */
	public TileContents tile(int x, int y) {
		TileContents t = new TileContents();
		Set<MapLink> links = new LinkedHashSet<MapLink>();
		for (MapNode n : nodes.values()) {
			if (!AppTile.getTile(n.lat, n.lon).equals(new AppTile(x, y))) {
				continue;
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", n.id);
			o.add("geom", gson.toJsonTree(point(n)));
			o.addProperty("num_in_links", n.in.size());
			o.addProperty("num_out_links", n.out.size());
			t.nodes.add(o);
			links.addAll(n.in);
			links.addAll(n.out);
			// A named node with one link in and one out, both of one street, is a counting point.
			if (n.name != null && n.in.size() == 1 && n.out.size() == 1 && n.in.get(0).name.equals(n.out.get(0).name)) {
				o = new JsonObject();
				o.addProperty("id", n.id);
				o.addProperty("name", n.name);
				o.addProperty("link1_id", n.in.get(0).id);
				o.addProperty("link2_id", n.out.get(0).id);
				o.add("geom", gson.toJsonTree(point(n)));
				t.countingNodes.add(o);
			}
		}
		for (MapLink l : links) {
			JsonObject o = new JsonObject();
			o.addProperty("id", l.id);
			o.addProperty("begin_node_id", l.from.id);
			o.addProperty("end_node_id", l.to.id);
			// The bearing from each end node along the link, as SwipeMapper pairs and places them.
			o.addProperty("begin_angle", bearing(l.from, l.to));
			o.addProperty("end_angle", bearing(l.to, l.from));
			o.addProperty("osm_name", l.name);
			LineString geom = new LineString(new Point[] { point(l.from), point(l.to) });
			geom.setSrid(4326);
			o.add("geom", gson.toJsonTree(geom));
			t.links.add(o);
		}
		return t;
	}

	private static Point point(MapNode n) {
		Point p = new Point(n.lon, n.lat);
		p.setSrid(4326);
		return p;
	}

	/** Initial bearing from a to b in degrees, 0 north, clockwise. */
	static float bearing(MapNode a, MapNode b) {
		double la = Math.toRadians(a.lat), lb = Math.toRadians(b.lat);
		double dl = Math.toRadians(b.lon - a.lon);
		double deg = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(lb),
				Math.cos(la) * Math.sin(lb) - Math.sin(la) * Math.cos(lb) * Math.cos(dl)));
		return (float) ((deg + 360) % 360);
	}
}
