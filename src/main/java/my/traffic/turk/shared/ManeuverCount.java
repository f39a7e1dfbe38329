/*
 * Holds one count record for a maneuver at a node, tied to a session and a session update, and
 * maps it to and from the maneuver_counts table. A row from a ResultSet fills every field.
 * getInsertStatement and getCSVLine write the same eleven columns in the same order. compareTo
 * orders counts by their count timestamp, so collections of them can be sorted by time.
 */
package my.traffic.turk.shared;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ManeuverCount extends DBObject implements Comparable {
	
	private static final int SERVER_BUFFER_SIZE = 50;
	private long maneuver_id;
	private long node_id;
	private int signal_phase;
	private long maneuver_count_id;
	private long session_id;
	private long session_update_id;
	private int vehicle_type;
	/**
	 * Free-form text; the class only copies it into the insert and the CSV line and never parses
	 * it.
	 */
	private String swipe_points;
	private long count_timestamp;
	private long sent_timestamp;
	private long saved_timestamp;

    public ManeuverCount(){
        super();
    }

    /**
     * Reads every column of the current row; if any getter throws, the error is logged and the
     * remaining fields keep their defaults (0 or null).
     */
    public ManeuverCount(ResultSet rs){
        super();
        try{
            this.maneuver_count_id=rs.getLong("maneuver_count_id");
            this.node_id=rs.getLong("node_id");
            this.maneuver_id=rs.getLong("maneuver_id");
            this.session_id=rs.getLong("session_id");
            this.session_update_id=rs.getLong("session_update_id");
            this.vehicle_type=rs.getInt("vehicle_type");
            this.signal_phase=rs.getInt("signal_phase");
            this.swipe_points=rs.getString("swipe_points");
            this.count_timestamp=rs.getLong("count_timestamp");
            this.sent_timestamp=rs.getLong("sent_timestamp");
            this.saved_timestamp=rs.getLong("saved_timestamp");

        }catch(SQLException e){
            Log.v("DB","SQL EXCEPTION");
            Log.v("DB",e.getSQLState());
            Log.e(e);
        }
    }

	/**
	 * The signal phase starts at -1 (Maneuver.INVALID_MANEUVER_ID), so a count built here carries
	 * -1 as its phase until setSignal_phase is called; ids, timestamps and vehicle type stay 0.
	 */
	public ManeuverCount(long node_id, long maneuver_id) {
		super();
		this.node_id = node_id;
		this.maneuver_id = maneuver_id;
        this.signal_phase=Maneuver.INVALID_MANEUVER_ID;
	}

	@Override
	public String getTableName() {
		return "tmp_schema.maneuver_counts";
	}

	@Override
	public void setId(long id) {
		this.maneuver_count_id = id;

	}

	@Override
	public String getInsertStatement() {
		 // single quotes are doubled so the swipe points stay inside the string literal
		 String query="INSERT INTO "+getTableName()+"(maneuver_count_id, session_id, session_update_id, node_id, maneuver_id, vehicle_type, signal_phase, swipe_points, count_timestamp, sent_timestamp, saved_timestamp) "+
		 "VALUES ("+this.maneuver_count_id+", "+this.session_id+", "+this.session_update_id+", "+this.node_id+", "+this.maneuver_id+", "+this.vehicle_type+", "+this.signal_phase+", '"+String.valueOf(this.swipe_points).replace("'", "''")+"', "+this.count_timestamp+", "+this.sent_timestamp+", "+this.saved_timestamp+");";
		 return query;
	}

	@Override
	public String getHighestIdQuery() {
		// Returns the single largest maneuver_count_id in the table.
		return "SELECT MAX(maneuver_count_id) FROM " + getTableName();
	}

	@Override
	public String getCSVLine() {
        // Swipe points are written as they are here, without the quote doubling the insert
        // applies, and a null value becomes the text null.
        String line = String.valueOf(this.maneuver_count_id) + "|" +
                String.valueOf(this.session_id) + "|" + // FK
                String.valueOf(this.session_update_id) + "|" + // FK
                String.valueOf(this.node_id) + "|" +
                String.valueOf(this.maneuver_id) + "|" +
                String.valueOf(this.vehicle_type) + "|" +
                String.valueOf(this.signal_phase) + "|" +
                String.valueOf(this.swipe_points) + "|" +
                String.valueOf(this.count_timestamp) + "|" + // TIME STAMP
                String.valueOf(this.sent_timestamp) + "|" +
                String.valueOf(this.saved_timestamp) + "\n";
        return line;
    }

	@Override
	public int getServerBufferSize() {
		return SERVER_BUFFER_SIZE;
	}

	@Override
	public int compareTo(Object another) {
		int i=-1;
		try{
			ManeuverCount other=(ManeuverCount)another;
			if(this.count_timestamp>other.getCount_timestamp()){
				i=1;
			}
			else if(this.count_timestamp>=other.getCount_timestamp()){
				i=0;
			}
		}
		catch(Exception e){

		}
		return i;
	}

	public long getManeuver_id() {
		return maneuver_id;
	}

	public void setManeuver_id(long maneuver_id) {
		this.maneuver_id = maneuver_id;
	}

	public long getNode_id() {
		return node_id;
	}

	public void setNode_id(long node_id) {
		this.node_id = node_id;
	}

	public long getManeuver_count_id() {
		return maneuver_count_id;
	}

	public void setManeuver_count_id(long maneuver_count_id) {
		this.maneuver_count_id = maneuver_count_id;
	}

	public long getSession_id() {
		return session_id;
	}

	public void setSession_id(long session_id) {
		this.session_id = session_id;
	}

	public int getVehicle_type() {
		return vehicle_type;
	}

	public void setVehicle_type(int vehicle_type) {
		this.vehicle_type = vehicle_type;
	}

	public long getCount_timestamp() {
		return count_timestamp;
	}

	public void setCount_timestamp(long count_timestamp) {
		this.count_timestamp = count_timestamp;
	}

	public long getSent_timestamp() {
		return sent_timestamp;
	}

	public void setSent_timestamp(long sent_timestamp) {
		this.sent_timestamp = sent_timestamp;
	}

	public long getSaved_timestamp() {
		return saved_timestamp;
	}

	public void setSaved_timestamp(long saved_timestamp) {
		this.saved_timestamp = saved_timestamp;
	}

	public String getSwipe_points() {
		return swipe_points;
	}

	public void setSwipe_points(String swipe_points) {
		this.swipe_points = swipe_points;
	}

	public long getSession_update_id() {
		return session_update_id;
	}

	public void setSession_update_id(long session_update_id) {
		this.session_update_id = session_update_id;
	}

	public int getSignal_phase() {
		return signal_phase;
	}

	public void setSignal_phase(int signal_phase) {
		this.signal_phase = signal_phase;
	}


}
