package my.traffic.turk.shared;

import org.postgis.Point;

/**
 * A road-network node as the server sends it, with how many links end and begin at it.
 */
public class Node {
	private long id;
	/**
	 * x is the longitude and y the latitude.
	 */
	private Point geom;
	/**
	 * Number of links ending at and beginning at this node; a dead end has one of each.
	 */
	private int num_in_links;
	private int num_out_links;

	public Node(){
	}

	public long getId(){
		return this.id;
	}
	public void setId(long id){
		this.id = id;
	}
	public Point getGeom(){
		return this.geom;
	}
	public int getNum_in_links(){
		return this.num_in_links;
	}
	public int getNum_out_links(){
		return this.num_out_links;
	}
}
