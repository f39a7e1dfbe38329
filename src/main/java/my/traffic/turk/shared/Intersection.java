/*
 * Represents a road intersection by node id and coordinates, with its surrounding links and
 * maneuvers. setStreetNames uses a SwipeMapper built on this object to fill the north-south and
 * west-east street names and the link-pair count. canBeCounted later reads those values along with
 * the expected in and out link counts. scoreAgainst and distanceFrom produce the keys that the two
 * inner comparators sort by.
 */
package my.traffic.turk.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

@SuppressWarnings("serial")
public class Intersection implements Serializable {
	public String name;
	private double latitude;
	private double longitude;
	private long id;
	private ArrayList<Link> links;
	private ArrayList<Maneuver> maneuvers;
	private String northSouthStreetName;
	private String westEastStreetName;
	private int expected_in_links;
	private int expected_out_links;
	// used for searching
	private double searchScore;
	
	private long cn_link1_id;
	private long cn_link2_id;
	private boolean isCountingNode;
	
	private int numLinkPairs;
	
	private static final int NORTHSOUTH = 1;
	private static final int WESTEAST = 2;

	/**
	 * canBeCounted rejects these node ids before any other test. On its first call it copies them
	 * into node_id_blacklist_set.
	 */
	private static final long [] node_id_blacklist = {46596118,46582663,46582752,46600271, 1860693626, 1202321213, 46570738};
	private static HashSet<Long> node_id_blacklist_set = null;

	public Intersection(){
		this.links = new ArrayList<Link>();
		this.maneuvers = new ArrayList<Maneuver>();
		this.searchScore = 0.0;
		this.cn_link1_id = -1;
		this.cn_link2_id = -1;
		this.isCountingNode = false;
	}
	public Intersection(long node_id, double latitude, double longitude, String name){
		this.links = new ArrayList<Link>();
		this.maneuvers = new ArrayList<Maneuver>();
		this.id = node_id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.searchScore = 0.0;
		this.name = name;
		this.cn_link1_id = -1;
		this.cn_link2_id = -1;
		this.isCountingNode = false;
	}

	public String getNorthSouthStreetName(){
		return this.northSouthStreetName;
	}
	public String getWestEastStreetName(){
		return this.westEastStreetName;
	}
	public String getName(){
		return this.name;
	}
	public ArrayList<Link> getLinks(){
		return this.links;
	}
	/**
	 * Copies the elements only while the list is still empty, so later calls are ignored. The
	 * caller's list object itself is not kept.
	 */
	public void setLinks(ArrayList<Link> links){
		if(this.links.size() ==0 ){
			this.links.addAll(links);
		}
	}
	public ArrayList<Maneuver> getManeuvers(){
		return this.maneuvers;
	}
	public void setManeuvers(ArrayList<Maneuver> maneuvers){
		if(this.maneuvers.size() ==0 ){
			this.maneuvers.addAll(maneuvers);
		}		
	}
	public double getLatitude(){
		return this.latitude;
	}
	public double getLongitude(){
		return this.longitude;
	}
	public long getID(){
		return this.id;
	}
	
