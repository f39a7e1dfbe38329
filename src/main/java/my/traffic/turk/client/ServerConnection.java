package my.traffic.turk.client;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import my.traffic.turk.GeometryInstanceCreator;
import my.traffic.turk.MyDataBase;
import my.traffic.turk.core.classes.AppTile;
import my.traffic.turk.shared.ControlMessage;
import my.traffic.turk.shared.CountingNode;
import my.traffic.turk.shared.Device;
import my.traffic.turk.shared.Link;
import my.traffic.turk.shared.ManeuverCount;
import my.traffic.turk.shared.Node;
import my.traffic.turk.shared.Session;
import my.traffic.turk.shared.SessionUpdate;
import my.traffic.turk.shared.Tile;
import my.traffic.turk.shared.User;

import org.postgis.Geometry;
import org.postgis.Point;

/**
 * Client side of the line-based JSON protocol: every message is one JSON object per line, and the
 * socket object doubles as the lock that keeps one request/response exchange from interleaving
 * with another.
 */
public class ServerConnection {

	/**
	 * Milliseconds: 1000*60*10 = 600000, the idle window used by recentlyUsed().
	 */
	private static final long DISCONNECT_PERIOD = 1000*60*10; //10 Minutes
	public static final int MAIN_CONNECTION = 1, CLOUD_CONNECTION = 2; //Types of connection.
	
	private static String SERVER_IP = "main-server.example";
	private static int SERVER_PORT = 7895;
	
	private static String CLOUD_IP = "cloud-server.example";
	private static int CLOUD_PORT = 7893;
	public static boolean useCloud = false; //Setting specifying if we are using the cloud or not.
	
	public static final int 
		CONNECTION_ERROR = -1, //An error having to do with communication with the server happened.
		TILE_NOT_ON_SERVER = 3, //The tile is simply not stored on the server (now or ever).
		TILE_CACHED = 4; //The requested tile has been fulfilled.
	
	/**
	 * Read timeout after login succeeds; during the login exchange the shorter
	 * SOCKET_CONNECT_TIMEOUT applies instead.
	 */
	public static final int SOCKET_TIMEOUT = 120000; //2 minute timeout
	public static final int SOCKET_CONNECT_TIMEOUT = 5000;
	
	private User user;
	public Socket sock;
	public PrintWriter sockWriter;
	public BufferedReader sockReader;
	public Gson gson;
	public boolean isLoggedIn;
	public StorageInterface storage;
	public SessionUpdate currentUpdate;
	
	//variables related to the enviroment
	private static String deviceUuid;
	public static Point current_gps_coords;
	public static float current_heading;
	private static double screenWidth, screenHeight;
	
	private static int appVersion = -1;
	
	private boolean isTest = false; 
	private long lastUsed = 0;
	private String address;
	private int port_num;
	
	private int connectionType;
	
	/**
	 * Create a connection object.
	 * @param type : The type of connection. Either {@link #MAIN_CONNECTION} or {@link #CLOUD_CONNECTION}.
	 */
	public ServerConnection(int type)
	{
		connectionType = type;
	}
	
	public int getConnectionType()
	{
		return connectionType;
	}
	
	public void setConnectionType(int type)
	{
		connectionType = type;
	}
	
	/**
	 * TEST CONSTRUCTOR
	 * The advantage to the test constructor is that it doesn't need an android context (Which you can't get in a test case)
	 * @param u : The user who is using it - must have a way for the user to get an ID
	 */
	public ServerConnection(User u)
	{
		user = u;
		sock = null;
		sockWriter = null;
		sockReader = null;		
		gson = new Gson();
		isLoggedIn = false;
		
		storage = new MainMemStorage();
		isTest = true;
	}
	

	public ServerConnection(User u, MyDataBase mdb, String name, int type) {
		this.connectionType = type;
		user = u;
		sock = null;
		sockWriter = null;
		sockReader = null;		
		gson = new Gson();
		isLoggedIn = false;
		
		storage = new LocalDBStorage(mdb,this);
		currentUpdate = new SessionUpdate();
		
		isTest = false;
	}	

