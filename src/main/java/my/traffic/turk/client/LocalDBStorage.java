/*
 * Keeps map data and queued maneuver counts in the local database behind MyDataBase. Nodes, links,
 * counting nodes and maneuvers are held in lists and written in batches by flush, either when one
 * list fills or when a caller flushes. Tiles and maneuver counts go straight to the database.
 * Counts are sent in blocks: getManeuverBlock remembers the block it returned, and
 * deleteLastManeuversBlock acknowledges that block for the given connection, so the two calls are
 * meant to alternate.
 */
package my.traffic.turk.client;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.util.LinkedList;

import my.traffic.turk.MyDataBase;
import my.traffic.turk.shared.CountingNode;
import my.traffic.turk.shared.Link;
import my.traffic.turk.shared.Maneuver;
import my.traffic.turk.shared.ManeuverCount;
import my.traffic.turk.shared.Node;

public class LocalDBStorage implements StorageInterface{
	private LinkedList<Node> nodeBuffer;
	private LinkedList<Link> linkBuffer;
	private LinkedList<CountingNode> countingNodeBuffer;
	private LinkedList<Maneuver> maneuverBuffer;
	
	private MyDataBase myDB;
	
	/**
	 * Reaching this many entries in any one list triggers flush, which writes every list, not only
	 * the full one.
	 */
	private static final int MAX_BUFFER_SIZE = 1000;
	
	/**
	 * Block returned by the latest getManeuverBlock; deleteLastManeuversBlock reads it and then
	 * empties it.
	 */
	private ManeuverCount[] lastBlock;
	
	/**
	 * The ServerConnection argument is not kept.
	 */
	public LocalDBStorage(MyDataBase myDB, ServerConnection sc){
		this.myDB = myDB;
		nodeBuffer = new LinkedList<Node>();
		linkBuffer = new LinkedList<Link>();
		countingNodeBuffer = new LinkedList<CountingNode>();
		maneuverBuffer = new LinkedList<Maneuver>();
	}

	/**
	 * This function will be needed to flush any buffered changes in the node, link, countingnode, maneuver tables
	 */
	@Override
	public void flush() {
		// Each non-empty list is written in its own transaction, so each table's batch commits
		// separately from the others.
		if(nodeBuffer.size()>0){
			try{
				myDB.getDb().beginTransaction();
				for(Node n : nodeBuffer){
					// Coordinates are passed y first, then x, and every node gets the same fixed
					// name.
					myDB.insertNode(n.getId(), "[Unknown]", n.getGeom().y, n.getGeom().x, n.getNum_in_links(), n.getNum_out_links());
				}
			}catch(SQLException e){
			}
			// The transaction is marked successful after the catch, so inserts made before a
			// failing one are committed, and the list is cleared either way.
			myDB.getDb().setTransactionSuccessful();
			myDB.getDb().endTransaction();
			nodeBuffer.clear();
		}
		if(linkBuffer.size()>0){
			try{
				myDB.getDb().beginTransaction();
				for(Link l : linkBuffer){
					myDB.insertLinksForNode(l.getId(), l.getBegin_node_id(), l.getEnd_node_id(), l.getBegin_angle(), l.getEnd_angle(), l.getOsm_name());
				}
			}catch(SQLException e){
			}
			myDB.getDb().setTransactionSuccessful();
			myDB.getDb().endTransaction();
			linkBuffer.clear();
		}
		if(countingNodeBuffer.size()>0){
			try{
				myDB.getDb().beginTransaction();
				for(CountingNode cn : countingNodeBuffer){
					myDB.insertCountingNode(cn.getId(), cn.getName(), cn.getLink1_id(), cn.getLink2_id(), cn.getGeom().y, cn.getGeom().x);
				}
			}catch(SQLException e){
			}
			myDB.getDb().setTransactionSuccessful();
			myDB.getDb().endTransaction();
			countingNodeBuffer.clear();
		}
		if(maneuverBuffer.size()>0){
			try{
				myDB.getDb().beginTransaction();
				for(Maneuver m : maneuverBuffer){
					myDB.insertManeuversForNode(m.getManeuver_id(), m.getFrom_link_id(), m.getNode_id(), m.getTo_link_id());
				}
			}catch(SQLException e){
			}
			myDB.getDb().setTransactionSuccessful();
			myDB.getDb().endTransaction();
			maneuverBuffer.clear();
		}
	}
	
	@Override
	public void insertNode(Node n) {
		// Null nodes and links are dropped here, while insertCountingNode and insertManeuver add
		// whatever they receive.
		if(n!=null){
			nodeBuffer.add(n);
			if(nodeBuffer.size()>=MAX_BUFFER_SIZE)
				flush();
		}
	}

	@Override
	public void insertLink(Link l) {
		if(l!=null){
			linkBuffer.add(l);
			if(linkBuffer.size()>=MAX_BUFFER_SIZE)
				flush();
		}
	}

	@Override
	public void insertCountingNode(CountingNode cn) {
		countingNodeBuffer.add(cn);
		if(countingNodeBuffer.size()>=MAX_BUFFER_SIZE)
			flush();
	}
	
