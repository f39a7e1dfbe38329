// Stand-in for the app's own server, which can't be had: it answers ServerConnection's protocol
// (one JSON object per line, types in shared.ControlMessage) from the map in map.txt, and keeps
// the counts, sessions and tile requests it gets in files of its data folder.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import my.traffic.turk.core.classes.AppTile;
import my.traffic.turk.shared.ControlMessage;
import my.traffic.turk.shared.Device;
import my.traffic.turk.shared.ManeuverCount;
import my.traffic.turk.shared.Session;
import my.traffic.turk.shared.SessionUpdate;

import org.postgis.Point;

/**
 * Runs as the main server and the cloud server: java server.TrafficServer, with the settings
 * server.map (stubs/host/server/map.txt), server.data (target/server-data; the cloud server uses
 * its "cloud" folder), server.appVersion (1, the app's versionCode), server.port (7895) and
 * server.cloudPort (7893).
 */
public class TrafficServer {
	public static final String MANEUVER_COUNTS = "maneuver_counts.csv", SESSION_UPDATES = "session_updates.csv",
			SESSIONS = "sessions.csv", QUEUE = "queue.txt";

	private final int port;
	private final File mapFile, dataDir;
	private int appVersion = Integer.getInteger("server.appVersion", 1);
	private final Gson gson = new Gson();
	private ServerSocket serverSocket;
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());

	private MapData map;
	private long mapModified, mapLength;
	/** Per device uuid, the app tiles ("x#y") it was sent, with their versions then. */
	private final Map<String, Map<String, Integer>> sentTiles = new HashMap<String, Map<String, Integer>>();
	private long lastUpdateId, lastCountId, lastSessionId;

	public TrafficServer(int port, File mapFile, File dataDir) {
		this.port = port;
		this.mapFile = mapFile;
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws Exception {
		File map = new File(System.getProperty("server.map", "stubs/host/server/map.txt"));
		File data = new File(System.getProperty("server.data", "target/server-data"));
		new TrafficServer(Integer.getInteger("server.port", 7895), map, data).start();
		new TrafficServer(Integer.getInteger("server.cloudPort", 7893), map, new File(data, "cloud")).start();
		Thread.currentThread().join();
	}

	public synchronized void start() throws IOException {
		dataDir.mkdirs();
		lastUpdateId = countLines(SESSION_UPDATES);
		lastCountId = countLines(MANEUVER_COUNTS);
		lastSessionId = countLines(SESSIONS);
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					final Socket s;
					try {
						s = serverSocket.accept();
					} catch (IOException e) {
						return; // stopped
					}
					clients.add(s);
					Thread c = new Thread(new Runnable() {
						@Override
						public void run() {
							serve(s);
						}
					}, "TrafficServer client");
					c.setDaemon(true);
					c.start();
				}
			}
		}, "TrafficServer " + port);
		t.setDaemon(true);
		t.start();
		log("Listening, map " + mapFile + ", data " + dataDir);
	}

	/** Stops listening and drops every connection. */
	public void stop() throws IOException {
		serverSocket.close();
		synchronized (clients) {
			for (Socket s : clients) {
				s.close();
			}
			clients.clear();
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The version that logins are told the app has now. */
	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}

	/** A file in the data folder: MANEUVER_COUNTS, SESSION_UPDATES, SESSIONS or QUEUE. */
	public File file(String name) {
		return new File(dataDir, name);
	}

	private void serve(Socket s) {
		String uuid = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			String line;
			while ((line = in.readLine()) != null) {
				JsonObject o = JsonParser.parseString(line).getAsJsonObject();
				if (!o.has("type") && o.has("latitude")) {
					// sendRequestedLocation's line, {latitude="..", longitude=".."}
					enqueue(AppTile.getTile(o.get("latitude").getAsDouble(), o.get("longitude").getAsDouble()), "location");
					continue;
				}
				ControlMessage cm = gson.fromJson(o, ControlMessage.class);
				switch (cm.type) {
				case ControlMessage.USER_LOGIN:
					uuid = login(in, out);
					break;
				case ControlMessage.TILE_REQUEST:
					sendTile(cm.small_tile_x, cm.small_tile_y, uuid, in, out);
					break;
				case ControlMessage.TILE_ENQUEUE_REQUEST:
					enqueue(new AppTile(cm.small_tile_x, cm.small_tile_y), "enqueue");
					out.println(gson.toJson(new ControlMessage(ControlMessage.ACK)));
					break;
				case ControlMessage.MANEUVER_UPDATE:
					saveCounts(cm.numManeuvers, in);
					out.println(gson.toJson(new ControlMessage(ControlMessage.ACK)));
					break;
				case ControlMessage.NEW_SESSION:
					newSession(in, out);
					break;
				case ControlMessage.ACK:
					break;
				default:
					log("Unknown message " + line);
				}
			}
		} catch (Exception e) {
			log("Connection ends: " + e);
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static String next(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (line == null) {
			throw new EOFException("connection closed");
		}
		return line;
	}

	/** The User and Device lines, the reply with the device's outdated tiles, then the ACK. */
	private String login(BufferedReader in, PrintWriter out) throws IOException {
		JsonObject user = JsonParser.parseString(next(in)).getAsJsonObject();
		Device device = gson.fromJson(next(in), Device.class);
		String uuid = String.valueOf(device.getUuid());
		ControlMessage reply = new ControlMessage(ControlMessage.USER_REJECT);
		List<String> outdated = new ArrayList<String>();
		if (user.has("username") && !user.get("username").isJsonNull()) {
			reply.type = ControlMessage.USER_ACCEPT;
			reply.appVersion = appVersion;
			outdated = outdatedTiles(uuid);
			reply.numOutdatedTiles = outdated.size();
		}
		out.println(gson.toJson(reply));
		for (String grid : outdated) {
			AppTile t = AppTile.getTile(grid);
			JsonObject tile = new JsonObject();
			tile.addProperty("grid_x", t.getX());
			tile.addProperty("grid_y", t.getY());
			out.println(tile);
		}
		next(in);
		log("Login " + user.get("username") + " on " + uuid + ": type " + reply.type + ", outdated " + outdated);
		return uuid;
	}

	/** The server tiles (0.1 degrees, 5x5 app tiles) the device holds an old version of. */
	private synchronized List<String> outdatedTiles(String uuid) throws IOException {
		Map<String, Integer> sent = sentTiles(uuid);
		Set<String> grids = new LinkedHashSet<String>();
		for (Map.Entry<String, Integer> e : sent.entrySet()) {
			AppTile t = AppTile.getTile(e.getKey());
			if (map().tile(t.getX(), t.getY()).version() != e.getValue()) {
				grids.add(grid(t));
			}
		}
		// The device drops all 25 app tiles of each, and fetches them anew when it needs them.
		for (Iterator<String> it = sent.keySet().iterator(); it.hasNext();) {
			if (grids.contains(grid(AppTile.getTile(it.next())))) {
				it.remove();
			}
		}
		return new ArrayList<String>(grids);
	}

	private static String grid(AppTile t) {
		return Math.floorDiv(t.getX(), 5) + "#" + Math.floorDiv(t.getY(), 5);
	}

	private Map<String, Integer> sentTiles(String uuid) {
		if (!sentTiles.containsKey(uuid)) {
			sentTiles.put(uuid, new HashMap<String, Integer>());
		}
		return sentTiles.get(uuid);
	}

	/** Rereads the map when its file has changed. */
	private synchronized MapData map() throws IOException {
		if (map == null || mapFile.lastModified() != mapModified || mapFile.length() != mapLength) {
			mapModified = mapFile.lastModified();
			mapLength = mapFile.length();
			map = new MapData(mapFile);
			log("Read map " + mapFile);
		}
		return map;
	}

	/** Type 6 for an empty tile, else type 5 and the Node, Link and CountingNode lines; then the ACK. */
	private void sendTile(int x, int y, String uuid, BufferedReader in, PrintWriter out) throws IOException {
		MapData.TileContents t = map().tile(x, y);
		if (t.isEmpty()) {
			out.println(gson.toJson(ControlMessage.generateTileReject()));
		} else {
			out.println(gson.toJson(ControlMessage.generateBBoxTileReply(t.nodes.size(), t.links.size(), t.countingNodes.size())));
			for (List<JsonObject> list : Arrays.asList(t.nodes, t.links, t.countingNodes)) {
				for (JsonObject o : list) {
					out.println(o);
				}
			}
			synchronized (this) {
				sentTiles(uuid).put(x + "#" + y, t.version());
			}
		}
		next(in);
		log("Tile " + x + "#" + y + " to " + uuid + ": " + t.nodes.size() + " nodes");
	}

	/** The SessionUpdate line and its ManeuverCount lines, appended to the CSV files. */
	private void saveCounts(int numManeuvers, BufferedReader in) throws IOException {
		SessionUpdate update = gson.fromJson(next(in), SessionUpdate.class);
		List<ManeuverCount> counts = new ArrayList<ManeuverCount>();
		for (int i = 0; i < numManeuvers; i++) {
			counts.add(gson.fromJson(next(in), ManeuverCount.class));
		}
		long now = System.currentTimeMillis();
		synchronized (this) {
			if (update.getGenIdOnInsert()) {
				update.setId(++lastUpdateId);
			}
			if (update.getGps_coords() == null) {
				update.setGps_coords(new Point(0, 0)); // no fix yet, stored as the insert statement does
			}
			append(SESSION_UPDATES, update.getCSVLine());
			StringBuilder csv = new StringBuilder();
			for (ManeuverCount mc : counts) {
				if (mc.getGenIdOnInsert()) {
					mc.setId(++lastCountId);
				}
				mc.setSession_update_id(update.getSession_update_id());
				mc.setSaved_timestamp(now);
				csv.append(mc.getCSVLine());
			}
			append(MANEUVER_COUNTS, csv.toString());
		}
		log("Saved " + counts.size() + " counts of session " + update.getSession_id());
	}

	/** The Session line back with the next session id, then the ACK. */
	private void newSession(BufferedReader in, PrintWriter out) throws IOException {
		Session session = gson.fromJson(next(in), Session.class);
		synchronized (this) {
			session.setId(++lastSessionId);
			session.updateTimestamp();
			append(SESSIONS, session.getCSVLine());
		}
		out.println(gson.toJson(session));
		next(in);
		log("Session " + session.getId() + " for user " + session.getUser_id());
	}

	private synchronized void enqueue(AppTile t, String how) throws IOException {
		File queue = file(QUEUE);
		if (!queue.exists() || !Files.readAllLines(queue.toPath()).contains(t.toString())) {
			append(QUEUE, t + "\n");
		}
		log("Tile " + t + " requested (" + how + ")");
	}

	private void append(String name, String text) throws IOException {
		Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	private long countLines(String name) throws IOException {
		return file(name).exists() ? Files.readAllLines(file(name).toPath()).size() : 0;
	}

	private void log(String msg) {
		System.out.println("TrafficServer:" + port + " " + msg);
	}
}