	private Device generateDevice()
	{
		Device d = new Device();
		// Only the part before the first '-' is kept, e.g. "3.4.0-abc" gives "3.4.0".
		String[] version = System.getProperty("os.version").split("-");
		String phoneFirmwareVersion = version[0];
		d.setDevice_firmware_version(phoneFirmwareVersion);
		d.setDevice_name(Build.MANUFACTURER+" "+Build.MODEL+" "+Build.PRODUCT);
		d.setDevice_platform(Build.VERSION.RELEASE);
		d.setApp_version("1");
		d.setUuid(deviceUuid);
		d.setScreen_landscape_width(screenWidth);
		d.setScreen_landscape_height(screenHeight);
		return d;
	}

	/**
	 * A cloud connection is only opened while useCloud is set; otherwise, or for any other type,
	 * nothing is attempted and false is returned.
	 */
	public boolean startConnection() {
		boolean connected = false;
		if(connectionType == MAIN_CONNECTION )
		{
			address = SERVER_IP;
			port_num = SERVER_PORT;
			connected = connect();
			Log.v("ServerConnection:startConnections","connected_main="+connected);
			
		}
		else if(connectionType == CLOUD_CONNECTION && useCloud)
		{
			address = CLOUD_IP;
			port_num = CLOUD_PORT;
			connected = connect();
			Log.v("ServerConnection:startConnections","connected_cloud="+connected);
		}
		return connected;
	}
	
	/**
	 * Login handshake order is fixed: control message 1, then the user, then the device, each on
	 * its own line, then one reply line. Returns true whenever a reply line arrived, even if it
	 * was not a login success; check isLoggedIn for the login result.
	 */
	public boolean connect() {
		Log.v("ServerConnection:connect","Connecting to "+address+":"+port_num);
		boolean connected = false;
		try {
			// A socket left by an earlier or failed login is closed before a new one replaces it.
			if(sock != null)
				sock.close();
			sock = new Socket();
			// The short timeout also bounds the wait for the login reply, so an unresponsive
			// server fails in 5 seconds rather than 2 minutes.
			sock.setSoTimeout(SOCKET_CONNECT_TIMEOUT);
			sock.connect(new InetSocketAddress(address,port_num),SOCKET_CONNECT_TIMEOUT);
			sockWriter = new PrintWriter(sock.getOutputStream());
			sockReader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			
			
			String json;
			ControlMessage cm;
				// Held for the whole handshake, including the outdated-tile lines, so no other
				// request can read those lines as its own reply.
				synchronized(sock)
				{
				//Write the initial login message
				cm = new ControlMessage(ControlMessage.USER_LOGIN);
				json = gson.toJson(cm);
				sockWriter.println(json);
	
				json = gson.toJson(user);
				sockWriter.println(json);
	
				Device d;
				if(!isTest)
				{
					d = generateDevice();
				}
				else
				{
					// Test connections send an empty device because generateDevice() reads Android
					// Build fields.
					d = new Device();
				}
				
				json = gson.toJson(d);
				sockWriter.println(json);
				
				sockWriter.flush();
				
				//Listen for the response to the initial login message
				String line = sockReader.readLine();
				
				if(line == null)
				{
					disconnect();
				}
				else
				{
					cm = gson.fromJson(line,ControlMessage.class);
					if(cm.type == ControlMessage.USER_ACCEPT) //login succeeded
					{
						sock.setSoTimeout(SOCKET_TIMEOUT);
						
						// We might have changed users, i.e. the current update user id
						// might no longer be valid.  Update it.
						if(currentUpdate != null)
						{
							currentUpdate.setUser_id(user.getUser_id());
						}
						
						
						Log.v("Sockread","Reading "+cm.numOutdatedTiles+" outdated tiles.");
						// Exactly numOutdatedTiles lines follow the reply and must all be consumed
						// before any other exchange, or they would be read as the next response.
						for(int i = 0;i<cm.numOutdatedTiles;i++)
						{
							line = sockReader.readLine();
							if(line == null)
							{
								disconnect();
								return false;
							}
							Tile t = gson.fromJson(line, Tile.class);
							
							//need to convert the grid_x and grid_y to app tile coordinates
							int left = t.getGrid_x()*5;
							int top = t.getGrid_y()*5;
							for(int x = 0;x<5;x++)
							{
								for(int y = 0;y<5;y++)
								{
									storage.deleteTile(left+x, top+y); //crude way to delete the tiles, but it works.
								}
							}
						}
						// Kept when the reply carries one; otherwise it stays -1 (unknown).
						if(cm.appVersion > 0)
						{
							appVersion = cm.appVersion;
						}
						isLoggedIn = true;
					}
					else
					{
						disconnect();
					}
					
					//Confirm that we're done
					cm = new ControlMessage(ControlMessage.ACK);
					json = gson.toJson(cm);
					sockWriter.println(json);
					sockWriter.flush();
					
					connected = true;
				}
			}
			
		} catch (IOException e) {
			Log.v("ServerConnection:connect","Connecting IOException "+e.getMessage());
			e.printStackTrace();
			disconnect();
		} catch (JsonSyntaxException e) {
			Log.v("ServerConnection:connect","Connecting - JSON Syntax Exception "+e.getMessage());
			disconnect();
		}
		
		return connected;
	}
	
