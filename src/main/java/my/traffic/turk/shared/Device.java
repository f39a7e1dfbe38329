/*
 * Holds one row of the devices table and converts it both ways. The ResultSet constructor reads
 * each column by name, and getInsertStatement and getCSVLine write the same ten columns in the
 * same order. The insert text is built by concatenation: string columns go through escape, and
 * numeric and boolean columns are written as Java prints them. Device never sets useNegativeId, so
 * usesNegativeId stays false.
 */
package my.traffic.turk.shared;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Device extends DBObject{
	long device_id;
	long user_id;
	boolean is_current;
	String app_version;
	String uuid;
	String device_name;
	String device_platform;
	String device_firmware_version;
	double screen_landscape_width;
	double screen_landscape_height;
	
	public Device(){
		
	}
	
	/**
	 * Reads the columns in turn. If a read throws, the exception is logged and not rethrown, so
	 * columns read before it keep their values and the rest stay at Java defaults (0, false,
	 * null).
	 */
	public Device(ResultSet rs){
		try {
			this.device_id = rs.getLong("device_id");
			this.user_id = rs.getLong("user_id");
			this.is_current = rs.getBoolean("is_current");
			this.app_version = rs.getString("app_version");
			this.uuid = rs.getString("uuid");
			this.device_name = rs.getString("device_name");
			this.device_platform = rs.getString("device_platform");
			this.device_firmware_version = rs.getString("device_firmware_version");
			this.screen_landscape_width = rs.getDouble("screen_landscape_width");
			this.screen_landscape_height = rs.getDouble("screen_landscape_height");
			
		} catch (SQLException e) {
			Log.v("DB","SQL EXCEPTION - Construction Device");
			Log.v("DB", e.getSQLState());
			Log.e(e);
		}
	}
	
	@Override
	public String getTableName() {
		return "tmp_schema.devices";
	}
	
	public void setId(long id) {
		this.device_id = id;
		
	}
	
	// Doubles single quotes so a value cannot break out of its SQL string literal
	private static String escape(String value) {
		// String.valueOf turns a null field into the text null, so the insert stores that word
		// rather than SQL NULL. As an example, O'Brien becomes O''Brien.
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Booleans appear as true or false and doubles in Java form, so a width of 1024 prints as
	 * 1024.0. The statement ends with a semicolon.
	 */
	public String getInsertStatement() {
		String sql = "INSERT INTO " +getTableName()+ "(device_id, user_id, is_current, " +
				"app_version, uuid, device_name, device_platform," +
				"device_firmware_version, screen_landscape_width, screen_landscape_height)" + 
				"VALUES (" + 
				this.device_id + 
				", " + this.user_id +
				", " + this.is_current +
				", '" + escape(this.app_version) +
				"', '" + escape(this.uuid) +
				"', '" + escape(this.device_name) +
				"', '" + escape(this.device_platform) +
				"', '" + escape(this.device_firmware_version) +
				"', " + this.screen_landscape_width +
				", " + this.screen_landscape_height + ");";
		return sql;
	}
	
	/**
	 * The query's single result is the largest device_id, or NULL when the table is empty.
	 */
	public String getHighestIdQuery(){
		String sql = "SELECT MAX(device_id) FROM " + getTableName() + ";";
		return sql;
	}

	/**
	 * Joins the fields with a pipe in the insert's column order and ends the line with a newline.
	 * Values are not escaped, and a null string prints as null.
	 */
	public String getCSVLine(){
		String csv = this.device_id + "|" +
				this.user_id + "|" + 
				this.is_current + "|" + 
				this.app_version + "|" +
				this.uuid + "|" +
				this.device_name + "|" +
				this.device_platform + "|" +
				this.device_firmware_version + "|" +
				this.screen_landscape_width + "|" +
				this.screen_landscape_height + "\n";
		return csv;
	}
	
	public int getServerBufferSize(){
		return 10;
	}

	public long getDevice_id() {
		return device_id;
	}

	public void setDevice_id(long device_id) {
		this.device_id = device_id;
	}


	public long getUser_id() {
		return user_id;
	}


	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}


	public boolean isIs_current() {
		return is_current;
	}


	public void setIs_current(boolean is_current) {
		this.is_current = is_current;
	}


	public String getApp_version() {
		return app_version;
	}


	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}


	public String getUuid() {
		return uuid;
	}


	public void setUuid(String uuid) {
		this.uuid = uuid;
	}


	public String getDevice_name() {
		return device_name;
	}


	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}


	public String getDevice_platform() {
		return device_platform;
	}


	public void setDevice_platform(String device_platform) {
		this.device_platform = device_platform;
	}


	public String getDevice_firmware_version() {
		return device_firmware_version;
	}


	public void setDevice_firmware_version(String device_firmware_version) {
		this.device_firmware_version = device_firmware_version;
	}


	public double getScreen_landscape_width() {
		return screen_landscape_width;
	}


	public void setScreen_landscape_width(double screen_landscape_width) {
		this.screen_landscape_width = screen_landscape_width;
	}


	public double getScreen_landscape_height() {
		return screen_landscape_height;
	}


	public void setScreen_landscape_height(double screen_landscape_height) {
		this.screen_landscape_height = screen_landscape_height;
	}
}