	/**
	 * For each axis the first non-null link wins: directions 0 then 2 for north-south, and 3 then
	 * 1 for west-east, with true tried before false. Unless this is a counting node, name becomes
	 * both names joined by "and", for example "null and Main St" when one side has no link.
	 */
	public void setStreetNames(ArrayList<Link> links){
		SwipeMapper swipeMapper = new SwipeMapper(this);

		// Get North/South
		this.northSouthStreetName = null;
		for( int dir : new int[]{0,2}){
			for(boolean bool : new boolean[]{true,false}){
				if(this.northSouthStreetName==null){
					Link temp = swipeMapper.getLinkFromDirection(dir, bool);
					if(temp!=null){
						this.northSouthStreetName = temp.getOsm_name();
					}
				}
			}
		}
		// Get West/East
		this.westEastStreetName = null;
		for( int dir : new int[]{3,1}){
			for(boolean bool : new boolean[]{true,false}){
				if(this.westEastStreetName==null){
					Link temp = swipeMapper.getLinkFromDirection(dir, bool);
					if(temp!=null){
						this.westEastStreetName = temp.getOsm_name();
					}
				}
			}
		}
		this.numLinkPairs = swipeMapper.getNumLinkPairs();
		if(!isCountingNode){
			this.name = this.northSouthStreetName + " and " + this.westEastStreetName;
		}
	}
	
	
	/**
	 * Slides the upper-cased query across the name at every overlap offset. A run of k matching
	 * characters adds 1+4+...+k², and the run resets on a mismatch. The total over all offsets is
	 * divided by both lengths: name AB against query ab scores 1+4 at offset 0 and nothing
	 * elsewhere, giving 5/4 = 1.25. If both strings are empty, the loop never runs and the old
	 * score stays.
	 */
	public void scoreAgainst(String query) {
		String nameCap = this.name.toUpperCase();
		String queryCap = query.toUpperCase();
		int min_offset = queryCap.length() * -1 + 1;
		int max_offset= nameCap.length()-1;
		int score = 0;
		for( int offset = min_offset; offset<=max_offset; offset++ ){
			int start_char = Math.max(offset, 0);
			int end_char = Math.min(nameCap.length(),queryCap.length()+offset);
			int matched_in_a_row = 0;
			for( int i=start_char; i<end_char; i++){
				char c1 = nameCap.charAt(i);
				char c2 = queryCap.charAt(i-offset);
				if( c1 == c2 ){
					matched_in_a_row++;
					score += (matched_in_a_row*matched_in_a_row);
				}
				else{
					matched_in_a_row = 0;
				}
			}
			this.searchScore = (float)score/(nameCap.length()+queryCap.length());
		}
	}

	public double getSearchScore(){
		return this.searchScore;
	}
	/**
	 * Angles strictly inside 45–135 or 225–315 count as west-east. All others, including exactly
	 * 45 or 135, count as north-south.
	 */
	public int getStreetDirection(Link link){
		float angle = link.getBegin_angle();
		return ((angle>45 && angle<135) ||  (angle>225 && angle<315)) ? WESTEAST : NORTHSOUTH;
	}
	
	/**
	 * Exchanges positions swapPoint and swapPoint+1, so swapPoint must be at most size minus 2.
	 */
	public void swap(ArrayList<Integer> list,int swapPoint){
		int temp = list.get(swapPoint);
		list.set(swapPoint, list.get(swapPoint+1));
		list.set(swapPoint+1,temp);
	}

	/**
	 * Wraps only once: 370 becomes 10 and -10 becomes 350, but 730 stays 370. Input must lie in
	 * [-360, 720) to land in [0, 360).
	 */
	public float toAngle(float a){
		float angle = a;
		if( angle >= 360){
			angle -= 360;
		}
		else if( angle < 0 ){
			angle += 360;
		}
		return angle;
	}

	/**
	 * Returns the shorter way round the circle, so 350 and 10 give min(340, 20) = 20. A -1 in
	 * either argument yields 1000, which is above any real result.
	 */
	public float angularProximity(float a1, float a2){
		float diff1=0,diff2=0;
		if(a1>=a2){
			diff1 = (a1-a2);
			diff2 = 360-(a1-a2);
		}
		else if(a2>a1){
			diff1 = (a2-a1);
			diff2 = 360-(a2-a1);
		}
		if( a1==-1 || a2==-1 ){
			diff1 = 1000;
		}
		else{
			diff1 = (diff1<diff2) ? diff1 : diff2;
		}
		return diff1;
	}