	/**
	 * Only clears the login flag; the socket and its streams stay open until connect replaces them.
	 */
	public void disconnect() {
		isLoggedIn = false;
	}
	
	/*PROTOCOL FLOW:
	 * Client Login - Client connects to host and port and sends its user and device info. Server responds w/ login result.
	 * Client Requests Tile - Client sends usual tile request. Server responds with the tile. Client then sends TileACK, which is a controlMessage type 10
	 */
	
	@Deprecated
	public boolean startSession(Session session) {
		boolean started = false;
		ControlMessage msg = new ControlMessage(ControlMessage.NEW_SESSION);
		String json;
		
		try {
			//Send the initial message that we're starting a session
			
			json = gson.toJson(msg);
			sockWriter.println(json);
			
			// The server assigns the session id, so the copy leaves it out and the id is taken
			// from the server's reply.
			Session cpySession = new Session();
			cpySession.setNode_id(session.getNode_id());
			cpySession.setBatteryLife(session.getBatteryLife());
			cpySession.setUser_id(session.getUser_id());
			cpySession.setUsername(session.getUsername());
			
			//Send the session to the server (except the ID)
			json = gson.toJson(cpySession);
			sockWriter.println(json);
			
			sockWriter.flush();
				
			String line;
			
			
			line = sockReader.readLine();
			
			if(line == null)
			{
				disconnect();
			}
			else
			{
				
				//get the server copy of the session
				Session svrSession = gson.fromJson(line, Session.class);
				
				// Now receive the ID from the server, and set our id to it.
				session.setId(svrSession.getId());
				currentUpdate.setSession_id(session.getId());
				Log.v("sessionstart", "Session ID set to "+session.getId());
				
				//ack that we set the session id
				ControlMessage ackMsg = new ControlMessage(ControlMessage.ACK);
				json = gson.toJson(ackMsg);
				sockWriter.println(json);
				sockWriter.flush();
				
				started = true;
			}
		} catch (IOException e) {
			Log.v("Debug","Session IOException (probably timeout");
			disconnect();
		} catch (JsonSyntaxException e) {
			Log.v("Debug","Session - JSON Syntax Exception");
			disconnect();
		}
		return started;
	}
	