	@Override
	public void insertTile(int x, int y, String nodeIDs, String linkIDs,
			String countingNodeIDs) {
		if(myDB!=null){
			myDB.insertTile(x, y, nodeIDs, linkIDs, countingNodeIDs);
		}
	}
	
	@Override
	public void insertManeuver(Maneuver m) {
		maneuverBuffer.add(m);
		if(maneuverBuffer.size()>=MAX_BUFFER_SIZE)
			flush();
	}

	@Override
	public void insertManeuverCount(ManeuverCount m) {
		// Swipe points are one string with the x and y parts separated by a space. For example,
		// "1,2 3,4" stores x "1,2" and y "3,4", and getManeuverBlock rejoins them with a space.
		// With fewer than two tokens both columns get "[tmp]".
		String[] tokens = m.getSwipe_points().split(" ");
		String xcoords, ycoords;
		if(tokens.length>=2){
			xcoords=tokens[0];
			ycoords=tokens[1];
		}else{
			xcoords="[tmp]";
			ycoords="[tmp]";
		}
		myDB.insertManeuverSwipe(m.getSession_id(),m.getNode_id(),m.getManeuver_id(),xcoords,ycoords,m.getCount_timestamp());
	}

	@Override
	public Node[] getNodes()throws Exception {
		// Nodes are not read back from this storage; callers get null.
		return null;
	}

	@Override
	public Link[] getLinks()throws Exception {
		return null;
	}
	
	@Override
	public ManeuverCount[] getManeuverBlock(ServerConnection connection, int size){
		Log.v("DEBUG","getblock: queue length="+myDB.numManeuverCounts());
		
		// Only rows for this connection are fetched, at most size of them.
		Cursor c = myDB.fetchFirstNManeuverCounts(size, connection);
		if(c.moveToFirst()){
			LinkedList<ManeuverCount> mcList = new LinkedList<ManeuverCount>();
			do{
				long maneuver_count_id = c.getLong(c.getColumnIndex("id")); 
				long maneuver_id = c.getLong(c.getColumnIndex("maneuverID"));
				long node_id = c.getLong(c.getColumnIndex("nodeID"));
				long session_id = c.getLong(c.getColumnIndex("sessionID"));
				
				ManeuverCount mc = new ManeuverCount(node_id, maneuver_id);
				mc.setManeuver_count_id(maneuver_count_id);
				mc.setCount_timestamp(c.getLong(c.getColumnIndex("timestamp")));
				
				String xSwipes = c.getString(c.getColumnIndex("xcoords"));
				String ySwipes = c.getString(c.getColumnIndex("ycoords"));
				mc.setSwipe_points(xSwipes+" "+ySwipes);
				
				mc.setSession_id(session_id);
				mcList.add(mc);
			}while(c.moveToNext());
			// The block is remembered so deleteLastManeuversBlock can acknowledge these rows. An
			// empty result gives a zero-length array rather than null.
			lastBlock = mcList.toArray(new ManeuverCount[mcList.size()]);
			c.close();
		}else{
			c.close();
			lastBlock=new ManeuverCount[0];
		}
		return lastBlock;
	}

	@Override
	public void deleteLastManeuversBlock(ServerConnection connection) {
		Log.v("DEBUG","before deleteblock: queue length="+myDB.numManeuverCounts());

		// The highest count id in the block is acknowledged; for example, ids 5, 9 and 7 send 9.
		// The -1 start value is never sent, because an empty block skips the call.
		long max_id = -1;
		if(lastBlock!=null)
			for(ManeuverCount mc : lastBlock)
				if( mc.getManeuver_count_id() > max_id )
					max_id=mc.getManeuver_count_id();
		Log.v("DEBUG","max_id to be acknowleged = "+max_id);
		if(lastBlock!=null && lastBlock.length>0)
			myDB.ackFirstManeuverCounts(max_id,connection);
		// Clearing the block means a second call without a new getManeuverBlock acknowledges
		// nothing.
		lastBlock=new ManeuverCount[0];
		
		Log.v("DEBUG","after deleteblock: queue length="+myDB.numManeuverCounts());
	}
	
	@Override
	public int size(ServerConnection connection) {
		return myDB.numManeuverCountsForConnection(connection);
	}

	@Override
	public void deleteTile(int x, int y) {
		Cursor c = myDB.fetchTile(x, y);
		// A tile that was never downloaded has no row and nothing to delete.
		if(!c.moveToFirst()){ c.close(); return; }
		// The id lists are read before the cursor is closed, then used to delete the tile's
		// content.
		String nodeIDs = c.getString(c.getColumnIndex("nodes"));
		String linkIDs = c.getString(c.getColumnIndex("links"));
		String countingNodeIDs = c.getString(c.getColumnIndex("countingNodes"));
		c.close();
		
		// The tile's row, nodes, links and counting nodes are removed together in one transaction.
		myDB.getDb().beginTransaction();
		myDB.deleteTile(x, y);
		myDB.deleteNodes(nodeIDs);
		myDB.deleteLinks(linkIDs);
		myDB.deleteCountingNodes(countingNodeIDs);
		myDB.getDb().setTransactionSuccessful();
		myDB.getDb().endTransaction();
	}
}
