/*
 * Shows an intersection received through the launching Intent and lets the user drag two street
 * pickers onto the sides of the screen to say which street runs up-down and which runs left-right
 * from where they stand. It then works out a facing direction from those drops and the device
 * heading, and passes everything to ManeuverCountActivity. onCreate sorts the intersection's link
 * ids into four slots, counts how many are present and notes which slot is missing, then lays out
 * every widget as fractions of the display size. Sensor callbacks, or a manual choice in a dialog
 * when no magnetic sensor exists, feed a heading into setDirection, which picks the compass image
 * and the isNorth/isWest flags. onTouch moves the pickers and, on release, records slot indexes in
 * topLinkID, leftLinkID, bottomLinkID and rightLinkID. updateStreetNameLabels turns those indexes
 * into the four visible labels, and onClick turns them into the final direction.
 */
package my.traffic.turk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import my.traffic.turk.R;
import my.traffic.turk.constants.Constants;
import my.traffic.turk.services.SendManeuverSwipeService;
import my.traffic.turk.services.ServiceUtils;
import my.traffic.turk.shared.Intersection;
import my.traffic.turk.shared.Link;
import my.traffic.turk.shared.Maneuver;
import my.traffic.turk.shared.Node;
import my.traffic.turk.shared.SwipeMapper;

/**
 * The activity is its own sensor, touch and click listener, so one instance receives every sensor
 * event and every picker and label event; the view tags set in onCreate tell the callbacks apart.
 */
public class OrientationActivity extends Activity implements SensorEventListener, View.OnTouchListener, View.OnClickListener{
	
	/**
	 * Sensor manager plus the accelerometer, magnetic-field and orientation sensors; all three
	 * listeners are registered in onResume and removed in onPause and in unregisterListeners.
	 */
	private SensorManager mgr;
	private Sensor accel, compass, orient;
	/**
	 * Latest raw readings; accelValues and compassValues go into getRotationMatrix, which fills
	 * inR and inclineMatrix, while orientationValues[0] becomes heading.
	 */
	private float[] accelValues = new float[3];
	private float[] compassValues = new float[3];
	private float[] inR= new float[9];
	private float[] inclineMatrix = new float[9];
	private float[] orientationValues = new float[3];
	/**
	 * Becomes true once the accelerometer and magnetic readings have both been seen nonzero, or
	 * once a direction is picked in the no-compass dialog; doUpdate does nothing until then.
	 */
	private boolean ready = false;
	/**
	 * Heading in degrees, either from the orientation sensor or derived from the dialog choice;
	 * setDirection adds 360 when it is negative.
	 */
	private float heading = 0;
	/**
	 * Throttle counter for onSensorChanged, reset to 1 after each update.
	 */
	private int counter;
	private RelativeLayout relativeLayoutOrientation;
	private TextView topStreetTextView, bottomStreetTextView, leftStreetTextView, rightStreetTextView, streetPickLabel_1, streetPickLabel_2;
	/**
	 * oldDirection and newDirection start at 0 and newDirection is only assigned in onClick, so
	 * alignStreetLabelsBasedOnHeading sees 0 when it is called from onCreate.
	 */
	private int oldDirection=0;
	private int newDirection;
	/**
	 * orientationDirection is the facing direction computed by onClick (0 to 3) and stays
	 * UNKNOWN_DIRECTION if no rule there matches; compassDirection is the quarter chosen by
	 * setDirection and switches updateStreetNameLabels between the direct and the swapped label
	 * layout.
	 */
	private int orientationDirection = UNKNOWN_DIRECTION;
	private int compassDirection = UNKNOWN_DIRECTION;
	private RelativeLayout streetNameLayout_Top, streetNameLayout_Bottom, streetNameLayout_Left, streetNameLayout_Right, streetPick_1, streetPick_2;
	private ImageButton continueButton;
	private Intersection currentIntersection;
	private ImageView intersectionImage, topbarOrientation, intersectionName_Image_1, intersectionName_Image_2, dot_up, dot_left, dot_right, dot_down, shadowBackground, compassImage;
	/**
	 * Size of each street picker, 40% of display width by 17% of display height; the street-sign
	 * highlight images are sized at 110% of this.
	 */
	private int textView_Name_1_Height, textView_Name_1_Width;
	/**
	 * Drawable id and Constants code of the intersection image currently shown; both are replaced
	 * together whenever the image changes, and both are passed on to ManeuverCountActivity.
	 */
	private int selectedIntersectionImageResource;
	private int selectedIntersectionImage;
	/**
	 * Number of the four sortedLinks slots that hold a link rather than -1; it selects between the
	 * two-, three- and four-way rules in onTouch, updateStreetNameLabels and onClick.
	 */
	private int numWays = 0;
	/**
	 * Index 0 to 3 of a sortedLinks slot that is still -1 after the fill-in pass in onCreate, or
	 * NO_INVALID_LINK when all four are filled; when several slots are empty the highest index
	 * wins, because the checks run from 0 to 3 and each one overwrites the last.
	 */
	private int invalidLink;
	/**
	 * Link ids for the four slots in SwipeMapper direction order 0, 1, 2, 3; -1 marks a slot with
	 * no link. The LinkID fields below hold indexes into this array, not link ids.
	 */
	private long[] sortedLinks;
	/**
	 * Offset between the touch point and the dragged picker's top-left margins, captured on
	 * ACTION_DOWN so that ACTION_MOVE can move the picker without it jumping to the finger.
	 */
	private int _xDelta, _yDelta;
	/**
	 * Which picker is anchored on each axis: 0 for picker 1 (tag 100), 1 for picker 2 (tag 101),
	 * UNKNOWN_DIRECTION if none. returnPicker reads these values to know which picker to send
	 * back.
	 */
	private int top_bottom, left_right;
	/**
	 * Index into sortedLinks shown on each screen side, or UNASSIGNED_STREET; these are set when a
	 * picker is dropped and cleared by returnPicker.
	 */
	private int topLinkID, leftLinkID, bottomLinkID, rightLinkID;
	/**
	 * All three sentinels are 255, which lies outside both the 0 to 3 direction range and the 0 to
	 * 3 slot index range.
	 */
	private static final int UNKNOWN_DIRECTION = 255;
	private static final int NO_INVALID_LINK = 255;
	private static final int UNASSIGNED_STREET=255;
	/**
	 * Set only in the landscape branch of setDirection: isWest for headings in (90, 270], isNorth
	 * for headings outside (0, 180]. onClick uses them to choose between the two opposite
	 * directions that a complete-axis drop leaves open.
	 */
	boolean isNorth, isWest;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both axes and all four sides are reset so that the first drop does not call returnPicker
		// and every side label starts hidden.
		top_bottom = UNKNOWN_DIRECTION;
		left_right = UNKNOWN_DIRECTION;
		topLinkID = UNASSIGNED_STREET;
		leftLinkID = UNASSIGNED_STREET;
		bottomLinkID = UNASSIGNED_STREET;
		rightLinkID = UNASSIGNED_STREET;
		
		//Make dimensions of app full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fullscreen flags are set, then the screen is locked to landscape, so
		// getScreenOrientation normally reports 0 and setDirection takes the branch that sets
		// isNorth and isWest.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_orientation);
        // The Intersection must have been put into the Intent under the key Intersection;
        // everything below dereferences it.
        currentIntersection = (Intersection) this.getIntent().getSerializableExtra("Intersection");
        SwipeMapper swipeMapper = new SwipeMapper(currentIntersection);
        
        //Get the links sorted in this order: up, left, down, right	            
        sortedLinks = new long[4];
        relativeLayoutOrientation = (RelativeLayout) findViewById(R.id.relativelayout_orientation);
        relativeLayoutOrientation.setBackgroundResource(R.drawable.fourway);
        // The first pass asks SwipeMapper for each of the four directions with the flag false; a
        // slot with no link comes back as -1.
        sortedLinks[0] = swipeMapper.getLinkIdFromDirection(0, false);
        sortedLinks[1] = swipeMapper.getLinkIdFromDirection(1, false);
        sortedLinks[2] = swipeMapper.getLinkIdFromDirection(2, false);
        sortedLinks[3] = swipeMapper.getLinkIdFromDirection(3, false);
        
        Log.v("OrientationActivity", "NOdeId = " + currentIntersection.getID());
        Log.v("OrientationACtivity", "LinkIds = " + sortedLinks[0] + ", " + sortedLinks[1] + ", " + sortedLinks[2] + ", " + sortedLinks[3]);

    	// Each empty slot gets a second try with the opposite direction (0 with 2, 1 with 3) and
    	// the flag true; a slot that is still -1 afterwards counts as missing.
    	invalidLink = NO_INVALID_LINK;
        if (sortedLinks[0] == -1){
        	sortedLinks[0] = swipeMapper.getLinkIdFromDirection(2,true);
        }
        if (sortedLinks[1] == -1){
        	sortedLinks[1] = swipeMapper.getLinkIdFromDirection(3,true);
        }
        if (sortedLinks[2] == -1){
        	sortedLinks[2] = swipeMapper.getLinkIdFromDirection(0,true);
        }
        if (sortedLinks[3] == -1){
        	sortedLinks[3] = swipeMapper.getLinkIdFromDirection(1,true);
        }
        Log.v("OrientationACtivity", "LinkIds = " + sortedLinks[0] + ", " + sortedLinks[1] + ", " + sortedLinks[2] + ", " + sortedLinks[3]);
        
