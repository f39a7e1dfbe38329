package my.traffic.turk.shared;

import org.postgis.Point;

/**
 * A point on a street where traffic is counted, between the link that ends there and the link
 * that begins there.
 */
public class CountingNode {
	private long id;
	private String name;
	/**
	 * link1_id is the link ending at the counting node and link2_id the link beginning there, e.g.
	 * 151 and 152 at node 51.
	 */
	private long link1_id;
	private long link2_id;
	/**
	 * x is the longitude and y the latitude.
	 */
	private Point geom;

	public long getId(){
		return this.id;
	}
	public String getName(){
		return this.name;
	}
	public long getLink1_id(){
		return this.link1_id;
	}
	public long getLink2_id(){
		return this.link2_id;
	}
	public Point getGeom(){
		return this.geom;
	}
}
