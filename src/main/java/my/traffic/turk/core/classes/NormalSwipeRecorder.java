/*
 * Classifies a finished swipe by the screen tiles that hold its first and last points. The
 * constructor stores the display size in static fields, which the nested Grid reads once to lay
 * out its tiles. recordSwipe maps both end points to tiles, tests the direction predicates in a
 * fixed order and asks the SwipeMapper for an id from the facing direction and two direction
 * codes. It then shows an arrow, or on failure an error image, a vibration and a session error
 * count.
 */
package my.traffic.turk.core.classes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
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

/**
 * Normal method of recording user input:
 *  -use the Grid class to interpret each user stroke
 */
public class NormalSwipeRecorder extends SwipeRecorderStrategy {
	
	/**
	 * Static so the nested Grid can size its tiles from them; each new instance overwrites them,
	 * but Grid reads them only when it is first used.
	 */
	private static int screenWidth,screenHeight;
	private Activity mActivity;
	
	/**
	 * Must run before any call reaches Grid, because Grid's tiles are built from the width and
	 * height stored here.
	 */
	public NormalSwipeRecorder(Activity activity) {
		mActivity = activity;
		WindowManager wm = mActivity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}
	
	@Override
	public ManeuverSwipe recordSwipe(ArrayList<Float> xTrajectory, ArrayList<Float> yTrajectory, int facingDirection,
			Session mSession, SwipeMapper swipeMapper) {
		
		//Get the x,y coordinates of the user's swipe from 0 to screenwidth and 0 to screenheight
		float x_coord = xTrajectory.get(0)*screenWidth;
		// Only the first and last samples count, so the path between them has no effect; an empty
		// list makes get throw IndexOutOfBoundsException. On a 1080-wide screen, 0.5 gives x 540.
		float x2_coord = xTrajectory.get(xTrajectory.size()-1)*screenWidth;
		float y_coord = yTrajectory.get(0)*screenHeight;
		float y2_coord = yTrajectory.get(yTrajectory.size()-1)*screenHeight;
		
		//Debugging
		Log.v("Debug", "Normal Swipe Recorder");
		

		// The layout must contain this view: findViewById returns null otherwise, and the error
		// branch would fail when hiding it.
		TextView swipeError = (TextView) mActivity.findViewById(R.id.textview_swipeerror); //debug
		
		//vibration / error stuff
		final Vibrator mVibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		// Starts as the error id, so a swipe that matches no branch below falls through to the
		// error handling.
		long maneuverID = ERROR_MANEUVER_ID;
		String maneuverName = ERROR_MANEUVER_NAME;
		
		/*
		Check conditions for certain taps / swipes
		2 = DOWN, 0 = UP, 1 = RIGHT, 3 = LEFT
		*/
		Rect startRect = Grid.tileContainingPoint((int)x_coord, (int)y_coord);
		// Coordinates are truncated to int first; a point not inside an earlier tile, even one off
		// screen, is reported as bottomRight.
		Rect endRect = Grid.tileContainingPoint((int)x2_coord, (int)y2_coord);
		
		// Order matters: a center-to-center swipe that moves far enough both down and right
		// matches here first and is never tested as left-to-right.
		if (conditionsForTopDownSwipe(startRect, endRect, y_coord, y2_coord)){
			// Straight swipes pass the same code twice; an error id from the mapper skips the
			// arrow and leads to the error branch.
			maneuverID = swipeMapper.getManeuverId(facingDirection, 2,2);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_down);
		}else if (conditionsForBottomUpSwipe(startRect, endRect, y_coord, y2_coord)){
			maneuverID = swipeMapper.getManeuverId(facingDirection, 0,0);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_up);
		}else if (conditionsForLeftRightSwipe(startRect, endRect, x_coord, x2_coord)){
			maneuverID = swipeMapper.getManeuverId(facingDirection, 1,1);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_right);
		}else if (conditionsForRightLeftSwipe(startRect, endRect, x_coord, x2_coord)){
			maneuverID = swipeMapper.getManeuverId(facingDirection, 3,3);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_left);
		}else if (conditionsForTopLeftSwipe(startRect, endRect)){
			// L-shaped swipes pass the start direction, then the end direction: topMiddle (moving
			// down) to middleLeft gives (2,3). These tests compare tiles only, so any path between
			// the two tiles counts.
			maneuverID = swipeMapper.getManeuverId(facingDirection, 2,3);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_down_left);
		}else if (conditionsForTopRightSwipe(startRect, endRect)){
			maneuverID = swipeMapper.getManeuverId(facingDirection, 2,1);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_down_right);
		}else if (conditionsForBottomLeftSwipe(startRect, endRect)){
			maneuverID = swipeMapper.getManeuverId(facingDirection, 0,3);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_up_left);
		}else if (conditionsForBottomRightSwipe(startRect, endRect)){
			maneuverID = swipeMapper.getManeuverId(facingDirection, 0,1);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_up_right);
		}else if (conditionsForRightTopSwipe(startRect, endRect)){
			// These start in a side tile, so the first code is the inward direction: middleRight
			// to topMiddle is left, then up, giving (3,0).
			maneuverID = swipeMapper.getManeuverId(facingDirection, 3,0);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_left_up);
		}else if (conditionsForLeftTopSwipe(startRect, endRect)){
			maneuverID = swipeMapper.getManeuverId(facingDirection, 1,0);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_right_up);
		}else if (conditionsForRightBottomSwipe(startRect, endRect)){
			maneuverID = swipeMapper.getManeuverId(facingDirection, 3,2);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_left_down);
		}else if (conditionsForLeftBottomSwipe(startRect, endRect)){
			maneuverID = swipeMapper.getManeuverId(facingDirection, 1,2);
			if(maneuverID != ERROR_MANEUVER_ID) displayArrow(R.drawable.arrow_right_down);
		}
		//an unrecognised swipe keeps the error id and is handled here
		if(maneuverID == ERROR_MANEUVER_ID){
			// Hides the debug text, then shows the error image, vibrates for 200 ms and counts the
			// failure in the session.
			swipeError.setVisibility(View.INVISIBLE);
			displayArrow(R.drawable.error);
			mVibrator.vibrate(200);//error vibration
			mSession.incrementSwipeErrorCount();
			maneuverID = ERROR_MANEUVER_ID;
			maneuverName = ERROR_MANEUVER_NAME;
		}
		
		Log.v("Debug","ManeuverID = " + maneuverID);
		ManeuverSwipe maneuverSwipe = new ManeuverSwipe();
		maneuverSwipe.setId(maneuverID);
		maneuverSwipe.setName(maneuverName);
		return maneuverSwipe;
		
	}//end record swipe
	
	
	/*
	 * Grid class which cuts the screen up into nine rectangles
	 */
	private static class Grid{
		/**
		 * The top row splits the width at quarters. On a 1080x1920 screen topMiddle spans 270-810
		 * and 0-480, which makes it wider than the center tile below it (540 against 360 px).
		 */
		static Rect topLeft = new Rect(0,0,screenWidth/4,screenHeight/4);
		static Rect topMiddle = new Rect(screenWidth/4,0,3*screenWidth/4,screenHeight/4);
		static Rect topRight = new Rect(3*screenWidth/4,0,screenWidth,screenHeight/4);
		/**
		 * The middle row splits at thirds instead: 0-360, 360-720 and 720-1080 on a 1080-wide
		 * screen, between heights 480 and 1440.
		 */
		static Rect middleLeft = new Rect(0,screenHeight/4,screenWidth/3,3*screenHeight/4);
		static Rect center = new Rect(screenWidth/3,screenHeight/4,2*screenWidth/3,3*screenHeight/4);
		static Rect middleRight = new Rect(2*screenWidth/3, screenHeight/4, screenWidth, 3*screenHeight/4);
		static Rect bottomLeft = new Rect(0,3*screenHeight/4,screenWidth/4,screenHeight);
		static Rect bottomMiddle = new Rect(screenWidth/4,3*screenHeight/4,3*screenWidth/4,screenHeight);
		static Rect bottomRight = new Rect(3*screenWidth/4,3*screenHeight/4,screenWidth,screenHeight);

		//checks which rectangle includes the given point and returns that tile
		public static Rect tileContainingPoint(int x_coord, int y_coord){
			// Tiles are checked in order and Rect.contains excludes the right and bottom edges, so
			// a point on a shared edge belongs to the next tile.
			return topLeft.contains(x_coord, y_coord) ? topLeft 
					: topMiddle.contains(x_coord, y_coord) ? topMiddle
					: topRight.contains(x_coord, y_coord) ? topRight
					: middleLeft.contains(x_coord, y_coord) ? middleLeft
					: center.contains(x_coord, y_coord) ? center
					: middleRight.contains(x_coord, y_coord) ? middleRight
					: bottomLeft.contains(x_coord, y_coord) ? bottomLeft
					: bottomMiddle.contains(x_coord, y_coord) ? bottomMiddle : bottomRight;
		}
	}
	
	/**
	 * Because && binds tighter than ||, the distance test applies only to the center-to-center
	 * case. On a 1920-high screen that case needs y to grow by more than 288 px.
	 */
	public boolean conditionsForTopDownSwipe(Rect startRect,Rect endRect, float y_coord, float y2_coord){
		return ((startRect.equals(Grid.topMiddle) && endRect.equals(Grid.bottomMiddle)) || 
				(startRect.equals(Grid.topMiddle) && endRect.equals(Grid.center)) || 
				(startRect.equals(Grid.center) && endRect.equals(Grid.bottomMiddle))
				//final condition requires the user's swipe to move at least 15% of the screen's height
				|| (startRect.equals(Grid.center) && endRect.equals(Grid.center)) && (y_coord < y2_coord) && (y2_coord - y_coord > 0.15*screenHeight));
	}	
	/**
	 * Mirror of the top-down test: only a center-to-center swipe needs y to shrink by more than
	 * 15% of the height.
	 */
	public boolean conditionsForBottomUpSwipe(Rect startRect,Rect endRect,float y_coord, float y2_coord){
		return (startRect.equals(Grid.bottomMiddle) && endRect.equals(Grid.topMiddle)) || 
				(startRect.equals(Grid.bottomMiddle) && endRect.equals(Grid.center)) 
				|| (startRect.equals(Grid.center) && endRect.equals(Grid.topMiddle)) ||
				(startRect.equals(Grid.center) && endRect.equals(Grid.center)) && (y_coord > y2_coord) && (y_coord - y2_coord > 0.15*screenHeight);
	}
	/**
	 * A swipe that stays in one middle-row tile counts if x grows by more than 8% of the width,
	 * which is 86.4 px on a 1080-wide screen. Cross-tile cases need no distance.
	 */
	public boolean conditionsForLeftRightSwipe(Rect startRect,Rect endRect, float x_coord, float x2_coord){
		return (startRect.equals(Grid.middleLeft) && endRect.equals(Grid.center)) || 
				(startRect.equals(Grid.middleLeft) && endRect.equals(Grid.middleRight)) ||
				(startRect.equals(Grid.center)  && endRect.equals(Grid.middleRight))
				//final condition is different for this method - gestures can be smaller
				|| (x_coord < x2_coord) && (x2_coord - x_coord > 0.08*screenWidth) 
				&& (startRect.equals(Grid.center) && endRect.equals(Grid.center) || 
						startRect.equals(Grid.middleLeft) && endRect.equals(Grid.middleLeft) || 
						startRect.equals(Grid.middleRight) && endRect.equals(Grid.middleRight));
	}
	/**
	 * Mirror of the left-to-right test with x shrinking; the parentheses group the distance test
	 * with all three same-tile cases.
	 */
	public boolean conditionsForRightLeftSwipe(Rect startRect,Rect endRect, float x_coord, float x2_coord){
		return (startRect.equals(Grid.middleRight) && endRect.equals(Grid.center)) || 
				 (startRect.equals(Grid.middleRight) && endRect.equals(Grid.middleLeft)) ||
				(startRect.equals(Grid.center)  && endRect.equals(Grid.middleLeft))
				|| ((x_coord > x2_coord) && (x_coord - x2_coord > 0.08*screenWidth) 
				&& (startRect.equals(Grid.center) && endRect.equals(Grid.center) || 
						startRect.equals(Grid.middleRight) && endRect.equals(Grid.middleRight) || 
						startRect.equals(Grid.middleLeft) && endRect.equals(Grid.middleLeft)));
	}
	
	public boolean conditionsForTopRightSwipe(Rect startRect,Rect endRect){
		return startRect.equals(Grid.topMiddle) && endRect.equals(Grid.middleRight);
	}
	
	public boolean conditionsForTopLeftSwipe(Rect startRect,Rect endRect){
		return startRect.equals(Grid.topMiddle) && endRect.equals(Grid.middleLeft);
	}
	public boolean conditionsForBottomRightSwipe(Rect startRect,Rect endRect){
		return startRect.equals(Grid.bottomMiddle) && endRect.equals(Grid.middleRight);
	}
	public boolean conditionsForBottomLeftSwipe(Rect startRect,Rect endRect){
		return startRect.equals(Grid.bottomMiddle) && endRect.equals(Grid.middleLeft);
	}
	public boolean conditionsForRightTopSwipe(Rect startRect,Rect endRect){
		return startRect.equals(Grid.middleRight) && endRect.equals(Grid.topMiddle);
	}
	public boolean conditionsForLeftTopSwipe(Rect startRect,Rect endRect){
		return startRect.equals(Grid.middleLeft) && endRect.equals(Grid.topMiddle);
	}
	public boolean conditionsForRightBottomSwipe(Rect startRect,Rect endRect){
		return startRect.equals(Grid.middleRight) && endRect.equals(Grid.bottomMiddle);
	}
	public boolean conditionsForLeftBottomSwipe(Rect startRect,Rect endRect){
		return startRect.equals(Grid.middleLeft) && endRect.equals(Grid.bottomMiddle);
	}
	
	//Just a simple method to handle displaying the arrow after the user's swipe
	public void displayArrow(int imageID){
		ImageView img = (ImageView) mActivity.findViewById(R.id.image_arrow);
		img.setImageResource(imageID);
		// Fades from opaque to invisible in 100 ms, accelerating, so the arrow shows only as a
		// brief flash.
		Animation swipeAnimation = new AlphaAnimation(1.0f, 0.0f);//simple animation
		swipeAnimation.setInterpolator(new AccelerateInterpolator()); 
		swipeAnimation.setDuration(100);
		// Keeps the view transparent after the fade, so the arrow stays hidden until the next call
		// restarts at full opacity.
		swipeAnimation.setFillAfter(true);
		img.startAnimation(swipeAnimation);
	}
}//end class