      //Create a node for the current intersection
        Node n = new Node();
        n.setId(currentIntersection.getID());
        
        //Get the maneuvers and set each id to its maneuver type
        List<Maneuver> mans = swipeMapper.getManeuvers();
        for (Link link : currentIntersection.getLinks()){
        	Log.v("DEBUG", link.getId() + ", " + link.getOsm_name() + ", " + link.getBegin_node_id() + ", " + link.getEnd_node_id());
        }
        // Each maneuver's id is overwritten with its maneuver type, and fresh ArrayList copies of
        // the list are stored in both the SwipeMapper and the Intersection, so the Intersection
        // handed to the next activity carries these ids.
        for(Maneuver m: mans){
        	m.setId(m.getManeuver_type());
        }
        swipeMapper.setManeuvers(new ArrayList<Maneuver>(mans));
        currentIntersection.setManeuvers(new ArrayList<Maneuver>(mans));
        
      //Count the directions that have a link
		numWays=0;
		// Worked example: slots {12, 15, -1, 20} give numWays 3, and the checks below then set
		// invalidLink to 2.
		for(long l:sortedLinks){
			if(l!=-1){
				numWays++;
			}
		}
		if (sortedLinks[0] == -1){
        	invalidLink = 0;
        }
		if (sortedLinks[1] == -1){
        	invalidLink = 1;
        }
		if (sortedLinks[2] == -1){
			invalidLink = 2;
		}
		if (sortedLinks[3] == -1){
			invalidLink = 3;
		}
		
		//Set up compass variables
		mgr=(SensorManager)getSystemService(SENSOR_SERVICE);
		accel=mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		compass=mgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Without a magnetic sensor the user picks a facing from eight choices instead of relying
		// on sensor data.
		if(compass == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(OrientationActivity.this);
			builder.setTitle("Warning: No compass detected.  Which direction are you facing?");
			builder.setItems(new CharSequence[] { "North", "NorthEast", "East", "SouthEast", "South", "SouthWest", "West", "NorthWest" }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Java's remainder keeps the sign, so North (0) gives -90, which setDirection
					// turns into 270 and the landscape bands map to direction 0. East (2) gives 0
					// and maps to 1, South (4) gives 90 and maps to 2, and West (6) gives 180 and
					// maps to 3.
					heading = (which*45-90) % 360;
					// Setting ready here lets doUpdate run, because onSensorChanged only sets
					// ready after it has seen magnetic readings.
					ready=true;
					doUpdate();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		orient=mgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		//Set up the width and height of the widgets
		Display display = getWindowManager().getDefaultDisplay();
		// The display size is read here to size the pickers; each layout helper below reads it
		// again for itself.
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated
		textView_Name_1_Width = (int) (width * .4f);
		textView_Name_1_Height = (int) (height * .17f);
		
		//Set up the ImageViews
		shadowBackground = (ImageView) findViewById(R.id.orientation_shadowBackground);
		setShadowImageAttributes();
		
		compassImage = (ImageView) findViewById(R.id.orientation_compass);
		setCompassAttributes();
		
		topbarOrientation = (ImageView) findViewById(R.id.topbar_orientation);
		setTopBarAttributes();
		
		dot_up = (ImageView) findViewById(R.id.orientation_dot_up);
		dot_left = (ImageView) findViewById(R.id.orientation_dot_left);
		dot_right = (ImageView) findViewById(R.id.orientation_dot_right);
		dot_down = (ImageView) findViewById(R.id.orientation_dot_down);
		setDotsAttributes();
		
		//Set up the Swipe Picker for the Streets
		streetPick_1 = (RelativeLayout) findViewById(R.id.streetName_layout_street_pick_1);
		// Tags identify views inside the shared listeners: 100 and 101 are the two draggable
		// pickers, 10 to 13 are the top, left, bottom and right labels, and 200 is the continue
		// button.
		streetPick_1.setTag(100);
		streetPick_1.setOnTouchListener(this);
		streetPickLabel_1 = (TextView) findViewById(R.id.textview_street_pick_1);
		streetPick_2 = (RelativeLayout) findViewById(R.id.streetName_layout_street_pick_2);
		streetPick_2.setTag(101);
		streetPick_2.setOnTouchListener(this);
		streetPickLabel_2 = (TextView) findViewById(R.id.textview_street_pick_2);
		setStreetNamePickAttributes();
		
		//Get the TextViews
		leftStreetTextView = (TextView) findViewById(R.id.textview_left_street);
		bottomStreetTextView = (TextView) findViewById(R.id.textview_bottom_street);
		rightStreetTextView = (TextView) findViewById(R.id.textview_right_street);
		topStreetTextView = (TextView) findViewById(R.id.textview_top_street);
		
		//Setup the RelativeLayout for the street name labels
		streetNameLayout_Top = (RelativeLayout) findViewById(R.id.streetName_layout_1);
		streetNameLayout_Top.setTag(10);
        setStreetNameLabel_Top();
        streetNameLayout_Top.setOnClickListener(this);
        streetNameLayout_Top.setVisibility(View.INVISIBLE);
        
        streetNameLayout_Left = (RelativeLayout) findViewById(R.id.streetName_layout_2);
        streetNameLayout_Left.setTag(11);
        streetNameLayout_Left.setOnClickListener(this);
        setStreetNameLabel_Left();
        streetNameLayout_Left.setVisibility(View.INVISIBLE);
        
        streetNameLayout_Bottom = (RelativeLayout) findViewById(R.id.streetName_layout_3);
        streetNameLayout_Bottom.setTag(12);
        setStreetNameLabel_Bottom();
        streetNameLayout_Bottom.setOnClickListener(this);
        streetNameLayout_Bottom.setVisibility(View.INVISIBLE);
        
        streetNameLayout_Right = (RelativeLayout) findViewById(R.id.streetName_layout_4);
        streetNameLayout_Right.setTag(13);
        setStreetNameLabel_Right();
        streetNameLayout_Right.setOnClickListener(this);
        streetNameLayout_Right.setVisibility(View.INVISIBLE);
        
        //Setup the intersection image and image slots for names
        intersectionImage = (ImageView) findViewById(R.id.image_intersection);
        // This must run after the TextViews are found and after the setStreetNameLabel calls,
        // because it rewrites all four label texts and may replace the four-way image.
        setIntersectionImageAttributes();
        intersectionName_Image_1 = (ImageView) findViewById(R.id.image_intersectionName_1);
        setIntersectionNameImageAttributes_1();
        intersectionName_Image_2 = (ImageView) findViewById(R.id.image_intersectionName_2);
        setIntersectionNameImageAttributes_2();
    
        continueButton = (ImageButton) findViewById(R.id.button_continue);
        setContinueButtonAttributes();
        continueButton.setTag(200);
		continueButton.setOnClickListener(this);
		// Continue stays hidden until onTouch sees the required axes anchored.
		continueButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Linear search of the intersection's links for the given id, returning that link's shortened
	 * name.
	 */
	public String getLinkNameFromID(long linkID){
		for (int i = 0; i < currentIntersection.getLinks().size(); i++){
			if (currentIntersection.getLinks().get(i).getId() == linkID){
				return currentIntersection.getLinks().get(i).getShortenedName();
			}
		}
		// No match, which is what a -1 slot produces; callers treat the empty string as no street
		// on that side.
		return "";
	}
	
	/**
	 * Makes the continue button a square with sides of 25% of the display width, centred on the
	 * screen.
	 */
	public void setContinueButtonAttributes(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated 
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)continueButton.getLayoutParams();

        //Set the height and width
        params.height = (int) ( (double) (width) * .25);
        params.width = (int) ( (double) (width) * .25);
        continueButton.setScaleType(ScaleType.FIT_XY);
        // Example: an 800x480 display gives a 200 px side, a top margin of 240-100=140 and a left
        // margin of 400-100=300. The params object is edited in place without setLayoutParams, and
        // this runs in onCreate before the first layout pass.
        int top = (height/2) - (params.height/2);
        int left = (width/2) - (params.width/2);
        params.setMargins(left, top, 0, 0);
	}
	
	/**
	 * Compass image box of 10% of width by 20% of height, offset 2% of width from the left and 10%
	 * of height from the top.
	 */
	public void setCompassAttributes(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated 
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)compassImage.getLayoutParams();

        //Set the height and width
        params.height = (int) ( (double) (height) * .2);
        params.width = (int) ( (double) (width) * .1);
        
        params.setMargins( (int) ((double) width * .02), (int) ((double) height * .1), 0, 0);
        compassImage.setLayoutParams(params);
	}
	
