/*
 * Turns one recorded touch swipe into a maneuver id. recordSwipe reduces the trajectory to six
 * features and asks SupportVectorMachine.getManeuver for a class number; classes 1 to 12 each map
 * to a from/to direction pair. swipeMapper then resolves that pair into an id for the current
 * facing direction. A successful mapping flashes the matching arrow through displayArrow; any
 * other outcome flashes the error image, vibrates and increments the session's swipe error count.
 * The id is returned inside a new ManeuverSwipe.
 */
package my.traffic.turk.core.classes;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import my.traffic.turk.R;
import my.traffic.turk.shared.ManeuverSwipe;
import my.traffic.turk.shared.Session;
import my.traffic.turk.shared.SwipeMapper;

public class IntelligentSwipeRecorder extends SwipeRecorderStrategy {
	/**
	 * The activity's layout must contain textview_swipeerror and image_arrow, because both are
	 * looked up by id on every swipe.
	 */
	private Activity mActivity;
	/**
	 * Static, so each new recorder overwrites the screen size for all instances.
	 */
	private static int screenWidth;
	private static int screenHeight;

	public IntelligentSwipeRecorder(Activity activity) {
		mActivity = activity;
		Display d = mActivity.getWindowManager().getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * my.traffic.turk.core.classes.SwipeRecorderStrategy#recordSwipe(java.util
	 * .ArrayList, java.util.ArrayList, int,
	 * my.traffic.turk.shared.Session,
	 * my.traffic.turk.shared.SwipeMapper)
	 */
	@Override
	public ManeuverSwipe recordSwipe(ArrayList<Float> xTrajectory,
			ArrayList<Float> yTrajectory, int facingDirection, Session session,
			SwipeMapper swipeMapper) {

		// Both lists must be non-empty, and the loop below reads yTrajectory at every x index, so
		// it must be at least as long.
		double startX = xTrajectory.get(0);
		double endX = xTrajectory.get(xTrajectory.size() - 1);
		double startY = yTrajectory.get(0);
		double endY = yTrajectory.get(yTrajectory.size() - 1);

		/*Calculate the length of the swipe*/
		double pathLength = 0.0;
		// Sums the straight segments between consecutive samples, so a curved swipe measures
		// longer than its chord: points (0,0), (3,4), (3,10) give 5 + 6 = 11, against about 10.44
		// from start to end.
		for (int i = 0; i < xTrajectory.size() - 1; i++) {
			double diffX = xTrajectory.get(i + 1) - xTrajectory.get(i);
			double diffY = yTrajectory.get(i + 1) - yTrajectory.get(i);
			pathLength = pathLength + Math.sqrt(diffX * diffX + diffY * diffY);
		}

		// angle of the line joining start point and endpoint w.r.t X+ve axis
		double radAngle = Math.atan2((endY - startY), (endX - startX));
		double degAngle = radAngle * 180.0 / Math.PI; // In Degrees
		
		// Calculate the angle
		if (degAngle > 90) {
			// atan2 yields -180 to 180 degrees; folding by 180 into -90 to 90 drops the direction
			// of travel, so left and right swipes along one line get the same angle. A move of
			// (-10, +10) gives 135, which is stored as -45.
			degAngle = degAngle - 180.0;
		}
		if (degAngle < -90) {
			degAngle = degAngle + 180.0;
		}

		/* Construct SVM Features Vector */
		double[] svmVector = new double[6];
		// The feature order (start x, start y, end x, end y, folded angle, path length) is the
		// input layout handed to getManeuver.
		svmVector[0] = startX;
		svmVector[1] = startY;
		svmVector[2] = endX;
		svmVector[3] = endY;
		svmVector[4] = degAngle;
		svmVector[5] = pathLength;
		Log.v("VECTOR", String.valueOf(svmVector));
		
		
		Log.v("Debug", "Intelligent Swipe Recorder");
		Log.v("Debug", svmVector[0] + ", " + svmVector[1] + ", " + svmVector[2]+ ", " + svmVector[3] + ", " + svmVector[4]+ ", " + svmVector[5]);
		// SVM Vector Constructed at this point
		
		
		
		TextView swipeErrorTextView = (TextView) mActivity
				.findViewById(R.id.textview_swipeerror);
		Vibrator v = (Vibrator) mActivity
				.getSystemService(Context.VIBRATOR_SERVICE);

		long maneuverID = ERROR_MANEUVER_ID; // Error Swipe Maneuver ID
		String maneuverName = ERROR_MANEUVER_NAME; // Error Swipe Maneuver name

		/* Normalized Swipe Coordinates */
		double nstartX = startX / screenWidth;
		double nstartY = startY / screenHeight;
		double nendX = endX / screenWidth;
		double nendY = endY / screenHeight;

		Log.v("SVM","Type = " + SupportVectorMachine.getManeuver(svmVector));
		
		// Store maneuverID corresponding to the swipe
		/* Map the maneuver class returned by the SVM to the from/to swipe directions */
		if (SupportVectorMachine.getManeuver(svmVector) == 11) {
			// Each branch passes a from/to pair. Going by the arrow shown, 0 pairs with up, 1 with
			// right, 2 with down and 3 with left, so class 11 is the straight-down pair (2, 2).
			maneuverID = swipeMapper.getManeuverId(facingDirection, 2, 2);
			// The arrow is shown only when the mapper knows this pair for the facing direction;
			// otherwise the id stays the error id and the block after the chain handles it.
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_down);
			}
		} else if (SupportVectorMachine.getManeuver(svmVector) == 5) {
			maneuverID = swipeMapper.getManeuverId(facingDirection, 0, 0);
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_up);
			}
		}

		else if (SupportVectorMachine.getManeuver(svmVector) == 2) {
			maneuverID = swipeMapper.getManeuverId(facingDirection, 1, 1);
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_right);
			}
		}

		else if (SupportVectorMachine.getManeuver(svmVector) == 8) {
			maneuverID = swipeMapper.getManeuverId(facingDirection, 3, 3);
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_left);
			}
		}

		else if (SupportVectorMachine.getManeuver(svmVector) == 12) {
			// Mixed pairs name a start and an end direction: (2, 3) starts down and ends left,
			// matching arrow_down_left.
			maneuverID = swipeMapper.getManeuverId(facingDirection, 2, 3);
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_down_left);
			}
		}

		else if (SupportVectorMachine.getManeuver(svmVector) == 10) {
			maneuverID = swipeMapper.getManeuverId(facingDirection, 2, 1);
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_down_right);
			}
		}

		else if (SupportVectorMachine.getManeuver(svmVector) == 4) {
			maneuverID = swipeMapper.getManeuverId(facingDirection, 0, 3);
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_up_left);
			}
		}

		else if (SupportVectorMachine.getManeuver(svmVector) == 6) {
			maneuverID = swipeMapper.getManeuverId(facingDirection, 0, 1);
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_up_right);
			}
		}

		else if (SupportVectorMachine.getManeuver(svmVector) == 9) {
			maneuverID = swipeMapper.getManeuverId(facingDirection, 3, 0);
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_left_up);
			}
		}

		else if (SupportVectorMachine.getManeuver(svmVector) == 1) {
			maneuverID = swipeMapper.getManeuverId(facingDirection, 1, 0);
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_right_up);
			}
		}

		else if (SupportVectorMachine.getManeuver(svmVector) == 7) {
			maneuverID = swipeMapper.getManeuverId(facingDirection, 3, 2);
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_left_down);
			}
		}

		else if (SupportVectorMachine.getManeuver(svmVector) == 3) {
			maneuverID = swipeMapper.getManeuverId(facingDirection, 1, 2);
			if (maneuverID != ERROR_MANEUVER_ID) {
				displayArrow(R.drawable.arrow_right_down);
			}
		}

		// Reached both for a class with no branch and for a pair the mapper rejects. The error
		// image uses the same fade as the arrows, and the vibration lasts 200 ms.
		if (maneuverID == ERROR_MANEUVER_ID) {
			swipeErrorTextView.setVisibility(View.INVISIBLE);
			displayArrow(R.drawable.error);
			v.vibrate(200);
			session.incrementSwipeErrorCount();
			maneuverID = ERROR_MANEUVER_ID;
			maneuverName = ERROR_MANEUVER_NAME;
		}
		
		Log.v("Debug", "ManeuverID = " + maneuverID);
		ManeuverSwipe maneuverSwipe = new ManeuverSwipe();
		maneuverSwipe.setId(maneuverID);
		maneuverSwipe.setName(maneuverName);
		return maneuverSwipe;
	}

	/**
	 * Swaps in the given image and fades it from fully opaque to transparent over 100 ms on an
	 * accelerating curve. setFillAfter keeps it transparent afterwards, so each call gives a brief
	 * flash.
	 */
	public void displayArrow(int resource) {
		ImageView i = (ImageView) mActivity.findViewById(R.id.image_arrow);
		i.setImageResource(resource);
		Animation a = new AlphaAnimation(1, 0);
		a.setInterpolator(new AccelerateInterpolator());
		a.setDuration(100);
		a.setFillAfter(true);
		i.startAnimation(a);
	}
}
