/*
 * Names the app's local database, its schema version, and six tables with their column names:
 * maneuver counts, tiles, nodes, links, counting nodes and maneuvers. Each table-name constant is
 * followed by its column constants, which share its prefix, so every literal is defined in one
 * place. Several literals repeat across tables, such as "nodeID", "name", "latitude" and
 * "longitude". This is allowed because a column name only has to be unique within its own table.
 */
package my.traffic.turk.constants;

public class DBConstants {
	// DataBase related constants
	public static final String DATABASE_NAME = "trafficturkDataStorage";
	public static final int DATABASE_VERSION = 5;

	public static final String MANEUVER_COUNT_TABLE_NAME = "ManeuverCountTable"; // NAme
																					// of
																					// the
																					// table
																					// for
																					// storing
																					// the
																					// summary
																					// maneuver
																					// coutns
    //Key Value for DB columns
	public static final String MANEUVER_COUNT_KEY_ID = "id";
	/**
	 * Columns of the maneuver count table; "nodeID" here is the same literal as NODES_NODE_ID and
	 * MANEUVERS_NODE_ID.
	 */
	public static final String MANEUVER_COUNT_SESSION_ID = "sessionID";
	public static final String MANEUVER_COUNT_XCOORDS = "xcoords";
	public static final String MANEUVER_COUNT_YCOORDS = "ycoords";
	public static final String MANEUVER_COUNT_MANEUVER_ID = "maneuverID";
	public static final String MANEUVER_COUNT_NODE_ID = "nodeID";
	public static final String MANEUVER_COUNT_TIMESTAMP = "timestamp";
	public static final String MANEUVER_COUNT_MAIN_ACK = "main_ack";
	public static final String MANEUVER_COUNT_CLOUD_ACK = "cloud_ack";

	public static final String TILES_TABLE_NAME = "Tiles";
	/**
	 * The tiles table has two coordinate columns; its other three columns share their names with
	 * the node, link and counting-node tables.
	 */
	public static final String TILES_TILE_X_COORD = "tileXCoord";
	public static final String TILES_TILE_Y_COORD = "tileYCoord";
	public static final String TILES_TILE_NODES = "nodes";
	public static final String TILES_TILE_LINKS = "links";
	public static final String TILES_TILE_COUNTING_NODES = "countingNodes";

	public static final String NODES_TABLE_NAME = "NodesTable";
	public static final String NODES_NODE_ID = "nodeID";
	public static final String NODES_NODE_NAME = "name";
	public static final String NODES_NODE_LATITUDE = "latitude";
	public static final String NODES_NODE_LONGITUDE = "longitude";
	public static final String NODES_NUM_IN_LINKS = "num_in_links";
	public static final String NODES_NUM_OUT_LINKS = "num_out_links";

	public static final String LINKS_TABLE_NAME = "LinksTable";
	public static final String LINKS_LINK_ID = "linkID";
	public static final String LINKS_LINK_NAME = "linkName";
	public static final String LINKS_LINK_ORIGINNODE_ID = "originNodeID";
	public static final String LINKS_LINK_DESTNODE_ID = "destNodeID";
	public static final String LINKS_BEGIN_LINK_ANGLE = "begin_angle";
	public static final String LINKS_END_LINK_ANGLE = "end_angle";

	public static final String COUNTING_NODES_TABLE_NAME = "CountingNodes";
	public static final String COUNTING_NODES_ID = "counting_node_id";
	/**
	 * The name, latitude and longitude literals equal NodesTable's, so changing one of these
	 * constants does not rename the other table's column.
	 */
	public static final String COUNTING_NODES_NAME = "name";
	public static final String COUNTING_NODES_LATITUDE = "latitude";
	public static final String COUNTING_NODES_LONGITUDE = "longitude";
	public static final String COUNTING_NODES_LINK1_ID = "link1_id";
	public static final String COUNTING_NODES_LINK2_ID = "link2_id";

	public static final String MANEUVERS_TABLE_NAME = "ManeuversTable";
	public static final String MANEUVERS_NODE_ID = "nodeID";
	public static final String MANEUVERS_MANEUVER_ID = "maneuverID";
	public static final String MANEUVERS_FROMLINK_ID = "fromLinkID";
	public static final String MANEUVERS_TOLINK_ID = "toLinkID";
}