	/**
	 * Requests the tile from the server and stores its nodes, links and counting nodes
	 * in the local storage.
	 * 
	 * @param x : The X coordinate that the tile is retrieved from
	 * @param y : The Y coordinate that the tile is retrieved from
	 * @return -1 on connection error, 3 if the tile is not on the server, or 4 once the tile is cached
	 */
	public int getTile(int x, int y)
	{	
		// Marked as used even when the call fails for not being logged in.
		markUsed();

		// This check also protects the synchronized block below, since sock is null until a
		// connection is made.
		if(!isLoggedIn)
		{
			Log.v("ServerConnection:getTile()","CONNECTION_ERROR: isLoggedIn == false");
			return CONNECTION_ERROR;
		}
		
		synchronized(sock)
		{
		//Send the tile query to the server
		ControlMessage cm = ControlMessage.generateTileQuery(x, y);
		String json = gson.toJson(cm);
		
		sockWriter.println(json);
		sockWriter.flush();
	    Log.v("ServerConnection:getTile()",json);
		try{
			String str;
			str = sockReader.readLine();
			if(str == null)
			{
				disconnect();
				Log.v("ServerConnection:getTile()","CONNECTION_ERROR: str == null");
				return CONNECTION_ERROR;
			}
			else
			{
				cm = gson.fromJson(str, ControlMessage.class);
				// Type 6 means no tile on the server and still needs an ACK; type 5 means the
				// contents follow. Any other type returns with no ACK sent and the login flag left
				// set.
				if(cm.type == ControlMessage.TILE_REJECT)
				{
					//No tile on server
					//Send ACK
					json = gson.toJson(new ControlMessage(ControlMessage.ACK));
					sockWriter.println(json);
					sockWriter.flush();
					return TILE_NOT_ON_SERVER;
				}
				else if(cm.type == ControlMessage.TILE_REPLY)
				{
					//The tile's contents follow
				}
				else
				{
					return CONNECTION_ERROR;
				}
				
				//Now just send it to the database.
				String nodeIDs = "", linkIDs = "", countingNodeIDs = "";
				Log.v("Sockread","Reading "+cm.numNodes+" nodes.");
				for(int i = 0;i<cm.numNodes;i++)
				{
					str = sockReader.readLine();
					if(str == null)
					{
						disconnect();
						Log.v("ServerConnection:getTile()","CONNECTION_ERROR: str == null while reading nodes");
						return CONNECTION_ERROR;
					}
					Node n = gson.fromJson(str, Node.class);
					storage.insertNode(n);
					
					// Builds a comma-separated id list with no trailing comma, e.g. ids 7, 8, 9
					// give "7,8,9"; zero nodes give "".
					if(i == cm.numNodes-1)
					{
						nodeIDs += n.getId();
					}
					else
					{
						nodeIDs += n.getId()+",";
					}
					
					if(i % 100 == 0)
					{
						Log.v("Sockread","Reading Node "+i);
					}
				}
				
				Log.v("ServerConnection:getTile()","NodeIDs = " + nodeIDs);
				
				Log.v("Sockread","Reading "+cm.numLinks+" links.");
				for(int i = 0;i<cm.numLinks;i++)
				{
					str = sockReader.readLine();
					if(str == null)
					{
						disconnect();
						Log.v("ServerConnection:getTile()","CONNECTION_ERROR: str == null while reading links");
						return CONNECTION_ERROR;
					}
					
					// Links carry PostGIS geometry, which needs the custom adapter; this local
					// gson shadows the field only inside this loop.
					Gson gson = new GsonBuilder().registerTypeAdapter(Geometry.class, new GeometryInstanceCreator()).create();
					Link l = gson.fromJson(str, Link.class);
					
					storage.insertLink(l);
					
					if(i == cm.numLinks-1)
					{
						linkIDs += l.getId();
					}
					else
					{
						linkIDs += l.getId()+",";
					}
					
					if(i % 100 == 0)
					{
						Log.v("Sockread","Reading Link "+i);
					}
				}
				
				Log.v("ServerConnection:getTile()","LinkIDs = " + linkIDs);
				
				Log.v("Sockread","Reading "+cm.numCountingNodes+" counting nodes.");
				for(int i = 0;i<cm.numCountingNodes;i++)
				{
					str = sockReader.readLine();
					if(str == null)
					{
						disconnect();
						Log.v("ServerConnection:getTile()","CONNECTION_ERROR: str == null while reading counting nodes");
						return CONNECTION_ERROR;
					}
					
					CountingNode cn = gson.fromJson(str, CountingNode.class);
					storage.insertCountingNode(cn);
					
					if(i == cm.numCountingNodes-1)
					{
						countingNodeIDs += cn.getId();
					}
					else
					{
						countingNodeIDs += cn.getId()+",";
					}
					
					if(i % 100 == 0)
					{
						Log.v("Sockread","Reading Counting Node "+i);
					}
				}
				
				Log.v("ServerConnection:getTile()","CountingNodeIDs = " + countingNodeIDs);
				// Flushed before insertTile so the tile is only recorded as cached after its
				// contents are stored.
				storage.flush();
				
				//Now add the tile to the database so we know we've got it
				
				storage.insertTile(x, y, nodeIDs, linkIDs, countingNodeIDs);
				
				//Send ACK
				json = gson.toJson(new ControlMessage(ControlMessage.ACK));
				sockWriter.println(json);
				sockWriter.flush();
				return TILE_CACHED;
			}
			}catch(IOException e)
			{
				Log.v("ServerConnection:getTile()","CONNECTION_ERROR: IO Exception = "+e.getMessage());
				disconnect();
				return CONNECTION_ERROR;
			}
			catch(JsonSyntaxException e)
			{
				Log.v("ServerConnection:getTile()","CONNECTION_ERROR: JSON Syntax Exception = "+e.getMessage());
				disconnect();
				return CONNECTION_ERROR;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				disconnect();
				return CONNECTION_ERROR;
			}
		}
    }
	

	
	
