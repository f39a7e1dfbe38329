/*
 * Tracks one counting session in memory and persists part of it to the sessions table. Only id,
 * user_id, device_id, node_id and timestamp reach the insert, the CSV line and the ResultSet
 * constructor. Username, intersection, counters, battery, heading and swipes live only on the
 * object. The timestamp is written to the start_timestamp column, so updateTimestamp or
 * setTimestamp must run before the insert if a start time other than 0 is wanted.
 */
package my.traffic.turk.shared;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Session extends DBObject implements Serializable {
	/**
	 * Public and not final, so any code can change the buffer size reported by every Session.
	 */
	public static int SERVER_BUFFER_SIZE = 10;

    /**
     * Created empty by every constructor and grown only through addManeuverSwipes, which appends.
     */
    private ArrayList<ManeuverSwipe> maneuverSwipes;
    private long id;
    private String username;
    private long user_id;
    private Intersection intersection;
    private long node_id;
    private int totalManeuverCount;
    private int swipeErrorCount;
    private int batteryLife;
    private float heading;
    private long timestamp;
    private long device_id;


    public Session() {
        super();
        this.maneuverSwipes = new ArrayList<ManeuverSwipe>();
    }


    /**
     * Takes an int id that widens to the long field; user_id, node_id, device_id and timestamp
     * stay 0 until set.
     */
    public Session(int id, String username, Intersection currentIntersection, int batteryLife, float heading) {
        super();
        this.maneuverSwipes = new ArrayList<ManeuverSwipe>();
        this.id = id;
        this.username = username;
        this.intersection = currentIntersection;
        this.totalManeuverCount = 0;
        this.swipeErrorCount = 0;
        this.batteryLife = batteryLife;
        this.heading = heading;
    }

    /**
     * Maps the start_timestamp column onto timestamp. On an SQLException only a message is logged,
     * without the SQL state, and unread fields keep their defaults.
     */
    public Session(ResultSet rs) {
        this.maneuverSwipes = new ArrayList<ManeuverSwipe>();
        try {
            this.id = rs.getLong("session_id");
            this.user_id = rs.getLong("user_id");
            this.node_id = rs.getLong("node_id");
            this.device_id = rs.getLong("device_id");
            this.timestamp = rs.getLong("start_timestamp");
        } catch (SQLException e) {
            Log.v("DB", "SQL Exception - constructing Session");
        }
    }

    /**
     * Stamps the session with the current wall-clock time in milliseconds since the epoch, the
     * value the insert writes as start_timestamp.
     */
    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public String getTableName() {
        return "tmp_schema.sessions";
    }

    @Override
    public String getInsertStatement() {
        // Numbers are concatenated straight into the VALUES list, in the same column order as
        // getCSVLine.
        String query = "INSERT INTO " + this.getTableName() + "(session_id, user_id, device_id, node_id, start_timestamp) " +
                "VALUES (" + this.id + "," + this.user_id + "," + this.device_id + ", " + this.node_id + "," + this.timestamp + ");";
        return query;
    }


    @Override
    public String getHighestIdQuery() {
        String query = "SELECT max(session_id) FROM " + getTableName() + ";";
        return query;
    }

    @Override
    public String getCSVLine() {
        String line = String.valueOf(this.id) + "|" +
                String.valueOf(this.user_id) + "|" +
                String.valueOf(this.device_id) + "|" +
                String.valueOf(this.node_id) + "|" +
                String.valueOf(this.timestamp) + "\n";
        return line;
    }

    @Override
    public int getServerBufferSize() {
        return SERVER_BUFFER_SIZE;
    }




    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public Intersection getIntersection() {
        return this.intersection;
    }

    /**
     * Returns the live list, so callers that modify it change this session's swipes.
     */
    public ArrayList<ManeuverSwipe> getManeuverSwipes() {
        return maneuverSwipes;
    }

    public void addManeuverSwipes(ArrayList<ManeuverSwipe> swipes) {
        this.maneuverSwipes.addAll(swipes);
    }


    public int getTotalManeuverCount() {
        return totalManeuverCount;
    }

    public void setTotalManeuverCount(int totalManeuverCount) {
        this.totalManeuverCount = totalManeuverCount;
    }

    public int getSwipeErrorCount() {
        return swipeErrorCount;
    }

    public void setSwipeErrorCount(int swipeErrorCount) {
        this.swipeErrorCount = swipeErrorCount;
    }

    public int getBatteryLife() {
        return batteryLife;
    }

    public void setBatteryLife(int batteryLife) {
        this.batteryLife = batteryLife;
    }

    public float getHeading() {
        return heading;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void incrementSwipeErrorCount() {
        this.swipeErrorCount++;
    }


    public long getUser_id() {
        return user_id;
    }


    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }


    public void setUsername(String username) {
        this.username = username;
    }


    public long getNode_id() {
        return node_id;
    }


    public void setNode_id(long node_id) {
        this.node_id = node_id;
    }


    public long getTimestamp() {
        return timestamp;
    }


    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public long getDevice_id() {
        return device_id;
    }
    public void setDevice_id(long device) {
        this.device_id = device;
    }

}
