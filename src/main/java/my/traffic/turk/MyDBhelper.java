package my.traffic.turk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static my.traffic.turk.constants.DBConstants.*;

/**
 * Opens the local database and creates its six tables. One helper serves every MyDataBase of
 * the application.
 */
public class MyDBhelper extends SQLiteOpenHelper {
	private static MyDBhelper instance = null;
	/**
	 * Kept to tell whether the cached helper still belongs to the current application.
	 */
	private final Context appContext;

	/**
	 * Swipes waiting to be sent. main_ack and cloud_ack are 0 until a server acknowledges them.
	 */
	private static final String CREATE_MANEUVER_COUNT_TABLE = "CREATE TABLE " + MANEUVER_COUNT_TABLE_NAME + " ("
			+ MANEUVER_COUNT_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ MANEUVER_COUNT_SESSION_ID + " INTEGER, "
			+ MANEUVER_COUNT_NODE_ID + " INTEGER, "
			+ MANEUVER_COUNT_MANEUVER_ID + " INTEGER, "
			+ MANEUVER_COUNT_TIMESTAMP + " INTEGER, "
			+ MANEUVER_COUNT_XCOORDS + " TEXT, "
			+ MANEUVER_COUNT_YCOORDS + " TEXT, "
			+ MANEUVER_COUNT_MAIN_ACK + " INTEGER DEFAULT 0, "
			+ MANEUVER_COUNT_CLOUD_ACK + " INTEGER DEFAULT 0)";
	/**
	 * The key makes MyDataBase.insertNode skip a node that is already stored.
	 */
	private static final String CREATE_NODES_TABLE = "CREATE TABLE " + NODES_TABLE_NAME + " ("
			+ NODES_NODE_ID + " INTEGER PRIMARY KEY, "
			+ NODES_NODE_NAME + " TEXT, "
			+ NODES_NODE_LATITUDE + " REAL, "
			+ NODES_NODE_LONGITUDE + " REAL, "
			+ NODES_NUM_IN_LINKS + " INTEGER, "
			+ NODES_NUM_OUT_LINKS + " INTEGER)";
	/**
	 * A maneuver id is unique within its node (SwipeMapper numbers a node's maneuvers 1..12), so
	 * the key is the pair.
	 */
	private static final String CREATE_MANEUVERS_TABLE = "CREATE TABLE " + MANEUVERS_TABLE_NAME + " ("
			+ MANEUVERS_MANEUVER_ID + " INTEGER, "
			+ MANEUVERS_FROMLINK_ID + " INTEGER, "
			+ MANEUVERS_NODE_ID + " INTEGER, "
			+ MANEUVERS_TOLINK_ID + " INTEGER, "
			+ "UNIQUE (" + MANEUVERS_NODE_ID + ", " + MANEUVERS_MANEUVER_ID + "))";
	/**
	 * The key makes MyDataBase.insertLinksForNode replace a stored link.
	 */
	private static final String CREATE_LINKS_TABLE = "CREATE TABLE " + LINKS_TABLE_NAME + " ("
			+ LINKS_LINK_ID + " INTEGER PRIMARY KEY, "
			+ LINKS_LINK_ORIGINNODE_ID + " INTEGER, "
			+ LINKS_LINK_DESTNODE_ID + " INTEGER, "
			+ LINKS_BEGIN_LINK_ANGLE + " REAL, "
			+ LINKS_END_LINK_ANGLE + " REAL, "
			+ LINKS_LINK_NAME + " TEXT)";
	/**
	 * Keyed by the counting node id; MyDataBase.insertCountingNode replaces the row when the same
	 * id is stored again.
	 */
	private static final String CREATE_COUNTING_NODES_TABLE = "CREATE TABLE " + COUNTING_NODES_TABLE_NAME + " ("
			+ COUNTING_NODES_ID + " INTEGER PRIMARY KEY, "
			+ COUNTING_NODES_NAME + " TEXT, "
			+ COUNTING_NODES_LINK1_ID + " INTEGER, "
			+ COUNTING_NODES_LINK2_ID + " INTEGER, "
			+ COUNTING_NODES_LATITUDE + " REAL, "
			+ COUNTING_NODES_LONGITUDE + " REAL)";
	/**
	 * One row per downloaded AppTile, with comma-separated id lists of what it brought.
	 */
	private static final String CREATE_TILES_TABLE = "CREATE TABLE " + TILES_TABLE_NAME + " ("
			+ TILES_TILE_X_COORD + " INTEGER, "
			+ TILES_TILE_Y_COORD + " INTEGER, "
			+ TILES_TILE_NODES + " TEXT, "
			+ TILES_TILE_LINKS + " TEXT, "
			+ TILES_TILE_COUNTING_NODES + " TEXT, "
			+ "UNIQUE (" + TILES_TILE_X_COORD + ", " + TILES_TILE_Y_COORD + "))";

	/**
	 * Exactly the tables onCreate makes; onUpgrade drops only these, so a new table has to be
	 * listed here as well.
	 */
	private static final String[] TABLE_NAMES = {MANEUVER_COUNT_TABLE_NAME, NODES_TABLE_NAME,
			MANEUVERS_TABLE_NAME, LINKS_TABLE_NAME, COUNTING_NODES_TABLE_NAME, TILES_TABLE_NAME};

	private MyDBhelper(Context appContext) {
		// Raising DATABASE_VERSION makes onUpgrade wipe all local data, unsent swipes included, on
		// the next open.
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = appContext;
	}

	/**
	 * Returns the application's helper, making it on the first call (or for a new application).
	 */
	public static synchronized MyDBhelper getInstance(Context context) {
		// The application context outlives every activity, so the static helper never holds on to
		// an activity.
		Context appContext = context.getApplicationContext();
		// After a fresh application, as when tests reset the app, the cached helper points at a
		// stale context, so a new one is made.
		if (instance == null || instance.appContext != appContext) {
			instance = new MyDBhelper(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. No table references another, so
		// their order does not matter.
		db.execSQL(CREATE_MANEUVER_COUNT_TABLE);
		db.execSQL(CREATE_NODES_TABLE);
		db.execSQL(CREATE_MANEUVERS_TABLE);
		db.execSQL(CREATE_LINKS_TABLE);
		db.execSQL(CREATE_COUNTING_NODES_TABLE);
		db.execSQL(CREATE_TILES_TABLE);
	}

	/**
	 * Drops every table, unsent swipes included, and creates them anew.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first is needed because these CREATE TABLE statements fail on a table that
		// already exists.
		for (String table : TABLE_NAMES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