	/**
	 * Grabs the tile near the current position.
	 * 
	 * @param latitude
	 * @param longitude
	 * @return The result of {@link #getTile(int, int)} for that tile.
	 */
	public int fetchRegionNearPosition(double latitude, double longitude) {
		Log.v("ServerConnection:fetchRegionNearPosition()","Latitude = "+latitude+", Longitude = "+longitude);
		AppTile t = AppTile.getTile(latitude, longitude);
		Log.v("ServerConnection:fetchRegionNearPosition()","Getting Tile: "+t.getX()+", "+t.getY());
		markUsed();
		//Try downloading a tile.
		return getTile(t.getX(),t.getY());
	}
	
	
	
	/**
	 * Mark this connection as "Recently Used".
	 */
	private void markUsed()
	{
		lastUsed = System.currentTimeMillis();
	}
	
	/**
	 * Determine whether or not the connection is "recently used" raw check 
	 * of the duration.
	 * 
	 * @return Whether or not the connection is recently used.
	 */
	public boolean recentlyUsed()
	{
		// The first call with no prior use starts the idle clock, so a fresh connection counts as
		// recently used.
		long NOW = System.currentTimeMillis();
		
		if(lastUsed == 0)
		{
			lastUsed = NOW;
		}
		
		if(NOW - lastUsed <= DISCONNECT_PERIOD) //We're under the duration
		{
			return true;
		}
		return false;
	}

	public void insertManeuverCount(ManeuverCount mc) {
		storage.insertManeuverCount(mc);
	}

	public void updateBatteryLife(float life) {

		currentUpdate.setBattery_life(life);
	}
	
	public static void updateGPS(double longitude, double latitude)
	{
		current_gps_coords = new Point(longitude,latitude);
	}
	
	public static void updateHeading(float heading)
	{
		current_heading = heading;
	}
	
	public static void updateScreenDims(double width, double height)
	{
		screenWidth = width;
		screenHeight = height;
	}
	public static void updateUUID(String uuid)
	{
		deviceUuid = uuid;
		Log.v("Debug","UUID : "+deviceUuid);
	}

	public void printQueue() {
	}
	
	public StorageInterface getStorage()
	{
		return storage;
	}
	
	/**
	 * Sends a chunk of Maneuver Counts if possible.
	 * 
	 * @param trialSize
	 * @return : -1 if not successful, or the size of the database if successful.
	 */
	public int sendChunk(int trialSize) {
		markUsed();
		
		boolean isConnectionUp = true;
		ManeuverCount[] maneuverList;
		
		// Storage access is locked on the storage object, separately from the socket lock, so the
		// fetch is not held up by network I/O.
		synchronized(storage)
		{
			maneuverList = storage.getManeuverBlock(this, trialSize);
		}
		
		String json;
		synchronized(sock)
		{
			//Announce the maneuver update to the server
			ControlMessage cm = ControlMessage.generateManeuverUpdate(maneuverList.length);
			json = gson.toJson(cm);
			sockWriter.println(json);
			Log.v("Contol Message",json);
			
			// Next, the server expects the Current Update Object
			currentUpdate.setUpdate_timestamp(System.currentTimeMillis());
			currentUpdate.setNum_maneuver_counts(maneuverList.length);
			currentUpdate.setGps_coords(current_gps_coords);
			currentUpdate.setHeading(current_heading);
			
			json = gson.toJson(currentUpdate);
			sockWriter.println(json);
			Log.v("ServerConnection - Current Update",json);
			// Next, the server send each maneuver in the list.
			long current_time = System.currentTimeMillis();
			for(ManeuverCount m : maneuverList)
			{
				//Set the sent timestamp for each count before it is sent.
				m.setSent_timestamp(current_time);
				json = gson.toJson(m);
				sockWriter.println(json);
				Log.v("Maneuver Count = ",json);
			}
			sockWriter.flush();
			
			//Wait for the ACK
			try{
				String line = sockReader.readLine();
				
				System.out.println("sendchunk7");
				if(line == null)
				{	
					isConnectionUp = false;
				}
				else
				{
					cm = gson.fromJson(line, ControlMessage.class);
					if(cm.type == ControlMessage.ACK)
					{
						//Delete, since it was sent successfully
						storage.deleteLastManeuversBlock(this);
					}
					else
					{
						isConnectionUp = false;
					}
				}
				System.out.println("isConnectionUp = "+isConnectionUp);
				
			}catch(IOException e)
			{
				isConnectionUp = false;
			}
			catch(JsonSyntaxException e)
			{
				Log.v("Debug","Bounding box - JSON Syntax Exception");
				isConnectionUp = false;
			}
		}
		
		if(isConnectionUp)
		{
			synchronized(storage)
			{
				return storage.size(this);
			}
		}
		
		try {
			sock.close();
		} catch (IOException e) {
			Log.v("ServerConnection:sendChunk()","Exception in closing socket");
		}
		disconnect();
		return -1;
	}

