/*
 * Holds one swipe gesture as separate lists of X and Y trajectory coordinates, plus an id, name,
 * timestamp and session id. The lists are owned by the object: the constructors create them, the
 * setters append to them, and the getters hand out the live lists.
 */
package my.traffic.turk.shared;

import java.io.Serializable;
import java.util.ArrayList;

public class ManeuverSwipe implements Serializable {


	private long session_id;
    private ArrayList<Float> trajectoryPointsXCoord;
    private ArrayList<Float> trajectoryPointsYCoord;
	private long id;
	private String name;

	private long timestamp;

	public ManeuverSwipe(){
		trajectoryPointsXCoord=new ArrayList<Float>();
		trajectoryPointsYCoord=new ArrayList<Float>();
	}
    /**
     * Copies the caller's lists element by element, so later changes to those lists do not reach
     * this swipe; session_id stays 0.
     */
    public ManeuverSwipe(long id, String name, long timestamp, ArrayList<Float> trajectoryPointsXCoord,ArrayList<Float> trajectoryPointsYCoord){
        this.trajectoryPointsXCoord=new ArrayList<Float>();
        this.trajectoryPointsYCoord=new ArrayList<Float>();
    	this.id=id;
    	this.name=name;
    	this.timestamp=timestamp;
        this.trajectoryPointsXCoord.addAll(trajectoryPointsXCoord);
        this.trajectoryPointsYCoord.addAll(trajectoryPointsYCoord);

    }

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public ArrayList<Float> getTrajectoryPointsXCoord() {
		return trajectoryPointsXCoord;
	}

    public ArrayList<Float> getTrajectoryPointsYCoord(){
        return trajectoryPointsYCoord;
    }


	/**
	 * Appends rather than replaces: existing [1.0, 2.0] plus [3.0] gives [1.0, 2.0, 3.0].
	 */
	public void setTrajectoryPointsXCoord(ArrayList<Float> trajectoryPointsXCoord) {
		this.trajectoryPointsXCoord.addAll(trajectoryPointsXCoord);
	}

    public void setTrajectoryPointsYCoord(ArrayList<Float> trajectoryPointsYCoord){
        this.trajectoryPointsYCoord.addAll(trajectoryPointsYCoord);
    }

	public String getName() {
		return name;
	}

	public void setName(String maneuverName) {
		this.name = maneuverName;
	}

	public long getSession_id() {
		return session_id;
	}
	public void setSession_id(long session_id) {
		this.session_id=session_id;
	}


}
