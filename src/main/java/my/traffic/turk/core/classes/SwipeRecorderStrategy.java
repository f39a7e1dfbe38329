/*
 * Base type for swipe recorders, which turn a traced trajectory into a ManeuverSwipe. The id -1
 * and the name defined here mark a swipe that matches no maneuver.
 */
package my.traffic.turk.core.classes;

import java.util.ArrayList;

import my.traffic.turk.shared.ManeuverSwipe;
import my.traffic.turk.shared.Session;
import my.traffic.turk.shared.SwipeMapper;

public abstract class SwipeRecorderStrategy {
	
	public abstract ManeuverSwipe recordSwipe(ArrayList<Float> xTrajectory, ArrayList<Float> yTrajectory, int facingDirection, Session mSession, SwipeMapper swipeMapper);
	
	protected static final int ERROR_MANEUVER_ID = -1;
	protected static final String ERROR_MANEUVER_NAME = "Error Swipe";

}