	/**
	 * The top bar spans the full display width with zero margins; its height is left as the layout
	 * defines it.
	 */
	public void setTopBarAttributes(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		topbarOrientation.setImageResource(R.drawable.topbar_cropped);
        //Set the width
        topbarOrientation.getLayoutParams().width = (int) ( (double) (width) * 1f);
        topbarOrientation.setScaleType(ScaleType.FIT_XY);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topbarOrientation.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		topbarOrientation.setLayoutParams(params);
	}
	
	/**
	 * The shadow image is stretched over the whole display.
	 */
	public void setShadowImageAttributes(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated 
		shadowBackground.setImageResource(R.drawable.lighter_shadow_old);
        //Set the height and width
        shadowBackground.getLayoutParams().height = (int) ( (double) (height) * 1f);
        shadowBackground.getLayoutParams().width = (int) ( (double) (width) * 1f);
        shadowBackground.setScaleType(ScaleType.FIT_XY);
        shadowBackground.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Places four dots, each a square with sides of 10% of display width, at the middle of each
	 * edge.
	 */
	public void setDotsAttributes(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated 
		
		RelativeLayout.LayoutParams params_up = (RelativeLayout.LayoutParams)dot_up.getLayoutParams();
		RelativeLayout.LayoutParams params_right = (RelativeLayout.LayoutParams)dot_right.getLayoutParams();
		RelativeLayout.LayoutParams params_left = (RelativeLayout.LayoutParams)dot_left.getLayoutParams();
		RelativeLayout.LayoutParams params_down = (RelativeLayout.LayoutParams)dot_down.getLayoutParams();
        //Set the height and width
        params_up.height = (int) ( (double) (width) * .1);
        params_up.width = (int) ( (double) (width) * .1);
        params_right.height = (int) ( (double) (width) * .1);
        params_right.width = (int) ( (double) (width) * .1);
        params_left.height = (int) ( (double) (width) * .1);
        params_left.width = (int) ( (double) (width) * .1);
        params_down.height = (int) ( (double) (width) * .1);
        params_down.width = (int) ( (double) (width) * .1);
        
        // Example 800x480: side 80 px; up at left 360, top 48; left at left 40, top 200; down at
        // left 360, top 456-80=376; right at left 760-80=680, top 200.
        params_up.topMargin = (int) ((double) height * .1); 
		params_up.leftMargin =  (int) ((double) width * .5 - (params_up.width/2));
		
		params_left.topMargin = (int) ((double) height * .5 - (params_left.height/2));
		params_left.leftMargin = (int) ((double) width * .05);
		
		params_down.leftMargin = (int) ((double) width * .5 - (params_down.width/2));
		params_down.topMargin = (int) ((double) height * .95 - params_down.height);
		
		params_right.leftMargin = (int) ((double) width * .95 - (params_right.width));
		params_right.topMargin = (int) ((double) height * .5 - (params_right.height/2));
	}
	
	/**
	 * Both pickers share one size and sit at 30% of width, picker 1 at 33% and picker 2 at 53% of
	 * height. These home positions are repeated in onTouch's snap-back and in returnPicker, so a
	 * change must be made in all three places.
	 */
	public void setStreetNamePickAttributes(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated 
		
		RelativeLayout.LayoutParams params_1 = (RelativeLayout.LayoutParams)streetPick_1.getLayoutParams();
		RelativeLayout.LayoutParams params_2 = (RelativeLayout.LayoutParams)streetPick_2.getLayoutParams();
		
        //Set the height and width
        params_1.height = textView_Name_1_Height;
        params_1.width = textView_Name_1_Width;
        params_2.height = textView_Name_1_Height;
        params_2.width = textView_Name_1_Width;
        
		int leftMargin_1, topMargin_1;
        leftMargin_1 = (int) ( (double) (width) * .3);
        topMargin_1 = (int) ( (double) (height) * .33);
        
        int leftMargin_2, topMargin_2;
        leftMargin_2 = (int) ( (double) (width) * .3);
        topMargin_2 = (int) ( (double) (height) * .53);
        
        params_1.setMargins(leftMargin_1, topMargin_1, 0, 0);
        params_2.setMargins(leftMargin_2, topMargin_2, 0, 0);
        streetPick_1.setLayoutParams(params_1);
        streetPick_2.setLayoutParams(params_2);
        streetPickLabel_1.setTextSize(TypedValue.COMPLEX_UNIT_PX ,(float) ((double) height * .07));
        
        // Picker 1 stands for the slot 0/2 axis and picker 2 for the slot 1/3 axis; each shows the
        // name of its first slot, or of the opposite slot when the first is empty.
        if (sortedLinks[0] != -1){
        	streetPickLabel_1.setText(getLinkNameFromID(sortedLinks[0]));
        }
        else{
        	streetPickLabel_1.setText(getLinkNameFromID(sortedLinks[2]));
        }
        // If neither slot of the axis yields a name, the picker is hidden and cannot be dragged.
        // For example, with slots 1 and 3 both empty, only picker 1 is offered.
        if (streetPickLabel_1.getText().equals("")){
        	streetPick_1.setVisibility(View.INVISIBLE);
        }
        streetPickLabel_2.setTextSize(TypedValue.COMPLEX_UNIT_PX ,(float) ((double) height * .07));
        
        if (sortedLinks[1] != -1){
        	streetPickLabel_2.setText(getLinkNameFromID(sortedLinks[1]));
        }
        else{
        	streetPickLabel_2.setText(getLinkNameFromID(sortedLinks[3]));
        }
        if (streetPickLabel_2.getText().equals("")){
        	streetPick_2.setVisibility(View.INVISIBLE);
        }
	}
	
	/**
	 * Top label box of 20% of width by 8.5% of height, centred horizontally; its top margin is 10%
	 * of the display width, and its text size is 3.5% of height in pixels.
	 */
	public void setStreetNameLabel_Top(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated 
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)streetNameLayout_Top.getLayoutParams();

        //Set the height and width
        params.width = (int) ( (double) (width) * .2);
        params.height = (int) ( (double) (height) * .085);
        params.topMargin = (int) ((double) width * .1);
        params.leftMargin =  (int) ((double) width * .5 - (params.width/2));
        streetNameLayout_Top.setLayoutParams(params);
        topStreetTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,(float) ((double) height * .035));
        topStreetTextView.setText(getLinkNameFromID(sortedLinks[0]));
	}
	
	/**
	 * Left label box, centred vertically at 5% of width from the left edge. The text set here is
	 * replaced by alignStreetLabelsBasedOnHeading when setIntersectionImageAttributes runs later
	 * in onCreate.
	 */
	public void setStreetNameLabel_Left(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated 
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)streetNameLayout_Left.getLayoutParams();

        //Set the height and width
        params.width = (int) ( (double) (width) * .2);
        params.height = (int) ( (double) (height) * .085);
        params.topMargin = (int) ((double) height * .5 - (params.height/2));
        params.leftMargin =  (int) ((double) width * .05);
        streetNameLayout_Left.setLayoutParams(params);
        leftStreetTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,(float) ((double) height * .035));
        leftStreetTextView.setText(getLinkNameFromID(sortedLinks[1]));
	}
	
	/**
	 * Bottom label box, centred horizontally with its bottom edge at 90% of height.
	 */
	public void setStreetNameLabel_Bottom(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated 
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)streetNameLayout_Bottom.getLayoutParams();

        //Set the height and width
        params.width = (int) ( (double) (width) * .2);
        params.height = (int) ( (double) (height) * .085);
        
        params.leftMargin =  (int) ((double) width * .5 - (params.width/2));
        params.topMargin = (int) ((double) height * .9 - params.height);
        streetNameLayout_Bottom.setLayoutParams(params);
        bottomStreetTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,(float) ((double) height * .035));
        bottomStreetTextView.setText(getLinkNameFromID(sortedLinks[2]));
	}
	
	/**
	 * Right label box, with its right edge at 95% of width and centred vertically.
	 */
	public void setStreetNameLabel_Right(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated 
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)streetNameLayout_Right.getLayoutParams();

        //Set the height and width
        params.width = (int) ( (double) (width) * .2);
        params.height = (int) ( (double) (height) * .085);
        params.leftMargin =  (int) ((double) width * .95 - params.width);
        params.topMargin = (int) ((double) height * .5 - (params.height/2));
        streetNameLayout_Right.setLayoutParams(params);
        rightStreetTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,(float) ((double) height * .035));
        rightStreetTextView.setText(getLinkNameFromID(sortedLinks[3]));
	}
	
	/**
	 * Starts with the four-way image; alignStreetLabelsBasedOnHeading may then swap in a two- or
	 * three-way image.
	 */
	public void setIntersectionImageAttributes(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated 
		intersectionImage.setImageResource(R.drawable.fourway);
		selectedIntersectionImageResource = R.drawable.fourway;
		selectedIntersectionImage = Constants.FOUR_WAY;
		
		// The slots are passed as north=0, west=3, south=2, east=1. Because newDirection is still
		// 0 here, the labels become top=slot 0, left=slot 3, bottom=slot 2 and right=slot 1.
		alignStreetLabelsBasedOnHeading(getLinkNameFromID(sortedLinks[0]), getLinkNameFromID(sortedLinks[3]), getLinkNameFromID(sortedLinks[2]), getLinkNameFromID(sortedLinks[1]));

        //Set the height and width
        intersectionImage.getLayoutParams().height = (int) ( (double) (height) * 1f);
        intersectionImage.getLayoutParams().width = (int) ( (double) (width) * 1f);
        intersectionImage.setScaleType(ScaleType.FIT_XY);
        intersectionImage.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Street-sign highlight sized to 110% of a picker; for example, an 800x480 display gives a
	 * 320x81 picker and therefore a 352x89 image.
	 */
	public void setIntersectionNameImageAttributes_1(){
		topStreetTextView.measure(0, 0);
		intersectionName_Image_1.setImageResource(R.drawable.selected_streetsign);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)intersectionName_Image_1.getLayoutParams();
        //Set the height and width
        params.height = (int) ( (double) (textView_Name_1_Height) * 1.1);
        params.width = (int) ( (double) (textView_Name_1_Width) * 1.1);
        
        intersectionName_Image_1.setLayoutParams(params);
        intersectionName_Image_1.setScaleType(ScaleType.FIT_XY);
	}
	
	/**
	 * Same sizing as the first highlight image.
	 */
	public void setIntersectionNameImageAttributes_2(){
		topStreetTextView.measure(0, 0);
		intersectionName_Image_2.setImageResource(R.drawable.selected_streetsign);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)intersectionName_Image_2.getLayoutParams();
        //Set the height and width
        params.height = (int) ( (double) (textView_Name_1_Height) * 1.1);
        params.width = (int) ( (double) (textView_Name_1_Width) * 1.1);
        
        intersectionName_Image_2.setLayoutParams(params);
        intersectionName_Image_2.setScaleType(ScaleType.FIT_XY);
	}

	/**
	 * Registers all three sensors at game rate before super.onResume. It then starts
	 * SendManeuverSwipeService whenever ServiceUtils reports that it is not running, so coming
	 * back to this screen restarts the service if needed.
	 */
	protected void onResume() {
		mgr.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
		mgr.registerListener(this, compass,	SensorManager.SENSOR_DELAY_GAME);
		mgr.registerListener(this, orient, SensorManager.SENSOR_DELAY_GAME);
		super.onResume();
		if (!ServiceUtils.isSendManeuverSwipeServiceRunning(this)){
        	Intent serviceIntent = new Intent(this, SendManeuverSwipeService.class);
			startService(serviceIntent);
			Log.v("OrientationActivity onResume()", "SendManeuverSwipeService Restarting");
		}
		else{
			Log.v("OrientationActivity onResume()", "SendManeuverSwipeService Already Running");
		}
	}
	
	/**
	 * Unregisters every sensor so readings stop while the activity is not in front; onResume
	 * registers them again.
	 */
	protected void onPause() {
		mgr.unregisterListener(this, accel);
		mgr.unregisterListener(this, compass);
		mgr.unregisterListener(this, orient);
		super.onPause();
	}
	
	/**
	 * Accuracy changes are ignored.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Copies the three values of whichever sensor fired. The accelerometer and magnetic cases set
	 * ready once the other sensor has produced a nonzero reading, and the orientation case updates
	 * heading.
	 */
	public void onSensorChanged(SensorEvent event) {
		switch(event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				for(int i =0; i < 3; i++){
					accelValues[i] = event.values[i];
				}
				if (compassValues[0] != 0) ready = true;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				for(int i =0; i < 3; i++){
					compassValues[i] = event.values[i];
				}
				if (accelValues[2] != 0) ready = true;
				break;
			case Sensor.TYPE_ORIENTATION:
				for(int i =0; i < 3; i++){
					orientationValues[i] = event.values[i];
				}
				heading = orientationValues[0];
				break;
		}
		if (ready) {
			// getRotationMatrix returns false when the readings cannot give a matrix, for example
			// during free fall. Its result only gates the update; the heading used comes from the
			// orientation sensor.
			if (SensorManager.getRotationMatrix(inR, inclineMatrix, accelValues,compassValues)) {
				//Only do an update every 10 times the sensors are notified so that we dont flood
				if (counter++ % 10 == 0){
					doUpdate();
					// Trace: counter starts at 0, so the first qualifying event updates and sets
					// counter to 1. The next nine events test 1 to 9 and skip, and the tenth tests
					// 10 and updates again, giving one update per ten events.
					counter = 1;
				}
			}
		}
	}
	
	/**
	 * When ready, runs setDirection with the latest heading and then copies newDirection into
	 * oldDirection; newDirection itself is not changed here.
	 */
	public void doUpdate(){
		if (ready){
			setDirection(heading);
			hasDirectionChanged();
			oldDirection = newDirection;
		}
	}
	
	/**
	 * True when newDirection differs from the value saved by the last doUpdate.
	 */
	private boolean hasDirectionChanged(){
		return oldDirection != newDirection;
	}
	
	/**
	 * Rotates the four names by newDirection before showing them: 0 puts north at the top, 3 west,
	 * 2 south and 1 east, with the others following in the order north, west, south, east. For
	 * two- and three-way intersections the image is chosen from the same rotated order. Example:
	 * with newDirection 3 and an empty south name, the left label is empty and
	 * displayThreeWayImage shows threewayright.
	 */
	private void alignStreetLabelsBasedOnHeading(String northStreet, String westStreet, String southStreet, String eastStreet){
		if (newDirection == 0){
			if(numWays==3){
				displayThreeWayImage(northStreet, westStreet,southStreet, eastStreet);
			}
			else if (numWays==2){
				displayTwoWayImage(northStreet, westStreet, southStreet, eastStreet);
			}
			topStreetTextView.setText(northStreet);
			leftStreetTextView.setText(westStreet);
			bottomStreetTextView.setText(southStreet);
			rightStreetTextView.setText(eastStreet);
		}
		else if (newDirection == 3){
			if(numWays==3){
				displayThreeWayImage(westStreet, southStreet, eastStreet, northStreet);
			}
			else if (numWays==2){
				displayTwoWayImage(westStreet, southStreet, eastStreet, northStreet);
			}
			topStreetTextView.setText(westStreet);
			leftStreetTextView.setText(southStreet);
			bottomStreetTextView.setText(eastStreet);
			rightStreetTextView.setText(northStreet);
		}
		else if (newDirection == 2){
			if(numWays==3){
				displayThreeWayImage(southStreet, eastStreet, northStreet, westStreet);
			}
			else if (numWays==2){
				displayTwoWayImage(southStreet, eastStreet, northStreet, westStreet);
			}
			
			topStreetTextView.setText(southStreet);
			leftStreetTextView.setText(eastStreet);
			bottomStreetTextView.setText(northStreet);
			rightStreetTextView.setText(westStreet);
		}
		else if (newDirection == 1){
			if(numWays==3){
				displayThreeWayImage(eastStreet, northStreet, westStreet, southStreet);
			}
			else if (numWays==2){
				displayTwoWayImage(eastStreet, northStreet, westStreet, southStreet);
			}
			topStreetTextView.setText(eastStreet);
			leftStreetTextView.setText(northStreet);
			bottomStreetTextView.setText(westStreet);
			rightStreetTextView.setText(southStreet);
		}
	}
	
	/**
	 * Picks the T-shaped image from the first empty name in the order north, west, south, east:
	 * north gives threewaydown, west threewayright and south threewayup. Every other case,
	 * including no empty name at all, gives threewayleft.
	 */
	private void displayThreeWayImage(String northStreet, String westStreet, String southStreet, String eastStreet){
		if (northStreet.equals("")){
			intersectionImage.setImageResource(R.drawable.threewaydown);
			selectedIntersectionImageResource = R.drawable.threewaydown;
			selectedIntersectionImage = Constants.THREE_WAY_DOWN;
		}
		else if (westStreet.equals("")){
			intersectionImage.setImageResource(R.drawable.threewayright);
			selectedIntersectionImageResource = R.drawable.threewayright;
			selectedIntersectionImage = Constants.THREE_WAY_RIGHT;
		}
		else if (southStreet.equals("")){
			intersectionImage.setImageResource(R.drawable.threewayup);
			selectedIntersectionImageResource = R.drawable.threewayup;
			selectedIntersectionImage = Constants.THREE_WAY_UP;
		}
		else {
			intersectionImage.setImageResource(R.drawable.threewayleft);
			selectedIntersectionImageResource = R.drawable.threewayleft;
			selectedIntersectionImage = Constants.THREE_WAY_LEFT;
		}
	}
	
	/**
	 * An empty north name gives the horizontal image; every other case, including an empty east or
	 * west, gives the vertical one.
	 */
	private void displayTwoWayImage(String northStreet, String westStreet, String southStreet, String eastStreet){
		if (northStreet.equals("")){
			intersectionImage.setImageResource(R.drawable.twoway_horizontal);
			selectedIntersectionImageResource = R.drawable.twoway_horizontal;
			selectedIntersectionImage = Constants.TWO_WAY_HORIZONTAL;
		}
		else {
			intersectionImage.setImageResource(R.drawable.twoway_vertical);
			selectedIntersectionImageResource = R.drawable.twoway_vertical;
			selectedIntersectionImage = Constants.TWO_WAY_VERTICAL;
		}
	}
	
	/**
	 * Maps a heading to one of four quarters and shows the matching compass image. In landscape
	 * the bands are shifted by one from portrait: a heading of 100 is quarter 1 in portrait but
	 * quarter 2 (south image) in landscape, with isWest true and isNorth false. A heading of -30
	 * becomes 330, which is quarter 1 (east image) in landscape, with isWest false and isNorth
	 * true.
	 */
	public void setDirection(float heading){
		
		if (heading < 0){
			heading = 360 + heading;
		}
		// getScreenOrientation returns only 0 or 1, so tmpDirection is always replaced and its -1
		// never reaches the compass image choice.
		int screenOrientation = getScreenOrientation();
		int tmpDirection = -1;
		
		// 1 = portrait, 0 = landscape (see getScreenOrientation)
		if (screenOrientation == 1) {
			if (heading > 45 && heading <=135){
				tmpDirection = 1;
			}
			else if (heading > 135 && heading <=225){
				tmpDirection = 2;
			}
			else if (heading > 225 && heading <=315){
				tmpDirection = 3;
			}
			else{
				tmpDirection = 0;
			}
		} else if (screenOrientation == 0) {
			if (heading > 45 && heading <=135){
				tmpDirection = 2;
			}
			else if (heading > 135 && heading <=225){
				tmpDirection = 3;
			}
			else if (heading > 225 && heading <=315){
				tmpDirection = 0;
			}
			else{
				tmpDirection = 1;
			}
			// Half-plane flags: isWest covers (90, 270] and isNorth is false on (0, 180], so a
			// heading of exactly 0 counts as north and exactly 180 counts as not north.
			if ((heading > 90 && heading <=270)){
				isWest = true;
			}
			else{
				isWest=false;
			}
			if ((heading > 0 && heading <= 180)){
				isNorth = false;
			}
			else{
				isNorth=true;
			}
		}
		// compassDirection drives updateStreetNameLabels: quarters 1 and 2 swap top with bottom
		// and left with right, except on three-way intersections.
		compassDirection = tmpDirection;
		if (tmpDirection == 2){
			compassImage.setImageResource(R.drawable.compass_south);
		}
		else if (tmpDirection == 3){
			compassImage.setImageResource(R.drawable.compass_west);
		}
		else if (tmpDirection == 0){
			compassImage.setImageResource(R.drawable.compass_north);
		}
		else{
			compassImage.setImageResource(R.drawable.compass_east);
		}
		
	}
	
	/**
	 * Returns 0 when the display is wider than it is tall and 1 otherwise, so a square display
	 * counts as portrait.
	 */
	public int getScreenOrientation()
	{
	    return getResources().getDisplayMetrics().widthPixels>getResources().getDisplayMetrics().heightPixels ?
	    		0 : 1;
	}
	
	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		//This will end the current activity
		finish();
	}

	/**
	 * Drag handler for the two pickers. ACTION_DOWN records the grab offset, ACTION_MOVE follows
	 * the finger and previews the dot and image for the current zone, and ACTION_UP anchors the
	 * picker to a side or sends it home.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated 
		
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		    case MotionEvent.ACTION_DOWN:
		        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
		        _xDelta = X - lParams.leftMargin;
		        _yDelta = Y - lParams.topMargin;
		        // The picker is reset to the standard size of 40% by 17% of the display.
		        lParams.width = (int) (width * .4);
		        lParams.height = (int) (height * .17);
		        if (v.getTag().equals(10)){
		        	topStreetTextView.setTextSize((float)((double) height * .05));
		        }
		        else if (v.getTag().equals(11)){
		        	leftStreetTextView.setTextSize((float)((double) height * .05));
		        }
		        break;
		    case MotionEvent.ACTION_UP:
		        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) v.getLayoutParams();
		        // All dots go back to the selected drawable once the finger lifts.
		        setSelectedDot(1, false);
		        
		        // Drop zones are tested in the order left (left margin under 20% of width), right
		        // (left margin plus half the width over 80%), bottom (top margin over 75% of
		        // height), top (top margin under 30%), and otherwise home. Example on 800x480 with
		        // a 320 px picker: a left margin of 500 gives 500+160=660, which is over 640, so
		        // the drop is on the right.
		        if (layoutParams2.leftMargin<width*.2){
		        	//Anchor
		        	if(v.getTag().equals(100)){
		        		// Picker 1 (slots 0 and 2) dropped on the left: a picker already on the
		        		// horizontal axis is sent home first. Then left gets slot 2 and right gets
		        		// slot 0; when one of them is the missing slot, left takes the other and
		        		// right stays unassigned. The picker is hidden while anchored.
		        		if (left_right != UNKNOWN_DIRECTION) returnPicker(11,UNKNOWN_DIRECTION);
		        		left_right = 0;
		        		if (invalidLink==2){
		        			leftLinkID = 0;
		        			rightLinkID = UNASSIGNED_STREET;
		        		}
		        		else if (invalidLink==0){
		        			leftLinkID = 2;
		        			rightLinkID = UNASSIGNED_STREET;
		        		}
		        		else{
		        			leftLinkID = 2;
		        			rightLinkID = 0;
		        		}
		        		v.setVisibility(View.INVISIBLE);
		        	}
		        	if(v.getTag().equals(101)){
		        		// Picker 2 (slots 1 and 3) dropped on the left: left gets slot 3 and right
		        		// gets slot 1, or left alone gets the slot that exists when slot 1 or 3 is
		        		// missing.
		        		if (left_right != UNKNOWN_DIRECTION) returnPicker(11,UNKNOWN_DIRECTION);
		        		left_right = 1;
		        		if (invalidLink==3){
		        			leftLinkID = 1;
		        			rightLinkID = UNASSIGNED_STREET;
		        		}
		        		else if (invalidLink==1){
		        			leftLinkID = 3;
		        			rightLinkID = UNASSIGNED_STREET;
		        		}
		        		else{
		        			leftLinkID = 3;
		        			rightLinkID = 1;
		        		}
		        		v.setVisibility(View.INVISIBLE);
		        	}
		        }
		        else if (layoutParams2.leftMargin+(layoutParams2.width/2)>width*.8){
		        	//Anchor
		        	if(v.getTag().equals(100)){
		        		// Right drop: for a complete axis the assignment is the same as for a left
		        		// drop, so the chosen side matters only when a slot is missing. In that
		        		// case the slot that exists goes to the right and left stays unassigned.
		        		if (left_right != UNKNOWN_DIRECTION) returnPicker(11,UNKNOWN_DIRECTION);
		        		left_right = 0;
		        		if (invalidLink==0){
		        			leftLinkID = UNASSIGNED_STREET;
		        			rightLinkID = 2;
		        		}
		        		else if (invalidLink==2){
		        			leftLinkID = UNASSIGNED_STREET;
		        			rightLinkID = 0;
		        		}
		        		else{
		        			leftLinkID = 2;
		        			rightLinkID = 0;
		        		}
		        		v.setVisibility(View.INVISIBLE);
		        	}
		        	if(v.getTag().equals(101)){
		        		if (left_right != UNKNOWN_DIRECTION) returnPicker(11,UNKNOWN_DIRECTION);
		        		left_right = 1;
		        		if (invalidLink==1){
		        			leftLinkID = UNASSIGNED_STREET;
		        			rightLinkID = 3;
		        		}
		        		else if (invalidLink==3){
		        			leftLinkID = UNASSIGNED_STREET;
		        			rightLinkID = 1;
		        		}
		        		else{
		        			leftLinkID = 3;
		        			rightLinkID = 1;
		        		}
		        		v.setVisibility(View.INVISIBLE);
		        	}
		        }
		        else if (layoutParams2.topMargin>height*.75){
		        	//Anchor
		        	if(v.getTag().equals(100)){
		        		// Bottom drop: picker 1 gives top slot 0 and bottom slot 2, and picker 2
		        		// gives top slot 3 and bottom slot 1. With a missing slot, the slot that
		        		// exists goes to the bottom and top stays unassigned.
		        		if (top_bottom != UNKNOWN_DIRECTION) returnPicker(10,UNKNOWN_DIRECTION);
		        		top_bottom = 0;
		        		if (invalidLink==2){
		        			topLinkID = UNASSIGNED_STREET;
		        			bottomLinkID = 0;
		        		}
		        		else if (invalidLink==0){
		        			topLinkID = UNASSIGNED_STREET;
		        			bottomLinkID = 2;
		        		}
		        		else{
		        			topLinkID = 0;
		        			bottomLinkID = 2;
		        		}
		        		v.setVisibility(View.INVISIBLE);
		        	}
		        	if(v.getTag().equals(101)){
		        		if (top_bottom != UNKNOWN_DIRECTION) returnPicker(10,UNKNOWN_DIRECTION);
		        		top_bottom = 1;
		        		if (invalidLink==1){
		        			bottomLinkID = 3;
		        			topLinkID = UNASSIGNED_STREET;
		        		}
		        		else if (invalidLink==3){
		        			bottomLinkID = 1;
		        			topLinkID = UNASSIGNED_STREET;
		        		}
		        		else{
		        			bottomLinkID = 1;
		        			topLinkID = 3;
		        		}
		        		v.setVisibility(View.INVISIBLE);
		        	}
		        	
		        }
		        else if (layoutParams2.topMargin<height*.3){
		        	//Anchor
		        	if(v.getTag().equals(100)){
		        		// Top drop mirrors the bottom case: complete axes get the same pair, and
		        		// with a missing slot the slot that exists goes to the top.
		        		if (top_bottom != UNKNOWN_DIRECTION) returnPicker(10,UNKNOWN_DIRECTION);
		        		top_bottom = 0;
		        		if (invalidLink==0){
		        			topLinkID = 2;
		        			bottomLinkID = UNASSIGNED_STREET;
		        		}
		        		else if (invalidLink==2){
		        			topLinkID = 0;
		        			bottomLinkID = UNASSIGNED_STREET;
		        		}
		        		else{
		        			topLinkID = 0;
		        			bottomLinkID = 2;
		        		}
		        		v.setVisibility(View.INVISIBLE);
		        	}
		        	if(v.getTag().equals(101)){
		        		if (top_bottom != UNKNOWN_DIRECTION) returnPicker(10,UNKNOWN_DIRECTION);
		        		top_bottom = 1;
		        		if (invalidLink==3){
		        			bottomLinkID = UNASSIGNED_STREET;
		        			topLinkID = 1;
		        		}
		        		else if (invalidLink==1){
		        			bottomLinkID = UNASSIGNED_STREET;
		        			topLinkID = 3;
		        		}
		        		else{
		        			bottomLinkID = 1;
		        			topLinkID = 3;
		        		}
		        		v.setVisibility(View.INVISIBLE);
		        	}
		        }
		        else{
		        	// No zone was hit: the picker is resized and moved back to its home position
		        	// from setStreetNamePickAttributes, and no axis state changes.
		        	layoutParams2.width = (int) (width * .4);
		        	layoutParams2.height = (int) (height * .17);
		        	if(v.getTag().equals(100)){
			        	layoutParams2.leftMargin = (int)(width*.3);
			        	layoutParams2.topMargin = (int)(height*.33);
			        }
			        else if (v.getTag().equals(101)){
			        	layoutParams2.leftMargin = (int)(width*.3);
			        	layoutParams2.topMargin = (int)(height*.53);
			        }
		        }
		        
		        //Update the street name labels
		        updateStreetNameLabels();
		        
		        v.setLayoutParams(layoutParams2);
		        // Continue appears when both axes are anchored, or, for a two-way intersection, as
		        // soon as one is; a tap on a label in onClick hides it again.
		        if (top_bottom != UNKNOWN_DIRECTION && left_right != UNKNOWN_DIRECTION) continueButton.setVisibility(View.VISIBLE);
		        if (numWays==2){
		        	if (top_bottom != UNKNOWN_DIRECTION || left_right != UNKNOWN_DIRECTION) continueButton.setVisibility(View.VISIBLE);
		        }
		        break;
		    case MotionEvent.ACTION_MOVE:
		        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) v.getLayoutParams();
		        // The picker moves by exactly the finger's raw displacement since ACTION_DOWN,
		        // because the saved offset is subtracted back out.
		        layoutParams1.leftMargin = X - _xDelta;
		        layoutParams1.topMargin = Y - _yDelta;
		        layoutParams1.rightMargin = -250;
		        layoutParams1.bottomMargin = -250;
		        // The dot preview below tests vertical zones first, uses the picker's bottom edge
		        // for the down zone and its full width for the right zone, so its zones differ
		        // from ACTION_UP's. Example on 800x480 with an 81 px tall picker: a top margin of
		        // 300 gives 381, which is over 360, so the down dot is marked, but ACTION_UP would
		        // send the picker home.
		        v.setLayoutParams(layoutParams1);
		        
		        //Update the dots
		        if (layoutParams1.topMargin+layoutParams1.height>height*.75){
		        	//DOWN
		        	setSelectedDot(2,true);
		        } 
		        else if (layoutParams1.topMargin<height*.3){
		        	//UP
		        	setSelectedDot(0,true);
		        }  
		        else if (layoutParams1.leftMargin<width*.2){
		        	//LEFT
		        	setSelectedDot(3,true);
		        }
		        else if (layoutParams1.leftMargin+layoutParams1.width>width*.8){
		        	//RIGHT
		        	setSelectedDot(1,true);
		        }
		        else{
		        	setSelectedDot(1,false);
		        }
		        
		        //Update the intersection image
		        if(numWays==3){
		        	//If the way is a street that is anchored or being moved
			        if ( (v.getTag().equals(100) && (invalidLink == 0 || invalidLink == 2)) || (v.getTag().equals(101) && (invalidLink == 1 || invalidLink==3))  ){
				        // Three-way preview when the dragged picker owns the axis with the missing
				        // slot: the T image follows the zone (bottom gives threewaydown, top
				        // threewayup, left threewayleft, right threewayright). Positions outside
				        // every zone leave the image unchanged.
				        if (layoutParams1.topMargin>height*.75){
				        	//DOWN
				        	intersectionImage.setImageResource(R.drawable.threewaydown);
				        	selectedIntersectionImageResource = R.drawable.threewaydown;
				        	selectedIntersectionImage = Constants.THREE_WAY_DOWN;
				        } 
				        else if (layoutParams1.topMargin<height*.3){
				        	//UP
				        	intersectionImage.setImageResource(R.drawable.threewayup);
				        	selectedIntersectionImageResource = R.drawable.threewayup;
				        	selectedIntersectionImage = Constants.THREE_WAY_UP;
				        }  
				        else if (layoutParams1.leftMargin<width*.2){
				        	//LEFT
				        	intersectionImage.setImageResource(R.drawable.threewayleft);
				        	selectedIntersectionImageResource = R.drawable.threewayleft;
				        	selectedIntersectionImage = Constants.THREE_WAY_LEFT;
				        }
				        else if (layoutParams1.leftMargin+(layoutParams1.width/2)>width*.8){
				        	//RIGHT
				        	intersectionImage.setImageResource(R.drawable.threewayright);
				        	selectedIntersectionImageResource = R.drawable.threewayright;
				        	selectedIntersectionImage = Constants.THREE_WAY_RIGHT;
				        }
			        }
			        else if (top_bottom == UNKNOWN_DIRECTION && left_right == UNKNOWN_DIRECTION) {
				        // Only while neither axis is anchored, the other picker previews the
				        // complementary shape: a vertical zone shows threewayleft and a horizontal
				        // zone shows threewayup.
				        if (layoutParams1.topMargin>height*.75){
				        	//DOWN
				        	intersectionImage.setImageResource(R.drawable.threewayleft);
				        	selectedIntersectionImageResource = R.drawable.threewayleft;
				        	selectedIntersectionImage = Constants.THREE_WAY_LEFT;
				        } 
				        else if (layoutParams1.topMargin<height*.3){
				        	//UP
				        	intersectionImage.setImageResource(R.drawable.threewayleft);
				        	selectedIntersectionImageResource = R.drawable.threewayleft;
				        	selectedIntersectionImage = Constants.THREE_WAY_LEFT;
				        }  
				        else if (layoutParams1.leftMargin<width*.2){
				        	//LEFT
				        	intersectionImage.setImageResource(R.drawable.threewayup);
				        	selectedIntersectionImageResource = R.drawable.threewayup;
				        	selectedIntersectionImage = Constants.THREE_WAY_UP;
				        }
				        else if (layoutParams1.leftMargin+(layoutParams1.width/2)>width*.8){
				        	//RIGHT
				        	intersectionImage.setImageResource(R.drawable.threewayup);
				        	selectedIntersectionImageResource = R.drawable.threewayup;
				        	selectedIntersectionImage = Constants.THREE_WAY_UP;
				        }
			        }
		        }
		        else if (numWays==2){
		        	//If the way is a street that is anchored or being moved
			        if ( (v.getTag().equals(100) && (invalidLink == 0 || invalidLink == 2)) || (v.getTag().equals(101) && (invalidLink == 1 || invalidLink==3))  ){
				        // Two-way preview: the picker owning the axis with the missing slot shows
				        // the horizontal image for vertical zones and the vertical image for
				        // horizontal zones.
				        if (layoutParams1.topMargin>height*.75){
				        	//DOWN
				        	intersectionImage.setImageResource(R.drawable.twoway_horizontal);
				        	selectedIntersectionImageResource = R.drawable.twoway_horizontal;
				        	selectedIntersectionImage = Constants.TWO_WAY_HORIZONTAL;
				        } 
				        else if (layoutParams1.topMargin<height*.3){
				        	//UP
				        	intersectionImage.setImageResource(R.drawable.twoway_horizontal);
				        	selectedIntersectionImageResource = R.drawable.twoway_horizontal;
				        	selectedIntersectionImage = Constants.TWO_WAY_HORIZONTAL;
				        }  
				        else if (layoutParams1.leftMargin<width*.2){
				        	//LEFT
				        	intersectionImage.setImageResource(R.drawable.twoway_vertical);
				        	selectedIntersectionImageResource = R.drawable.twoway_vertical;
				        	selectedIntersectionImage = Constants.TWO_WAY_VERTICAL;
				        }
				        else if (layoutParams1.leftMargin+(layoutParams1.width/2)>width*.8){
				        	//RIGHT
				        	intersectionImage.setImageResource(R.drawable.twoway_vertical);
				        	selectedIntersectionImageResource = R.drawable.twoway_vertical;
				        	selectedIntersectionImage = Constants.TWO_WAY_VERTICAL;
				        }
			        }
			        else if (top_bottom == UNKNOWN_DIRECTION && left_right == UNKNOWN_DIRECTION) {
				        // While nothing is anchored, the other picker shows the reverse: vertical
				        // image for vertical zones, horizontal image for horizontal ones.
				        if (layoutParams1.topMargin>height*.75){
				        	//DOWN
				        	intersectionImage.setImageResource(R.drawable.twoway_vertical);
				        	selectedIntersectionImageResource = R.drawable.twoway_vertical;
				        	selectedIntersectionImage = Constants.TWO_WAY_VERTICAL;
				        } 
				        else if (layoutParams1.topMargin<height*.3){
				        	//UP
				        	intersectionImage.setImageResource(R.drawable.twoway_vertical);
				        	selectedIntersectionImageResource = R.drawable.twoway_vertical;
				        	selectedIntersectionImage = Constants.TWO_WAY_VERTICAL;
				        }  
				        else if (layoutParams1.leftMargin<width*.2){
				        	//LEFT
				        	intersectionImage.setImageResource(R.drawable.twoway_horizontal);
				        	selectedIntersectionImageResource = R.drawable.twoway_horizontal;
				        	selectedIntersectionImage = Constants.TWO_WAY_HORIZONTAL;
				        }
				        else if (layoutParams1.leftMargin+(layoutParams1.width/2)>width*.8){
				        	//RIGHT
				        	intersectionImage.setImageResource(R.drawable.twoway_horizontal);
				        	selectedIntersectionImageResource = R.drawable.twoway_horizontal;
				        	selectedIntersectionImage = Constants.TWO_WAY_HORIZONTAL;
				        }
			        }
		        }
		        break;
		    }
		    
	    // Returning true consumes the touch, so the picker keeps receiving the MOVE and UP events
	    // of the gesture.
	    relativeLayoutOrientation.invalidate();
		return true;
	}
	
	/**
	 * direction follows the dot order 0 up, 1 right, 2 down, 3 left. With moving true, that dot
	 * gets the orientation_dot_unselected drawable and the other three get the selected one; with
	 * moving false, all four get the selected drawable whatever direction is. A direction outside
	 * 0 to 3 while moving changes nothing.
	 */
	public void setSelectedDot(int direction, boolean moving){
		if (moving){
			if (direction == 0 ){
				dot_up.setImageResource(R.drawable.orientation_dot_unselected);
				dot_left.setImageResource(R.drawable.orientation_dot_selected);;
				dot_down.setImageResource(R.drawable.orientation_dot_selected);;
				dot_right.setImageResource(R.drawable.orientation_dot_selected);;
			}
			else if (direction == 1 ){
				dot_up.setImageResource(R.drawable.orientation_dot_selected);
				dot_left.setImageResource(R.drawable.orientation_dot_selected);;
				dot_down.setImageResource(R.drawable.orientation_dot_selected);;
				dot_right.setImageResource(R.drawable.orientation_dot_unselected);;
			}
			else if (direction == 2 ){
				dot_up.setImageResource(R.drawable.orientation_dot_selected);
				dot_left.setImageResource(R.drawable.orientation_dot_selected);;
				dot_down.setImageResource(R.drawable.orientation_dot_unselected);;
				dot_right.setImageResource(R.drawable.orientation_dot_selected);;
			}
			else if (direction == 3 ){
				dot_up.setImageResource(R.drawable.orientation_dot_selected);
				dot_left.setImageResource(R.drawable.orientation_dot_unselected);;
				dot_down.setImageResource(R.drawable.orientation_dot_selected);;
				dot_right.setImageResource(R.drawable.orientation_dot_selected);;
			}
		}
		else{
			dot_up.setImageResource(R.drawable.orientation_dot_selected);
			dot_left.setImageResource(R.drawable.orientation_dot_selected);;
			dot_down.setImageResource(R.drawable.orientation_dot_selected);;
			dot_right.setImageResource(R.drawable.orientation_dot_selected);;
		}
	}
	
	/**
	 * Rebuilds the four side labels from the LinkID fields: a side holding a slot index shows that
	 * slot's name and becomes visible, and an unassigned side is emptied and hidden. Dots for an
	 * axis stay visible only while that axis has no picker.
	 */
	public void updateStreetNameLabels(){
		
    	// Java binds && tighter than ||, so the direct layout is used when compassDirection is 0,
    	// 3 or unknown, or for any three-way intersection; quarters 1 and 2 on two- and four-way
    	// intersections use the swapped layout below.
    	if (this.compassDirection != 1 && this.compassDirection != 2 || numWays == 3){
    		if (topLinkID == UNASSIGNED_STREET){
    			streetNameLayout_Top.setVisibility(View.INVISIBLE);
    			topStreetTextView.setText("");
    		}
    		else{
    			// sortedLinks is indexed here only when topLinkID is 0 to 3, since the unassigned
    			// value 255 is handled in the branch above; the same holds for the other sides.
    			topStreetTextView.setText(getLinkNameFromID(sortedLinks[topLinkID]));
	    		streetNameLayout_Top.setVisibility(View.VISIBLE);
    		}
	    	if (bottomLinkID == UNASSIGNED_STREET){
	    		streetNameLayout_Bottom.setVisibility(View.INVISIBLE);
	    		bottomStreetTextView.setText("");
	    	}
	    	else{
	    		streetNameLayout_Bottom.setVisibility(View.VISIBLE);
	    		bottomStreetTextView.setText(getLinkNameFromID(sortedLinks[bottomLinkID]));
	    	}
	    	if (leftLinkID == UNASSIGNED_STREET){
	    		streetNameLayout_Left.setVisibility(View.INVISIBLE);
	    		leftStreetTextView.setText("");
	    	}
	    	else{
	    		streetNameLayout_Left.setVisibility(View.VISIBLE);
	    		leftStreetTextView.setText(getLinkNameFromID(sortedLinks[leftLinkID]));
	    	}
	    	if (rightLinkID == UNASSIGNED_STREET){
	    		streetNameLayout_Right.setVisibility(View.INVISIBLE);
	    		rightStreetTextView.setText("");
	    	}
	    	else{
	    		streetNameLayout_Right.setVisibility(View.VISIBLE);
	    		rightStreetTextView.setText(getLinkNameFromID(sortedLinks[rightLinkID]));
	    	}
    	}
    	else{
    		//Facing south or east: show the labels mirrored
	    	if (bottomLinkID == UNASSIGNED_STREET){
	    		streetNameLayout_Top.setVisibility(View.INVISIBLE);
	    		topStreetTextView.setText("");
	    	}
	    	else{
	    		topStreetTextView.setText(getLinkNameFromID(sortedLinks[bottomLinkID]));
	    		streetNameLayout_Top.setVisibility(View.VISIBLE);
	    	}
	    	if (topLinkID == UNASSIGNED_STREET){
	    		streetNameLayout_Bottom.setVisibility(View.INVISIBLE);
	    		bottomStreetTextView.setText("");
	    	}
	    	else{
	    		streetNameLayout_Bottom.setVisibility(View.VISIBLE);
	    		bottomStreetTextView.setText(getLinkNameFromID(sortedLinks[topLinkID]));
	    	}
	    	if (rightLinkID == UNASSIGNED_STREET){
	    		streetNameLayout_Left.setVisibility(View.INVISIBLE);
	    		leftStreetTextView.setText("");
	    	}
	    	else{
	    		streetNameLayout_Left.setVisibility(View.VISIBLE);
		        leftStreetTextView.setText(getLinkNameFromID(sortedLinks[rightLinkID]));
	    	}
	    	if (leftLinkID == UNASSIGNED_STREET){
	    		streetNameLayout_Right.setVisibility(View.INVISIBLE);
	    		rightStreetTextView.setText("");
	    	}
	    	else{
	    		streetNameLayout_Right.setVisibility(View.VISIBLE);
	    		rightStreetTextView.setText(getLinkNameFromID(sortedLinks[leftLinkID]));
	    	}
    	}
    	
    	if (top_bottom == UNKNOWN_DIRECTION){
    		dot_up.setVisibility(View.VISIBLE);
    		dot_down.setVisibility(View.VISIBLE);
    	}
    	else{
    		dot_up.setVisibility(View.INVISIBLE);
    		dot_down.setVisibility(View.INVISIBLE);
    	}
    	if (left_right == UNKNOWN_DIRECTION){
    		dot_left.setVisibility(View.VISIBLE);
    		dot_right.setVisibility(View.VISIBLE);
    	}
    	else{
    		dot_left.setVisibility(View.INVISIBLE);
    		dot_right.setVisibility(View.INVISIBLE);
    	}
	}

	/**
	 * Sends the picker anchored on one axis back home and clears that axis. Tags 10 and 12 select
	 * the vertical axis and 11 and 13 the horizontal one; top_bottom or left_right says which
	 * picker to restore (0 for picker 1, 1 for picker 2, anything else for none). Both side slots
	 * of that axis become unassigned, and any other tag only refreshes the labels.
	 */
	public void returnPicker(int tag, int assignedValue){
		if (tag == 10 || tag == 12){
			Display display = getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth();  // deprecated
			int height = display.getHeight();  // deprecated 
			if (top_bottom == 0){
				RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) streetPick_1.getLayoutParams();
				layoutParams2.leftMargin = (int)(width*.3);
		        layoutParams2.topMargin = (int)(height*.33);
		        streetPick_1.setVisibility(View.VISIBLE);
		        streetPick_1.setLayoutParams(layoutParams2);
			}
			else if (top_bottom == 1){
				RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) streetPick_2.getLayoutParams();
				layoutParams2.leftMargin = (int)(width*.3);
		        layoutParams2.topMargin = (int)(height*.53);
		        streetPick_2.setVisibility(View.VISIBLE);
		        streetPick_2.setLayoutParams(layoutParams2);
			}
			// The axis value is overwritten only after the picker lookup above, which needs the
			// old value.
			top_bottom = assignedValue;
			topLinkID = UNASSIGNED_STREET;
			bottomLinkID = UNASSIGNED_STREET;
		}
		else if (tag == 11 || tag == 13){
			Display display = getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth();  // deprecated
			int height = display.getHeight();  // deprecated
			if (left_right == 0){
				RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) streetPick_1.getLayoutParams();
				layoutParams2.leftMargin = (int)(width*.3);
		        layoutParams2.topMargin = (int)(height*.33);
		        streetPick_1.setVisibility(View.VISIBLE);
		        streetPick_1.setLayoutParams(layoutParams2);
			}
			else if (left_right == 1){
				RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) streetPick_2.getLayoutParams();
				layoutParams2.leftMargin = (int)(width*.3);
		        layoutParams2.topMargin = (int)(height*.53);
		        streetPick_2.setVisibility(View.VISIBLE);
		        streetPick_2.setLayoutParams(layoutParams2);
			}
			left_right = assignedValue;
			leftLinkID = UNASSIGNED_STREET;
			rightLinkID = UNASSIGNED_STREET;
		}	
		
	    updateStreetNameLabels();
		
	}
	
	/**
	 * Handles the continue button (tag 200) and taps on the side labels; labels are refreshed
	 * first so the texts passed on match the current assignment.
	 */
	public void onClick(View v) {
		updateStreetNameLabels();
		Log.v("DEBUG", "########################################################");
		Log.v("DEBUG", "NumWays=" + numWays);
		Log.v("DEBUG", "isNorth=" + isNorth);
		Log.v("DEBUG", "isWest=" + isWest);
		Log.v("DEBUG", "sortedLinks=" + sortedLinks);
	    Log.v("DEBUG", "(top,bottom,right,left) = (" + topLinkID + "," + bottomLinkID + "," + rightLinkID + "," + leftLinkID + ")");
		if (v.getTag().equals(200)){
			// Four-way: complete-axis drops give only two layouts. Picker 1 vertical with picker 2
			// horizontal yields (top 0, bottom 2, right 1, left 3) and resolves to 0 or 2 by
			// isNorth. Picker 1 horizontal with picker 2 vertical yields (top 3, bottom 1, right
			// 0, left 2) and resolves to 3 or 1 by isWest.
			if (numWays == 4){
				if (topLinkID == 0 && bottomLinkID == 2 && rightLinkID == 1 && leftLinkID == 3){
					//Need to check if it is north or south here
					if (isNorth){
						orientationDirection = 0;
					}
					else{
						orientationDirection = 2;
					}
				}
				else if (topLinkID == 3 && bottomLinkID == 1 && rightLinkID == 0 && leftLinkID == 2){
					//Need to check if it is west or east here
					if (isWest){
						orientationDirection = 3;
					}
					else{
						orientationDirection = 1;
					}
				}
			}
			else if (numWays == 3){
				// Three-way: the answer equals (invalidLink + k) mod 4, where k is 0 for an
				// unassigned top, 1 for left, 2 for bottom and 3 for right, checked in the order
				// top, right, bottom, left. Example: invalidLink 1 with left unassigned gives
				// (1+1) mod 4 = 2, and with right unassigned gives (1+3) mod 4 = 0.
				if (invalidLink==0){
					if (topLinkID == UNASSIGNED_STREET){
						orientationDirection = 0;
					}
					else if (rightLinkID == UNASSIGNED_STREET){
						orientationDirection = 3;
					}
					else if (bottomLinkID == UNASSIGNED_STREET){
						orientationDirection = 2;
					}
					else if (leftLinkID == UNASSIGNED_STREET){
						orientationDirection = 1;
					}
				}
				else if (invalidLink==1){
					if (topLinkID == UNASSIGNED_STREET){
						orientationDirection = 1;
					}
					else if (rightLinkID == UNASSIGNED_STREET){
						orientationDirection = 0;
					}
					else if (bottomLinkID == UNASSIGNED_STREET){
						orientationDirection = 3;
					}
					else if (leftLinkID == UNASSIGNED_STREET){
						orientationDirection = 2;
					}
				}
				else if (invalidLink==2){
					if (topLinkID == UNASSIGNED_STREET){
						orientationDirection = 2;
					}
					else if (rightLinkID == UNASSIGNED_STREET){
						orientationDirection = 1;
					}
					else if (bottomLinkID == UNASSIGNED_STREET){
						orientationDirection = 0;
					}
					else if (leftLinkID == UNASSIGNED_STREET){
						orientationDirection = 3;
					}
				}
				else if (invalidLink==3){
					if (topLinkID == UNASSIGNED_STREET){
						orientationDirection = 3;
					}
					else if (rightLinkID == UNASSIGNED_STREET){
						orientationDirection = 2;
					}
					else if (bottomLinkID == UNASSIGNED_STREET){
						orientationDirection = 1;
					}
					else if (leftLinkID == UNASSIGNED_STREET){
						orientationDirection = 0;
					}
				}
			}
			else if (numWays == 2){
				// Two-way: a slot 0/2 pair on the vertical sides or a slot 3/1 pair on the
				// horizontal sides resolves by isNorth, and the crossed pairs resolve by isWest.
				// Any other assignment leaves orientationDirection unchanged, which is
				// UNKNOWN_DIRECTION unless an earlier click set it.
				if (topLinkID == 0 && bottomLinkID == 2 || leftLinkID == 3 && rightLinkID == 1){
					//Need to check if it is north or south here
					if (isNorth){
						orientationDirection = 0;
					}
					else{
						orientationDirection = 2;
					}
				}
				else if (topLinkID == 3 && bottomLinkID == 1 || leftLinkID == 2 && rightLinkID == 0){
					//Need to check if it is west or east here
					if (isWest){
						orientationDirection = 3;
					}
					else{
						orientationDirection = 1;
					}
				}
			}
			
			// Sensors are unregistered before leaving. ManeuverCountActivity receives the chosen
			// direction, the Intersection with its rewritten maneuver ids, the image id and code,
			// and the four label texts as currently shown.
			newDirection = orientationDirection;
			Log.v("DEBUG", "Set orientation to " + orientationDirection);
			unregisterListeners();
			this.finish();
			Intent intent = new Intent(this, ManeuverCountActivity.class);
			intent.putExtra("CurrentIntersection", currentIntersection);
			intent.putExtra("IntersectionImageResourceID", selectedIntersectionImageResource);
			intent.putExtra("IntersectionImage", selectedIntersectionImage);
			intent.putExtra("Direction", newDirection);
			intent.putExtra("TopStreetText", topStreetTextView.getText());
			intent.putExtra("LeftStreetText", leftStreetTextView.getText());
			intent.putExtra("BottomStreetText", bottomStreetTextView.getText());
			intent.putExtra("RightStreetText", rightStreetTextView.getText());
			startActivity(intent);
		}
		else if (v.getTag().equals(10) || v.getTag().equals(12)){
			// Tapping a top or bottom label sends the vertical picker back; continue is hidden
			// because one axis is now free.
			returnPicker((Integer) v.getTag(),UNKNOWN_DIRECTION);
			continueButton.setVisibility(View.INVISIBLE);
		}
		else if (v.getTag().equals(11) || v.getTag().equals(13)){
			// Tapping a left or right label does the same for the horizontal picker.
			returnPicker((Integer) v.getTag(),UNKNOWN_DIRECTION);
			continueButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The same three calls as onPause, so the sensors stop as soon as continue is pressed.
	 */
	public void unregisterListeners(){
		mgr.unregisterListener(this, accel);
		mgr.unregisterListener(this, compass);
		mgr.unregisterListener(this, orient);
	}
}
