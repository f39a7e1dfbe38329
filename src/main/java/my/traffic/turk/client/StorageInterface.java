package my.traffic.turk.client;

import my.traffic.turk.shared.CountingNode;
import my.traffic.turk.shared.Link;
import my.traffic.turk.shared.Maneuver;
import my.traffic.turk.shared.ManeuverCount;
import my.traffic.turk.shared.Node;

/**
 * Local store behind ServerConnection: tile contents and pending maneuver counts awaiting upload.
 */
public interface StorageInterface {
	
	/**
	 * Insert Tile into Database
	 * @param x : Integer representing the x-coordinate of the tile
	 * @param y : Integer representing the y-coordinate of the tile
	 */
	public void insertTile(int x, int y, String nodeIDs, String linkIDs, String countingNodeIDs);
	public void insertNode(Node n);
	public void insertLink(Link l);
	public void insertCountingNode(CountingNode cn);
	
	/**
	 *Returns an array of the Nodes in the database at the moment.
	 * @throws Exception
	 * */
	public Node[] getNodes() throws Exception;
	
	/**
	 * Returns an array of the Links in the database at the moment
	 * @throws Exception
	 */
	public Link[] getLinks() throws Exception;
	
	/**
	 * Insert a single maneuver into storage.
	 * @param m
	 */
	public void insertManeuver(Maneuver m);
	/**
	 * Insert a maneuver count into storage.
	 * @param mc
	 */
	public void insertManeuverCount(ManeuverCount mc);
	
	/**
	 * Returns the next block of ManeuverCounts to be sent to the server.
	 * @param sc
	 * @param size
	 * @return
	 */
	public ManeuverCount[] getManeuverBlock(ServerConnection sc, int size);
	
	/**
	 * Deletes the last block of ManeuverCounts, once the server has acknowledged it.
	 * 
	 * @param sc
	 */
	
	public void deleteLastManeuversBlock(ServerConnection sc);
	
	/**
	 * Count of maneuver counts still stored for this connection; sendChunk returns it after a
	 * successful send.
	 */
	public int size(ServerConnection sc);

	/**
	 * Called after a tile's contents are inserted and before insertTile.
	 */
	public void flush();
	/**
	 * Takes app tile coordinates; used to drop outdated tiles at login.
	 */
	public void deleteTile(int x, int y);
}
