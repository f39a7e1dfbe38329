package my.traffic.turk.shared;

import java.io.Serializable;

import org.postgis.Geometry;

/**
 * A directed road segment from one node to another, as the server sends it. The angles are
 * bearings in degrees (0 north, 90 east), each taken from its end node along the link.
 */
@SuppressWarnings("serial")
public class Link implements Serializable {
	/**
	 * Street-type words and their abbreviations, replaced as whole words.
	 */
	private static final String[][] ABBREVIATIONS = {
		{"Street", "St"}, {"Avenue", "Ave"}, {"Road", "Rd"}, {"Boulevard", "Blvd"},
		{"Drive", "Dr"}, {"Lane", "Ln"}, {"Court", "Ct"}, {"Place", "Pl"},
		{"Highway", "Hwy"}, {"Parkway", "Pkwy"}
	};

	private long id;
	private long begin_node_id;
	private long end_node_id;
	private float begin_angle;
	private float end_angle;
	private String osm_name;
	/**
	 * Declared abstract, so Gson needs GeometryInstanceCreator to read it. The client never uses
	 * it.
	 */
	private Geometry geom;

	public Link(){
	}
	/**
	 * geom stays null when a link is built with this constructor.
	 */
	public Link(long id, long begin_node_id, long end_node_id, float begin_angle, float end_angle, String osm_name){
		this.id = id;
		this.begin_node_id = begin_node_id;
		this.end_node_id = end_node_id;
		this.begin_angle = begin_angle;
		this.end_angle = end_angle;
		this.osm_name = osm_name;
	}

	public long getId(){
		return this.id;
	}
	public long getBegin_node_id(){
		return this.begin_node_id;
	}
	public long getEnd_node_id(){
		return this.end_node_id;
	}
	/**
	 * Bearing from the begin node along the link.
	 */
	public float getBegin_angle(){
		return this.begin_angle;
	}
	/**
	 * Bearing from the end node back along the link.
	 */
	public float getEnd_angle(){
		return this.end_angle;
	}
	public String getOsm_name(){
		return this.osm_name;
	}
	/**
	 * For display only; osm_name keeps the full name.
	 */
	public String getShortenedName(){
		return shorten(this.osm_name);
	}

	/**
	 * Abbreviates street-type words for display, e.g. "Green Street and Wright Street" gives
	 * "Green St and Wright St". A null name stays null.
	 */
	public static String shorten(String name){
		if(name == null){
			return null;
		}
		String shortName = name;
		for(String[] abbreviation : ABBREVIATIONS){
			// \b leaves words inside longer words unchanged, e.g. "Streetsboro". Matching is
			// case-sensitive, so "STREET" stays. Each replacement works on the result of the one
			// before it, in table order.
			shortName = shortName.replaceAll("\\b" + abbreviation[0] + "\\b", abbreviation[1]);
		}
		return shortName;
	}
}
