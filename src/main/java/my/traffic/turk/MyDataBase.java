/*
 * Stores a road network and queued maneuver swipes in a local SQLite database and reads them back.
 * The network covers nodes, links, maneuvers, counting nodes and loaded tiles. A caller must call
 * open() or setDb() before any other method, because every query goes through the db field. Swipes
 * are inserted with both acknowledgement flags at 0, fetched in id order for one server
 * connection, marked acknowledged up to an id, and then deleted once every server in use has
 * acknowledged them. Map loading reads the nodes and counting nodes inside a box, attaches their
 * links with a single IN query, sorts them around the box centre and keeps only those that can be
 * counted.
 */
package my.traffic.turk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import my.traffic.turk.client.ServerConnection;
import my.traffic.turk.core.classes.AppTile;
import my.traffic.turk.shared.Intersection;
import my.traffic.turk.shared.Link;
import my.traffic.turk.shared.Maneuver;
import my.traffic.turk.ui.MyMapV2Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDataBase{
	/**
	 * Helper from MyDBhelper.getInstance(); open() asks it for the database handle that all other
	 * methods use.
	 */
	private final MyDBhelper dbhelper;
	/**
	 * Null until open() or setDb() runs, so calling any query or insert first fails with a
	 * NullPointerException.
	 */
	private SQLiteDatabase db;

	//Constructor.
	public MyDataBase(Context c){
		dbhelper = MyDBhelper.getInstance(c);
	}

	public SQLiteDatabase getDb() {
		return db;
	}
	/**
	 * Lets a caller hand in a handle that is already open instead of calling open().
	 */
	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}
	//Closes connection to db.
	public void close(){
		// The field still points at the closed handle afterwards, so open() must run again before
		// this object is reused.
		db.close();
	}

	//Opens connection to db, falling back to a readable one if it can't be written.
	public void open() throws SQLiteException{
		// If the writable database cannot be had, the readable one is used, so later inserts may
		// fail; the insert methods catch SQLiteException and return -1, while the update and
		// delete methods let it propagate.
		try{
			db = dbhelper.getWritableDatabase();
			Log.v("Open","Got writable Database");
		} catch(SQLiteException ex){
			Log.v("Open database exception caught", ex.getMessage());
			db = dbhelper.getReadableDatabase();
		}
	}

	//Drops the ManeuverCountTable table.
	public void dropManeuverCountTable(){
		// IF EXISTS makes each drop a no-op when the table is already gone, so these can be called
		// in any order or repeatedly.
		db.execSQL("DROP TABLE IF EXISTS ManeuverCountTable");
	}

	//Drops the NodesTable table.
	public void dropNodesTable(){
		Log.v("Drop Table", "Nodes Table");
		db.execSQL("DROP TABLE IF EXISTS NodesTable");
	}

	//Drops the ManeuversTable table.
	public void dropManeuversTable(){
		Log.v("Drop Table", "Maneuvers Table");
		db.execSQL("DROP TABLE IF EXISTS ManeuversTable");
	}

	//Drops the LinksTable table.
	public void dropLinksTable(){
		Log.v("Drop Table", "Links Table");
		db.execSQL("DROP TABLE IF EXISTS LinksTable");
	}

	//Drops the CountingNodes table.
	public void dropCountingNodesTable() {
		Log.v("Drop Table", "Counting Nodes Table");
		db.execSQL("DROP TABLE IF EXISTS CountingNodes");
	}
	
	//Drops the Tiles table.
	public void dropTilesTable() {
		Log.v("Drop Table", "Tiles Table");
		db.execSQL("DROP TABLE IF EXISTS Tiles");
	}
	
	//INSERTION METHODS
	
	//Inserts a new maneuverSwipe for counting in the db.
	public long insertManeuverSwipe(long sessionID, long nodeID, long maneuverID, String xcoords, String ycoords, long timestamp){
		// Returns the new row id, or -1 when the insert fails, either through the caught exception
		// or through insert() reporting an error itself.
		long newID;
		try{
			ContentValues newValues = new ContentValues();
			newValues.put("sessionID", sessionID);
			newValues.put("nodeID", nodeID);
			newValues.put("maneuverID", maneuverID);
			newValues.put("xcoords", xcoords);
			newValues.put("ycoords", ycoords);
			newValues.put("timestamp", timestamp);
			// A new swipe starts unacknowledged by both servers, so it is picked up by the fetch
			// for the main connection and for the cloud connection alike.
			newValues.put("main_ack", 0);
			newValues.put("cloud_ack", 0);
			Log.v("MyDataBase:insertManeuverSwipe()", "Inserting: " + maneuverID +", "+xcoords+ ", " + ycoords+ ", "+timestamp);
			newID = db.insert("ManeuverCountTable", null, newValues);
		} catch(SQLiteException ex){
			Log.v("MyDataBase:insertManeuverSwipe()", "Insert into MANEUVER_COUNTS table exception:" + ex.getMessage());
			newID = -1L;
		}
		return newID;
	}

	//Inserts a new node in the db.
	public long insertNode(long nodeID, String nodeName, double latitude, double longitude, int num_in_links, int num_out_links){
		long newID;
		try{
			ContentValues newValues = new ContentValues();
			newValues.put("nodeID", nodeID);
			newValues.put("name", nodeName);
			newValues.put("latitude", latitude);
			newValues.put("longitude", longitude);
			newValues.put("num_in_links", num_in_links);
			newValues.put("num_out_links", num_out_links);

			// With CONFLICT_IGNORE a row that conflicts with an existing one leaves the stored
			// node unchanged, and the call then returns -1, so -1 here does not always mean an
			// error.
			newID = db.insertWithOnConflict("NodesTable", null, newValues, SQLiteDatabase.CONFLICT_IGNORE);
		} catch(SQLiteException ex){
			Log.v("MyDataBase:insertNode()", "Insert into NODES table exception: " + ex.getMessage());
			newID = -1L;
		}
		return newID;
	}

	//Inserts a new maneuver in the db.
	public long insertManeuversForNode(long maneuverID, long fromLinkID, long nodeID, long toLinkID) {
		long newID;
		try {
			ContentValues newValues = new ContentValues();
			newValues.put("maneuverID", maneuverID);
			newValues.put("fromLinkID", fromLinkID);
			newValues.put("nodeID", nodeID);
			newValues.put("toLinkID", toLinkID);
			// Same ignore rule as for nodes: a maneuver that is already stored is kept as it is
			// and -1 is returned.
			newID = db.insertWithOnConflict("ManeuversTable", null, newValues, SQLiteDatabase.CONFLICT_IGNORE);
		} catch(SQLiteException ex) {
			Log.v("MyDataBase:insertManeuversForNode()", "Insert into MANEUVERS table exception: " + ex.getMessage());
			newID = -1L;
		}	
		return newID;		
	}

	//Inserts a new link in the db.
	public long insertLinksForNode(long linkID, long originNodeID, long destNodeID, float begin_angle, float end_angle, String name) {
		long newID;
		try {
			ContentValues newValues = new ContentValues();
			newValues.put("linkID", linkID);
			newValues.put("originNodeID", originNodeID);
			newValues.put("destNodeID", destNodeID);
			newValues.put("begin_angle", begin_angle);
			newValues.put("end_angle", end_angle);
			newValues.put("linkName", name); 
			// CONFLICT_REPLACE deletes a conflicting row and inserts this one, so links downloaded
			// again overwrite the stored angles and names.
			newID = db.insertWithOnConflict("LinksTable", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException ex) {
			Log.v("MyDataBase:insertLinksForNode()", "Insert into LINKS table exception: " + ex.getMessage());
			newID = -1L;
		}	
		return newID;		
	}

	//Inserts a new counting node in the db.
	public long insertCountingNode(long id, String name, long link1_id,
			long link2_id, double latitude, double longitude) {
		long newID;
		try {
			ContentValues newValues = new ContentValues();
			newValues.put("counting_node_id", id);
			newValues.put("name", name);
			newValues.put("link1_id", link1_id);
			newValues.put("link2_id", link2_id);
			newValues.put("longitude", longitude);
			newValues.put("latitude", latitude);
			// Replaces on conflict, so the latest download of a counting node wins.
			newID = db.insertWithOnConflict("CountingNodes", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException ex) {
			Log.v("MyDataBase:insertCountingNode()", "Insert into COUNTING NODES table exception: " + ex.getMessage());
			newID = -1L;
		}	
		return newID;		
	}
	
	//Inserts a new tile in the db.
	public long insertTile(int x, int y, String nodeIDs, String linkIDs, String countingNodeIDs) {
		long newID;
		try {
			ContentValues newValues = new ContentValues();
			newValues.put("tileXCoord", x);
			newValues.put("tileYCoord", y);
			newValues.put("nodes", nodeIDs);
			newValues.put("links", linkIDs);
			newValues.put("countingNodes", countingNodeIDs);
			// Replacing means that loading a tile again overwrites its stored node, link and
			// counting node ID lists.
			newID = db.insertWithOnConflict("Tiles", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException sqle) {
			Log.v("MyDataBase:insertTile()", "Insert into TILES table exception: " + sqle.getMessage());
			newID = -1L;
		}
		return newID;
	}
	
	//UPDATING METHODS

	//Updates an existing node in the db with its name and link counts.
	public int updateIntersection(long nodeID, String intersectionName, int num_in_links, int num_out_links){		
		ContentValues updatedValues = new ContentValues();
		updatedValues.put("name", intersectionName);
		updatedValues.put("num_in_links", num_in_links);
		updatedValues.put("num_out_links", num_out_links);
		// Returns the number of rows changed, which is 0 when no node with that ID is stored;
		// exceptions are not caught here.
		return db.update("NodesTable", updatedValues, "nodeID = " + nodeID, null);
	}


	//DELETION METHODS.

	//Deletes a maneuverCount row from the db, given its keyID.
	public int deleteManeuverCount(int keyID){
		// Returns how many rows were removed, which is 0 when the id is not present.
		return db.delete("ManeuverCountTable", "id = " + keyID, null);
	}

	//Deletes a Tile
	public int deleteTile(int x, int y) {
		return db.delete("Tiles", "tileXCoord = " + x + " AND tileYCoord = " + y, null);
	}
	
	//QUERY METHODS
	//Returns a rawQuery fetching tiles with given x and y coordinates.
	public Cursor fetchTile(int x, int y) {
		// The caller owns the returned cursor and must close it.
		String query = "SELECT * FROM Tiles WHERE tileXCoord = " + x + " AND tileYCoord = " + y;
		return db.rawQuery(query, null);
	}
	
	//Fetches all stored ManeuverCounts in the ManeuverCountTable table.
	public Cursor fetchAllManeuverCounts(){
		// Rows come back ordered by id; the caller must close the cursor.
		return db.query("ManeuverCountTable", null, null, null, null, null, "id");
	}

	//Returns true if ManeuverCountTable is empty. False otherwise.
	public boolean isEmpty(){
		// Counts the rows by fetching their ids and closes the cursor before returning.
		Cursor c = db.query("ManeuverCountTable", new String[]{"id"}, null, null, null, null, "id");
		boolean empty = (c.getCount()==0);
		c.close();
		return empty;
	}

	//Returns count of how many ManeuverCounts are stored in the ManeuverCountTable table.
	public int numManeuverCounts(){
		Cursor c = db.query("ManeuverCountTable", new String[]{"id"}, null, null, null, null, "id");
		int num = c.getCount();
		c.close();
		return num;
	}
	
	/**
	 * Counts the swipes that the given connection has not acknowledged yet. A connection of any
	 * type other than main or cloud returns 0 without running a query.
	 */
	public int numManeuverCountsForConnection(ServerConnection connection) {
		int num = 0;
		String whereClause = null;
		if(connection.getConnectionType() == ServerConnection.MAIN_CONNECTION) {
			Log.v("MyDataBase:numManCountsForConnection()", "Counting remaining swipes for main server");
			whereClause = "main_ack=0";
		}else if(connection.getConnectionType() == ServerConnection.CLOUD_CONNECTION) {
			Log.v("MyDataBase:numManCountsForConnection()", "Counting remaining swipes for cloud server");
			whereClause = "cloud_ack=0";
		} else {
			Log.v("MyDataBase:numManCountsForConnection()", "Counting swipes for some other connection??");
			return num;
		}
		Cursor c = db.query("ManeuverCountTable",new String[]{"id"}, whereClause, null, null, null, "id");
		num = c.getCount();
		c.close();
		return num;
	}
	
	
	//Fetches top n ManeuverCounts from the ManeuverCountTable table based on ID
	//that the given connection has not yet acknowledged.
	public Cursor fetchFirstNManeuverCounts(int n, ServerConnection connection){
		// For a connection of neither type the where clause stays null, so unacknowledged and
		// acknowledged rows are all returned. The limit caps the result: with n = 50 at most the
		// 50 lowest ids come back.
		String whereClause = null;
		if(connection.getConnectionType() == ServerConnection.MAIN_CONNECTION) { whereClause = "main_ack=0"; }
		if(connection.getConnectionType() == ServerConnection.CLOUD_CONNECTION) { whereClause = "cloud_ack=0"; }
		return db.query("ManeuverCountTable", null, whereClause, null, null, null, "id", Integer.toString(n));
	}	
	
	//Deletes the first n ManeuverCounts from the ManeuverCountTable table based on ID.
	@Deprecated
	public void deleteFirstNManeuverCounts(int n){
		// Deletes the n rows with the lowest ids, whatever their acknowledgement flags; for
		// example, n = 10 removes ids in the first ten positions of the id order.
		String deleteFirstNRows = "DELETE FROM ManeuverCountTable " +
				"WHERE id in (SELECT id FROM ManeuverCountTable ORDER BY id LIMIT "
				+ n + ");";
		Log.v("Delete Query", deleteFirstNRows);
		Cursor c = db.rawQuery(deleteFirstNRows, null);
		// rawQuery only prepares the statement, and moving the cursor is what makes the DELETE
		// actually run.
		c.moveToFirst();
		c.close();
	}
	
	//Marks the ManeuverCounts with id up to max_id as acknowledged by the given connection,
	//then deletes those acknowledged by every server in use.
	public void ackFirstManeuverCounts(long max_id, ServerConnection connection){
		// Sets this connection's flag on every row with id <= max_id, then deletes all rows that
		// are fully acknowledged. A connection of any other type returns before anything is
		// changed.
		int num;
		ContentValues ackVals = new ContentValues();
		if(connection.getConnectionType() == ServerConnection.MAIN_CONNECTION) {
			ackVals.put("main_ack", 1);
			Log.v("MyDataBase:ackFirstManeuverCounts()", "Main server ack.");
		}else if(connection.getConnectionType() == ServerConnection.CLOUD_CONNECTION) {
			ackVals.put("cloud_ack", 1);
			Log.v("MyDataBase:ackFirstManeuverCounts()", "Cloud server ack.");
		} else {
			Log.v("MyDataBase:ackFirstManeuverCounts()", "Ack from some other server connection??");
			return;
		}
		// Rows already acknowledged by this server are counted again, so num can exceed the number
		// of newly sent swipes; for example, max_id = 120 touches every row with an id up to 120.
		String whereClause = "id<=" + max_id;
		num = db.update("ManeuverCountTable", ackVals, whereClause, null);
		if(connection.getConnectionType() == ServerConnection.MAIN_CONNECTION) {
			Log.v("MyDataBase:ackFirstManeuverCounts()", "Main Acked " + num + " MCs");
		}
		if(connection.getConnectionType() == ServerConnection.CLOUD_CONNECTION) {
			Log.v("MyDataBase:ackFirstManeuverCounts()", "Cloud Acked " + num + " MCs");
		}
		
		String delWhereClause;
		// When the cloud is in use, a row acknowledged only by the main server stays in the table
		// until the cloud acknowledges it too; otherwise the main flag alone is enough for
		// deletion.
		if(ServerConnection.useCloud)
			delWhereClause = "main_ack=1 AND cloud_ack=1";
		else
			delWhereClause = "main_ack=1";
		// The delete covers the whole table, not only the rows just updated, so rows left over
		// from earlier acks are removed as well.
		num = db.delete("ManeuverCountTable", delWhereClause, null);
		Log.v("MyDataBase:ackFirstManeuverCounts()", "Deleted " + num + " MCs");
	}
	

	public Cursor fetchNodesAround(double latitude, double longitude, double radius){
		// Uses a square of plus or minus radius around the point, in the same units as the stored
		// coordinates; for example, latitude 40 with radius 0.01 matches 39.99 through 40.01,
		// inclusive.
		String fetechNodes = " SELECT * FROM NodesTable WHERE "
		+" (latitude BETWEEN " +(latitude - radius)+" AND "+ (latitude + radius)+") AND "
		+ "(longitude BETWEEN "+(longitude - radius)+" AND "+ (longitude + radius)+")";
		return db.rawQuery(fetechNodes, null);
	}

	public Cursor fetchNodesWithin(double bottomLeftLatitude,double bottomLeftLongitude,
			double topRightLatitude, double topRightLongitude){
		// BETWEEN needs the lower bound first, so bottom-left values must be smaller than
		// top-right ones or the query returns nothing.
		String fetechNodes = " SELECT * FROM NodesTable WHERE "
				+" (latitude BETWEEN " +(bottomLeftLatitude)+" AND "+ topRightLatitude+") AND "
				+ "(longitude BETWEEN "+(bottomLeftLongitude)+" AND "+ topRightLongitude+")";
		return db.rawQuery(fetechNodes, null);
	}

	public Cursor fetchCountingNodesWithin(double bottomLeftLatitude,double bottomLeftLongitude,
			double topRightLatitude, double topRightLongitude){
		// Same box test as for nodes, applied to the CountingNodes table and its latitude and
		// longitude columns.
		String fetechNodes = " SELECT * FROM CountingNodes WHERE "
				+" (latitude BETWEEN " +(bottomLeftLatitude)+" AND "+ topRightLatitude+") AND "
				+ "(longitude BETWEEN "+(bottomLeftLongitude)+" AND "+ topRightLongitude+")";
		return db.rawQuery(fetechNodes, null);
	}
	
	//Attaches to each given intersection the links that start or end at it.
	public void addLinksToNodes(List<Intersection> intersections) {
		// Builds an ID list such as "(12,15,20)" so that one query fetches every link touching any
		// of the given intersections, instead of one query per node.
		boolean first = true;
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		// Keyed by ID, so if a node and a counting node share an ID, the one added later replaces
		// the other and only it receives links.
		Hashtable<Long,Intersection> idMap = new Hashtable<Long,Intersection>();
		for(Intersection intersection : intersections) {
			idMap.put(intersection.getID(), intersection);
			if(first) {
				sb.append(intersection.getID());
			}else {
				sb.append(",");
				sb.append(intersection.getID());
			}
			first = false;
		}
		sb.append(")");
		String idListString = sb.toString();
		String whereClause = "originNodeID IN " + idListString + " OR destNodeID IN " + idListString;
		Cursor c = db.query("LinksTable", null, whereClause, null, null, null, null);
		if (c.moveToFirst())
		{
			do {
				long linkID = c.getLong(c.getColumnIndex("linkID"));
				long originNodeID = c.getLong(c.getColumnIndex("originNodeID"));
				long destNodeID = c.getLong(c.getColumnIndex("destNodeID"));
				float begin_angle = c.getFloat(c.getColumnIndex("begin_angle"));
				float end_angle = c.getFloat(c.getColumnIndex("end_angle"));
				String linkName = c.getString(c.getColumnIndex("linkName")); 
				// One Link object is shared: it is added to the origin and to the destination
				// whenever both are in the map.
				Link l = new Link(linkID,originNodeID,destNodeID,begin_angle,end_angle, linkName);
				Intersection orig = idMap.get(originNodeID);
				if(orig != null) {
					orig.getLinks().add(l);
				}
				Intersection dest = idMap.get(destNodeID);
				if(dest != null) {
					dest.getLinks().add(l);
				}
			} while(c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Returns every stored node; the caller closes the cursor.
	 */
	public Cursor fetchAllNodes() {
		return getDb().query("NodesTable", null, null, null, null, null, null, null);
	}
	
	public Cursor fetchAllCountingNodes() {
		return getDb().query("CountingNodes", null, null, null, null, null, null, null);
	}
	
	public Cursor fetchLinksForNode(long nodeID){
		// The ID is passed as a bound argument for both placeholders, so the query matches links
		// that leave or enter the node.
		String whereClause = "originNodeID =?  OR destNodeID =?";
		String[] args = {nodeID + "",nodeID + ""};
		return db.query("LinksTable", null, whereClause, args, null, null, null);
	}

	public Cursor fetchLinksForCountingNode(long link1_id, long link2_id) {
		// Returns at most the two links whose IDs are given, fewer if some are not stored.
		String whereClause = "linkID =?  OR linkID =?";
		String[] args = {link1_id + "", link2_id + ""};
		return db.query("LinksTable", null, whereClause, args, null, null, null);
	}
	
	public Cursor fetchManeuversForNode(long nodeID){
		// The node ID is bound as a string argument; the caller closes the cursor.
		return db.rawQuery("SELECT * FROM ManeuversTable WHERE nodeID =?", new String[]{Long.toString(nodeID)});
	}

	/**
	 * This method gets all nodes and counting nodes within this bounding box from the local db
	 * (all of them when the box is all zeros), attaches their links, sorts them around the box center
	 * and fills the given list with those that can be counted.
	 */

	public synchronized void loadIntersectionsWithinBoundingBox(double bottomLeftLatitude,double bottomLeftLongitude,
			double topRightLatitude, double topRightLongitude, 
			MyMapV2Activity.LoadNodesInBackground task, ArrayList<Intersection> intersections){

		ArrayList<Intersection> inter = new ArrayList<Intersection>();
		long startTime = System.currentTimeMillis();
		Cursor c;
		// A box that is zero in all four values means no bounds, so every stored node is read
		// instead of a box query.
		if(bottomLeftLatitude == 0 && bottomLeftLongitude == 0 && topRightLatitude == 0 && topRightLongitude == 0) {
			c = fetchAllNodes();
		} else {
			c = fetchNodesWithin(bottomLeftLatitude,bottomLeftLongitude, topRightLatitude, topRightLongitude);		
		}
		
		Log.v("MyDB:loadIntersectionsWithinBBox()", "Fetched = "+c.getCount()+", Time to Fetch = "+(System.currentTimeMillis() - startTime));

		long nodeTime;
		// The timer restarts so the later log line measures the time spent building objects and
		// fetching links.
		startTime = System.currentTimeMillis();
		long actualFetchTime=0;

		if (c.moveToFirst())
		{
			do {
				long nodeID = c.getLong(c.getColumnIndex("nodeID"));
				double nodeLatitude = c.getDouble(c.getColumnIndex("latitude")); 
				double nodeLongitude = c.getDouble(c.getColumnIndex("longitude"));
				String name = c.getString(c.getColumnIndex("name")); 
				c.getInt(c.getColumnIndex("num_in_links"));
				c.getInt(c.getColumnIndex("num_out_links"));

				Intersection node = new Intersection(nodeID, nodeLatitude,nodeLongitude,name);

				inter.add(node);
				// Cancellation is checked after each row. Returning here leaves the caller's list
				// untouched, because it is cleared only at the end.
				if(task != null){
					if(task.isCancelled()){
						Log.v("MyDatabase:loadIntersectionsWithinBBox","asynctask cancelled");
						c.close();
						return;
					}
				}
			}
			while(c.moveToNext());
		}

		c.close();
		nodeTime = System.currentTimeMillis();
		if(bottomLeftLatitude == 0 && bottomLeftLongitude == 0 && topRightLatitude == 0 && topRightLongitude == 0) {
			c = fetchAllCountingNodes();
		} else {
			c = fetchCountingNodesWithin(bottomLeftLatitude, bottomLeftLongitude, topRightLatitude, topRightLongitude);
		}

		Log.v("MyDatabase:loadIntersectionsWithinBBox","CountingNodes Fetched = "+c.getCount());

		if (c.moveToFirst()){
			do {
				long id = c.getLong(c.getColumnIndex("counting_node_id"));
				String name = c.getString(c.getColumnIndex("name")); 
				long link1_id = c.getLong(c.getColumnIndex("link1_id"));
				long link2_id = c.getLong(c.getColumnIndex("link2_id"));
				double longitude = c.getDouble(c.getColumnIndex("longitude"));
				double latitude = c.getDouble(c.getColumnIndex("latitude"));
				Intersection node = new Intersection(id, latitude,longitude, name);
				// Marks the object as a counting node and keeps its two link IDs.
				node.setCountingNode(true);
				node.setCn_link1_id(link1_id);
				node.setCn_link2_id(link2_id);
				inter.add(node);

				if(task != null && task.isCancelled()){
					Log.v("MyDatabase:loadIntersectionsWithinBBox","asynctask cancelled");
					c.close();
					return;
				}
			}
			while(c.moveToNext());
		}
		c.close();
		// Links are attached only after both lists are built, so counting nodes also receive the
		// links whose origin or destination matches their ID.
		addLinksToNodes(inter);
		long endTime = System.currentTimeMillis();
		Log.v("MyDatabase:loadIntersectionsWithinBBox","Query took "+(endTime - startTime)+" ms, of which "+(endTime-nodeTime)+" involved Link queries.");
		Log.v("MyDatabase:loadIntersectionsWithinBBox","Actual Cursor Fetch time = "+actualFetchTime+" ms");
		// The comparator is built from the box centre; for the all-zero box that centre is (0, 0).
		Collections.sort(inter,(new Intersection()).new IntersectionsComparator(
				(bottomLeftLatitude+topRightLatitude)/2, (bottomLeftLongitude+topRightLongitude)/2));
		Log.v("MyDatabase:loadIntersectionsWithinBBox","Returning from Synchronized method as nodes have been loaded");
		// The output list is replaced only here, after every query has finished, and synchronized
		// allows only one load at a time on this object.
		intersections.clear();
		for(Intersection i : inter){
			// Street names are set from the attached links before canBeCounted() decides whether
			// the intersection is kept.
			i.setStreetNames(i.getLinks());
			if(i.canBeCounted()) {
				intersections.add(i);
			}
		}
	}
	
	/**
	 * 
	 * @param node
	 * @return Returns an ArrayList of Maneuvers stored in the local DB for a specific node.
	 */
	public ArrayList<Maneuver> createManeuverObjectsFromManeuversInLocalDB(Intersection node){

		// Reads every stored maneuver of this node by ID and turns each row into a Maneuver; the
		// list is empty when none are stored.
		Cursor c = fetchManeuversForNode(node.getID());

		ArrayList<Maneuver> maneuvers = new ArrayList<Maneuver>();
		if(c.moveToFirst()){
			do{
				long manID = c.getLong(c.getColumnIndex("maneuverID"));
				long fromLinkID = c.getLong(c.getColumnIndex("fromLinkID"));
				long nodeID = c.getLong(c.getColumnIndex("nodeID"));
				long toLinkID = c.getLong(c.getColumnIndex("toLinkID"));
				maneuvers.add(new Maneuver(manID,fromLinkID,nodeID,toLinkID));
			}
			while(c.moveToNext());
		}

		c.close();
		return maneuvers;
	}

	/*
	 * Load Maneuvers into the local DB from the maneuvers being passed as JSON objects from the server
	 */
	public ArrayList<Maneuver> loadManeuversIntoLocalDB(JSONArray finalResult) throws JSONException {

		ArrayList<Maneuver> maneuvers = new ArrayList<Maneuver>();
		JSONObject maneuver;
		// All inserts share one transaction. If any object lacks a field, getLong throws
		// JSONException and endTransaction rolls back every row inserted in this call.
		getDb().beginTransaction();
		try{
		for(int i = 0; i<finalResult.length();i++){
			maneuver = finalResult.getJSONObject(i);
			maneuvers.add(new Maneuver(maneuver.getLong("id"), maneuver.getLong("fromLinkID"),
										maneuver.getLong("nodeID"), maneuver.getLong("toLinkID")));
			// Insert failures are caught inside insertManeuversForNode, so they do not abort the
			// transaction, and already stored maneuvers are ignored.
			insertManeuversForNode(maneuver.getLong("id"), maneuver.getLong("fromLinkID"),
					maneuver.getLong("nodeID"), maneuver.getLong("toLinkID"));

		}
		getDb().setTransactionSuccessful();
		}finally{
		getDb().endTransaction();
		}
		return maneuvers;
	}

	public boolean isTileLoaded(double latitude, double longitude) {
		// Converts the point into tile coordinates with AppTile, then checks whether a row for
		// that tile exists.
		AppTile tile = AppTile.getTile(latitude, longitude);
		int x = tile.getX();
		int y = tile.getY();
		String query = "SELECT * FROM Tiles WHERE tileXCoord = " + x + " AND tileYCoord = " + y + ";";
		Log.v("MyDataBase:isTileLoaded()", "Select Tile Query = " + query);
		Cursor c = db.rawQuery(query, null);
		int count = c.getCount();
		c.close();
		return count > 0;
	}

	/**
	* Deletes the nodes with the given comma-separated IDs from the Local DB.
	*/
	public void deleteNodes(String nodeIDs) {
		// nodeIDs must already be a comma-separated list such as "12,15,20", because it is placed
		// directly inside the IN clause.
		String query = "DELETE FROM NodesTable WHERE nodeID IN (" + nodeIDs + ");";
		Log.v("MyDataBase:deleteNodes()", "Delete Multiple Nodes Query = " + query);
		db.execSQL(query);
	}
	/**
	* Deletes the links with the given comma-separated IDs from the Local DB.
	*/
	public void deleteLinks(String linkIDs) {
		// Same list format as deleteNodes, matched against linkID.
		String query = "DELETE FROM LinksTable WHERE linkID IN (" + linkIDs + ");";
		Log.v("MyDataBase:deleteLinks()", "Delete Multiple Links Query = " + query);
		db.execSQL(query);
	}
	/**
	* Deletes the CountingNodes with the given comma-separated IDs from the Local DB.
	*/
	public void deleteCountingNodes(String countingNodeIDs) {
		// Same list format, matched against counting_node_id.
		String query = "DELETE FROM CountingNodes WHERE counting_node_id IN (" + countingNodeIDs + ");";
		Log.v("MyDataBase:deleteCountingNodes()", "Delete Multiple Counting Nodes Query = " + query);
		db.execSQL(query);
	}

}
