/*
 * Maps one row of the maneuvers table to an object and back. A row read from a JDBC ResultSet
 * fills the fields, and the DBObject overrides turn them into four things: an SQL INSERT, a
 * pipe-separated CSV line, a max-id query and a table name. The insert and the CSV line list the
 * seven columns in the same order, so changing one means changing the other. The class is
 * Serializable, so its field set also defines its serialized form.
 */
package my.traffic.turk.shared;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Maneuver extends DBObject implements Serializable {
    /**
     * Sentinel value -1; ManeuverCount also uses it as the starting signal phase.
     */
    public final static int INVALID_MANEUVER_ID=-1;
	private static final int SERVER_BUFFER_SIZE = 50;
	private long maneuver_id;
	private long node_id;
	private long from_link_id;
	private long to_link_id;
	private int maneuver_type;
	private long birth_timestamp;
	private long death_timestamp;

	public Maneuver() {
		super();

	}

    /**
     * Argument order is node, from-link, to-link; the four-argument constructor below puts
     * from-link before node, so the two are easy to mix up.
     */
    public Maneuver(long node_id, long from_link_id, long to_link_id) {
        super();
        this.node_id = node_id;
        this.from_link_id = from_link_id;
        this.to_link_id = to_link_id;

    }

    public Maneuver(long maneuver_id, long from_link_id, long node_id, long to_link_id) {
        super();
        this.maneuver_id = maneuver_id;
        this.from_link_id = from_link_id;
        this.node_id = node_id;
        this.to_link_id = to_link_id;
    }

	/**
	 * Reads from the current row only, without moving the cursor; birth and death timestamps are
	 * not read and stay 0. On an SQLException the error is logged and fields not yet read keep
	 * their defaults.
	 */
	public Maneuver(ResultSet rs) {
		super();
		try {
			this.maneuver_id = rs.getLong("maneuver_id");
			this.node_id = rs.getLong("node_id");
			this.from_link_id = rs.getLong("from_link_id");
			this.to_link_id = rs.getLong("to_link_id");
			this.maneuver_type = rs.getInt("maneuver_type");
		} catch (SQLException e) {
			Log.v("DB", "SQL Exception retrieving Maneuver");
			Log.v("DB", e.getSQLState());
			Log.e(e);
		}

	}

	@Override
	public String getTableName() {
		return "tmp_schema.maneuvers";
	}

	@Override
	public String getInsertStatement() {
		String query="INSERT INTO "+getTableName() +" (maneuver_id, node_id, from_link_id, to_link_id, maneuver_type, birth_timestamp, death_timestamp)" +
				"VALUES ("+maneuver_id + ", " +
				node_id+ ", " +
				from_link_id +", " +
				to_link_id+", " +
		maneuver_type+ ", " +
		birth_timestamp+ ", " +
		death_timestamp+ ");";
		return query;
	}

	@Override
	public String getCSVLine() {
		String line = this.maneuver_id + "|" +
				this.node_id + "|" +
				this.from_link_id + "|" +
				this.to_link_id + "|" +
				this.maneuver_type + "|" +
				this.birth_timestamp + "|" +
				this.death_timestamp + "\n";
		return line;
	}

	@Override
	public int getServerBufferSize() {
		return SERVER_BUFFER_SIZE;
	}

	/**
	 * Only the maneuver id is set; this is the same field setManeuver_id writes.
	 */
	@Override
	public void setId(long id) {
		this.maneuver_id=id;
	}

	@Override
	public String getHighestIdQuery() {
		return "select max(maneuver_id) from " + getTableName() + ";";
	}

    @Override
    public String toString(){
        // For id 7, from-link 10, node 3 and to-link 11 this gives "7 : 10==(3)==>11".
        return Long.toString(this.maneuver_id) + " : " + Long.toString(this.from_link_id)+"==("+Long.toString(this.node_id)+")==>" +Long.toString(this.to_link_id);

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

	public long getFrom_link_id() {
		return from_link_id;
	}

	public void setFrom_link_id(long from_link_id) {
		this.from_link_id = from_link_id;
	}

	public long getTo_link_id() {
		return to_link_id;
	}

	public void setTo_link_id(long to_link_id) {
		this.to_link_id = to_link_id;
	}

	public int getManeuver_type() {
		return maneuver_type;
	}

	public void setManeuver_type(int maneuver_type) {
		this.maneuver_type = maneuver_type;
	}

	public long getBirth_timestamp() {
		return birth_timestamp;
	}

	public void setBirth_timestamp(long birth_timestamp) {
		this.birth_timestamp = birth_timestamp;
	}

	public long getDeath_timestamp() {
		return death_timestamp;
	}

	public void setDeath_timestamp(long death_timestamp) {
		this.death_timestamp = death_timestamp;
	}

}