	/**
	 * Sends the GPS Coordinate that the user requested from the GUI.
	 * 
	 * @param latitude
	 * @param longitude
	 */
	public void sendRequestedLocation(double latitude, double longitude) {
		address = SERVER_IP;
		port_num = SERVER_PORT;
		
		// A socket of its own, so a logged-in connection keeps its socket and streams.
		Socket sock = new Socket();					
		
		try {
			sock.setSoTimeout(SOCKET_TIMEOUT);									
			sock.connect(new InetSocketAddress(address,port_num),SOCKET_CONNECT_TIMEOUT);	
		
			PrintWriter sockWriter = new PrintWriter(sock.getOutputStream());
			
			// Written by hand, not through Gson, with the numbers quoted as strings.
			String request = "{latitude=\""+latitude+"\", longitude=\""+longitude+"\"}";
			Log.v("ServerConnection:sendRequestedLocation()",request);
			sockWriter.println(request); 	
			sockWriter.flush();
			sock.close();
			
			
		} catch (JsonSyntaxException e) {
			Log.v("ServerConnection:sendRequestedLocation()","JSON Syntax Exception");
		} catch (SocketException e) {
			Log.v("ServerConnection:sendRequestedLocation()","Socket Exception");
		} catch (IOException e) {
			//Socket exception is a subclass of IO Exception
			Log.v("ServerConnection:sendRequestedLocation()","IO Exception");
		} catch (Exception e)
		{
			Log.v("ServerConnection:sendRequestedLocation()","Exception: "+e.getMessage());
		}
	}


//Queues a request for the given Tile
	public boolean queueRequest(AppTile t) {
		ControlMessage controlMessage = ControlMessage.generateTileEnqueueRequest(t.getX(), t.getY());
		String json;
		
		json = gson.toJson(controlMessage);
		synchronized(sock)
		{
		sockWriter.println(json);
		sockWriter.flush();
			
		//Get the response from the server
		try {
			String line = sockReader.readLine();
			ControlMessage cm = gson.fromJson(line, ControlMessage.class);
			
			// No reply line (the server closed the connection) gives a null message.
			return cm != null;
		} catch (IOException e) {
			Log.v("ServerConnection:queueRequest()","IOException: "+e.getMessage());
		} catch (JsonSyntaxException e) {
			Log.v("ServerConnection:queueRequest()","JSONSyntaxException: "+e.getMessage());
		} catch (Exception e)
		{
			Log.v("ServerConnection:queueRequest()","Some Other Exception: "+e.getMessage());
		}
		}
		return false;
	}
	
	/**
	 * Queue a request for the tile containing the given location.
	 * @param latitude
	 * @param longitude
	 * @return Whether the queue request was successful.
	 */
	public boolean queueRequest(double latitude, double longitude) {

		AppTile t = AppTile.getTile(latitude, longitude);
		return queueRequest(t);
		
		
	}
	
	public static int getAppVersion()
	{
		return appVersion;
	}	
}
