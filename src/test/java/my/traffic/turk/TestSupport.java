package my.traffic.turk;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import my.traffic.turk.client.ServerConnection;
import server.TrafficServer;

/**
 * What the tests share: the app keeps its connections, user and database in static fields, which
 * outlive one Robolectric test, so each test starts from a fresh app; and the server stand-in on
 * the main server's port, over a copy of its map that a test may change.
 */
public class TestSupport {

	/** Forgets the app's static connections, user, database and server version. */
	public static void resetApp() throws Exception {
		// These are names of private static fields; renaming one in TrafficTurkApplication makes
		// this reset throw NoSuchFieldException.
		for (String name : new String[] {"mainConnection", "cloudConnection", "usr", "myDB"}) {
			setStatic(TrafficTurkApplication.class, name, null);
		}
		setStatic(ServerConnection.class, "appVersion", -1);
		ServerConnection.useCloud = false;
	}

	/** Starts the server stand-in on the main server's port, over a copy of its map in folder. */
	public static TrafficServer startServer(File folder) throws Exception {
		File map = new File(folder, "map.txt");
		// Copied with REPLACE_EXISTING, so a test can edit its own map without touching the one in
		// stubs.
		Files.copy(new File("stubs/host/server/map.txt").toPath(), map.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// 7895 has to be the port the main connection dials, or login cannot reach this server.
		TrafficServer server = new TrafficServer(7895, map, new File(folder, "data"));
		server.start();
		return server;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		// The fields are private; setAccessible lets the reset write them.
		field.setAccessible(true);
		field.set(null, value);
	}
}
