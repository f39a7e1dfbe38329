/*
 * Stores one session update in the session_updates table: maneuver-count total, battery, heading,
 * time and a GPS point. A ResultSet row is read back through PostGIS's PGgeometry. Inserts write
 * the point as EWKT text, while CSV lines write it through PGgeometryLW. The seven columns appear
 * in the same order in the insert and the CSV line.
 */
package my.traffic.turk.shared;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.postgis.PGgeometry;
import org.postgis.PGgeometryLW;
import org.postgis.Point;

public class SessionUpdate extends DBObject {

	long user_id;
	long session_update_id;
	long session_id;
	int num_maneuver_counts;
	float battery_life;
	float heading;
	long update_timestamp;
	Point gps_coords;

	@Override
	public String getTableName() {
		return "tmp_schema.session_updates";
	}

	@Override
	public void setId(long id) {
		this.session_update_id = id;

	}

	public SessionUpdate() {
		super();
	}

	/**
	 * Takes the first point of the stored geometry as gps_coords. user_id is not read and stays 0,
	 * and an SQLException is printed with its stack trace.
	 */
	public SessionUpdate(ResultSet rs) {
		super();

		try {
			session_update_id = rs.getLong("session_update_id");
			session_id = rs.getLong("session_id");
			num_maneuver_counts = rs.getInt("num_maneuver_counts");
			battery_life = rs.getFloat("battery_life");
			heading = rs.getFloat("heading");
			update_timestamp = rs.getLong("update_timestamp");
			PGgeometry g = (PGgeometry) rs.getObject("gps_coords");
			this.gps_coords = g.getGeometry().getPoint(0);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public String getInsertStatement() {
		// A null point is replaced by (0, 0) and stored back on the object, so after this call
		// getGps_coords no longer returns null; getCSVLine does no such substitution.
		this.gps_coords = (gps_coords == null) ? new Point(0, 0) : gps_coords;
		// The point becomes EWKT with SRID 4326 (WGS 84): x 101.5 and y 3.1 give
		// 'SRID=4326;POINT(101.5 3.1)'.
		String query = "INSERT INTO "
				+ getTableName()
				+ " (session_update_id, session_id,  num_maneuver_counts,battery_life,  heading, update_timestamp, gps_coords) "
				+ "VALUES("
				+ this.session_update_id
				+ ","
				+ this.session_id
				+ ", "
				+ this.num_maneuver_counts
				+ ", "
				+ this.battery_life
				+ ", "
				+ this.heading
				+ ", "
				+ this.update_timestamp
				+ ", "
				+ "'SRID=4326;POINT("
				+ this.gps_coords.x + " " + this.gps_coords.y + ")');";

		return query;
	}

	@Override
	public String getHighestIdQuery() {
		String query = "SELECT MAX(session_update_id) from " + getTableName()
				+ ";";
		return query;
	}

	@Override
	public String getCSVLine() {
		// PGgeometryLW.getValue gives the hex-encoded binary form of the point, which becomes the
		// last field before the line feed.
		PGgeometryLW lw = new PGgeometryLW(this.gps_coords);
		String geom_string = lw.getValue();
		String csv = String.valueOf(this.session_update_id) + "|" + // PK
				String.valueOf(this.session_id) + "|" + // FK
				String.valueOf(this.num_maneuver_counts) + "|" + // COUNTS
				String.valueOf(this.battery_life) + "|" +
				String.valueOf(this.heading) + "|" + // METADATA
				String.valueOf(this.update_timestamp) + "|" + // TIME STAMP
				geom_string + "\n"; // FINAL CHAR NEEDS TO BE LINE FEED CHAR
		return csv;
	}

	@Override
	public int getServerBufferSize() {
		// A literal 50, separate from the constants the other classes declare.
		return 50;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public float getBattery_life() {
		return battery_life;
	}

	public void setBattery_life(float battery_life) {
		this.battery_life = battery_life;
	}

	public long getUpdate_timestamp() {
		return update_timestamp;
	}

	public void setUpdate_timestamp(long update_timestamp) {
		this.update_timestamp = update_timestamp;
	}

	public int getNum_maneuver_counts() {
		return num_maneuver_counts;
	}

	public void setNum_maneuver_counts(int num_maneuver_counts) {
		this.num_maneuver_counts = num_maneuver_counts;
	}

	public Point getGps_coords() {
		return gps_coords;
	}

	public void setGps_coords(Point gps_coords) {
		this.gps_coords = gps_coords;
	}

	public long getSession_update_id() {
		return session_update_id;
	}

	public long getSession_id() {
		return session_id;
	}

	public void setSession_id(long session_id) {
		this.session_id = session_id;
	}

	public float getHeading() {
		return heading;
	}

	public void setHeading(float heading) {
		this.heading = heading;
	}

	public void setSession_update_id(long session_update_id) {
		this.session_update_id = session_update_id;
	}

}
