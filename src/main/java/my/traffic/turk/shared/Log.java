package my.traffic.turk.shared;

/**
 * Logging for the shared classes, which run on the server as well as on the device, so it writes
 * to plain standard output and standard error.
 */
public class Log {
	/**
	 * Verbose message; a null message prints as "null".
	 */
	public static void v(String tag, String msg){
		// Example: v("Tile", "loaded") prints "Tile: loaded" as one line.
		System.out.println(tag + ": " + msg);
	}

	/**
	 * Prints the exception and its stack trace.
	 */
	public static void e(Exception e){
		e.printStackTrace();
	}
}
