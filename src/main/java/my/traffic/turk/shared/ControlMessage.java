package my.traffic.turk.shared;

/**
 * Control message. The {@code type} field holds one of the constants below
 * and selects which of the other fields are used.
 */
public class ControlMessage
{
	/**
	 * Values start at 1 so that the default type of 0 matches no constant; a message built with
	 * the no-argument constructor and left unset is recognisably untyped.
	 */
	public static final int USER_LOGIN=1;
	public static final int USER_ACCEPT=2;
	public static final int USER_REJECT=3;
	public static final int TILE_REQUEST=4;
	public static final int TILE_REPLY=5;
	public static final int TILE_REJECT=6;
	public static final int TILE_ENQUEUE_REQUEST=7;
	public static final int MANEUVER_UPDATE=8;
	public static final int NEW_SESSION=9;
	public static final int ACK=10;
	
	/**
	 * Message type, one of the constants above.
	 */	
	public int type=0;
		
	/**
	 * Tile coordinates, used by tile requests and tile enqueue requests.
	 */
	public int small_tile_x;
	public int small_tile_y;
	
	/**
	 * Counts sent with a tile reply.
	 */
	public int numNodes=0;
	public int numLinks=0;
	public int numCountingNodes=0;
	
	/**
	 * Number of maneuvers in a maneuver update.
	 */
	public int numManeuvers=0;
	
	/**
	 * Unlike the other count fields, none of the factory methods below sets this, so it stays 0
	 * unless a caller assigns it directly.
	 */
	public int numOutdatedTiles=0;
	
	/**
	 * No factory sets this either; it keeps the long default of 0 until assigned.
	 */
	public long latestMapChange;
	public int appVersion=0;
	
	
	public ControlMessage()
	{
		
	}
	
	public ControlMessage(int type)
	{
		this.type=type;
	}

	public static ControlMessage generateTileQuery(int x, int y)
	{
		ControlMessage cm=new ControlMessage();
		cm.type=ControlMessage.TILE_REQUEST;
		cm.small_tile_x=x;
		cm.small_tile_y=y;
		return cm;
	}
	
	/**
	 * Only the three counts and the type are set; the tile coordinates stay 0 in a reply.
	 */
	public static ControlMessage generateBBoxTileReply(int numNodes, int numLinks, int numCountingNodes)
	{
		ControlMessage cm=new ControlMessage();
		cm.type=ControlMessage.TILE_REPLY;
		cm.numNodes=numNodes;
		cm.numLinks=numLinks;
		cm.numCountingNodes=numCountingNodes;
		return cm;
	}

	public static ControlMessage generateManeuverUpdate(int numManeuvers)
	{
		ControlMessage cm=new ControlMessage();
		cm.type=ControlMessage.MANEUVER_UPDATE;
		cm.numManeuvers=numManeuvers;
		return cm;
	}
	
	/**
	 * A reject carries no payload, so every other field keeps its default.
	 */
	public static ControlMessage generateTileReject()
	{
		ControlMessage cm=new ControlMessage();
		cm.type=ControlMessage.TILE_REJECT;
		return cm;
	}
	
	public static ControlMessage generateTileEnqueueRequest(int x, int y)
	{
		ControlMessage cm=new ControlMessage();
		cm.type=ControlMessage.TILE_ENQUEUE_REQUEST;
		cm.small_tile_x=x;
		cm.small_tile_y=y;
		return cm;
	}
	
}
