package my.traffic.turk.shared;

/**
 * Compass directions as indices: 0 north (up), 1 east (right), 2 south (down), 3 west (left).
 * Direction d lies at a bearing of d*90 degrees.
 */
public class Direction {
	public static final int[] possibleDirections = {0, 1, 2, 3};

	/**
	 * Intersection's positiveAngularProximity holds the rule; it uses no state of its own.
	 */
	private static final Intersection ANGLES = new Intersection();

	/**
	 * Smaller arc between two bearings, 0..180. An angle of -1 gives 1000.
	 */
	public static float positiveAngularProximity(float a1, float a2){
		return ANGLES.positiveAngularProximity(a1, a2);
	}

	/**
	 * Mean of two bearings along the smaller arc between them, in 0..360. Example: 350 and 10
	 * give 0.
	 */
	public static float averageAngle(float a1, float a2){
		float diff = a2 - a1;
		if(diff > 180){
			diff -= 360;
		}
		else if(diff < -180){
			diff += 360;
		}
		float average = a1 + diff/2;
		if(average < 0){
			average += 360;
		}
		else if(average >= 360){
			average -= 360;
		}
		return average;
	}

	/**
	 * Compass direction of a screen direction when the top of the screen faces facingDirection.
	 */
	public static int getTrueDirection(int facingDirection, int screenDirection){
		// Example: facing east (1), a swipe to the screen's right (1) points south (2); the modulo
		// wraps west (3) plus 1 back to north (0).
		return (facingDirection + screenDirection) % 4;
	}

	/**
	 * -1 for a U-turn, else 1..12: grouped by the side the vehicle comes from (north 1-3, east
	 * 4-6, south 7-9, west 10-12), and within a group by the exit side in the order N, E, S, W.
	 * Example: heading south (2) from the north side and leaving east (1) gives 1.
	 */
	public static int getManeuverType(int heading, int exitDirection){
		// A vehicle comes from the side opposite its heading: heading south (2) means arriving
		// from the north side (0).
		int approachSide = (heading + 2) % 4;
		if(exitDirection == approachSide){
			return -1;
		}
		// Exit sides after the approach side move down by one, because the U-turn slot is skipped.
		// Example: approach west (3), exit south (2) gives 3*3+2+1 = 12.
		return 3*approachSide + (exitDirection < approachSide ? exitDirection : exitDirection - 1) + 1;
	}
}
