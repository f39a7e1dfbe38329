/*
 * Base for database rows: subclasses supply the table name, insert SQL, highest-id query, CSV line
 * and buffer size. Generating an id on insert defaults to true.
 */
package my.traffic.turk.shared;

public abstract class DBObject {
	private boolean genIdOnInsert = true;
	protected boolean useNegativeId = false;
	
	public abstract String getTableName();
	public abstract void setId(long id);
	public abstract String getInsertStatement();
	public abstract String getHighestIdQuery();
	public abstract String getCSVLine();
	public abstract int getServerBufferSize();
	
	public void setGenIdOnInsert(boolean val){
		this.genIdOnInsert = val;
	}
	public boolean getGenIdOnInsert(){
		return this.genIdOnInsert;
	}
	
	public boolean usesNegativeId(){
		return this.useNegativeId;
	}
}