	/**
	 * Folds the difference into [0, 180], so 10 and 350 give -340+360 = 20. A -1 in either
	 * argument again gives 1000.
	 */
	public float positiveAngularProximity(float a1, float a2){
		float diff = (a1-a2);
		if( diff<0){ diff+=360; }
		if(diff>180){
			diff = 360-diff;
		}
		if( a1==-1 || a2==-1 ){
			diff = 1000;
		}
		return diff;
	}

	public String toString(){
		return id+", "+name+", "+latitude+", "+longitude+", "+links+", "+maneuvers;
	}
	
	public double distanceFrom(double latitude, double longitude){
		return Math.sqrt(Math.pow(this.latitude-latitude,2)+Math.pow(this.longitude-longitude,2));
	}
	
	/**
	 * Blacklisted ids are never counted, and counting nodes always are. Any other node needs 3 or
	 * 4 link pairs from setStreetNames, both street names, and at least the expected numbers of
	 * links ending here and starting here; those expected numbers default to 0.
	 */
	public boolean canBeCounted(){
		if( node_id_blacklist_set == null ){
			node_id_blacklist_set = new HashSet<Long>();
			for( long id : node_id_blacklist ){
				node_id_blacklist_set.add(id);
			}
		}
		
		if( node_id_blacklist_set.contains(this.id) ){
			return false;
		}
		if( this.isCountingNode ){
			return true;
		}
		if( numLinkPairs >= 3 && numLinkPairs <=4 ){
			if(this.northSouthStreetName!=null && this.westEastStreetName!=null){
				int num_inlinks = 0;
				int num_outlinks = 0;
				for( Link l : this.links ){
					if( l.getBegin_node_id() == this.id ){ num_outlinks++; }
					if( l.getEnd_node_id() == this.id ){ num_inlinks++; }
				}
				if( num_inlinks >= this.expected_in_links && num_outlinks >= this.expected_out_links ){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Sorts best score first. As an inner class it is created through an instance, for example
	 * x.new SearchComparator().
	 */
	public class SearchComparator implements Comparator<Intersection> {
	    @Override
	    public int compare(Intersection lhs, Intersection rhs) {
	        return lhs.getSearchScore() > rhs.getSearchScore() ? -1 : (lhs.getSearchScore() < rhs.getSearchScore()) ? 1 : 0;
	    }
	}
	/**
	 * Sorts nearest first by distance from the given centre, recomputing each distance on every
	 * comparison.
	 */
	public class IntersectionsComparator implements Comparator<Intersection> {
		private double centerLatitude = 0, centerLongitude = 0;
		public IntersectionsComparator(double latitude, double longitude){
			this.centerLatitude = latitude;
			this.centerLongitude = longitude;
		}
	    @Override
	    public int compare(Intersection lhs, Intersection rhs) {
	    	return lhs.distanceFrom(this.centerLatitude,this.centerLongitude) < rhs.distanceFrom(this.centerLatitude,this.centerLongitude) ? -1 : 
	    			(lhs.distanceFrom(this.centerLatitude,this.centerLongitude) > rhs.distanceFrom(this.centerLatitude,this.centerLongitude)) ? 1 : 0;
	    }
	}
	
	public boolean isCountingNode() {
		return isCountingNode;
	}
	public void setCountingNode(boolean isCountingNode) {
		this.isCountingNode = isCountingNode;
	}
	public long getCn_link1_id() {
		return cn_link1_id;
	}
	public void setCn_link1_id(long cn_link1_id) {
		this.cn_link1_id = cn_link1_id;
	}
	public long getCn_link2_id() {
		return cn_link2_id;
	}
	public void setCn_link2_id(long cn_link2_id) {
		this.cn_link2_id = cn_link2_id;
	}
	public int getExpected_in_links() {
		return expected_in_links;
	}
	public void setExpected_in_links(int expected_in_links) {
		this.expected_in_links = expected_in_links;
	}
	public int getExpected_out_links() {
		return expected_out_links;
	}
	public void setExpected_out_links(int expected_out_links) {
		this.expected_out_links = expected_out_links;
	}
}
