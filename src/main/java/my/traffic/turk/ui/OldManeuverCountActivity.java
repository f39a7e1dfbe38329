/*
 * Runs a full-screen landscape screen where the user records vehicles crossing an intersection by
 * swiping over its picture. Touch events collect trajectory points as fractions of the screen
 * size. When the finger lifts, recordSwipe rejects the swipe for being too long or too short, or
 * hands the points to the chosen SwipeRecorderStrategy. It then thins the points, appends log
 * lines in memory and writes every ten swipes to the local database in one transaction. Background
 * java.util.Timers retry the session start, refresh the clock and, after 60 s without a finished
 * swipe, open the quit dialog. Confirming quit writes the log files, stores the remaining swipes,
 * starts LocationService and shows a summary before finishing.
 */
package my.traffic.turk.ui;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import my.traffic.turk.MyDataBase;
import my.traffic.turk.R;
import my.traffic.turk.core.classes.IntelligentSwipeRecorder;
import my.traffic.turk.core.classes.MyFileWriterHelper;
import my.traffic.turk.core.classes.NormalSwipeRecorder;
import my.traffic.turk.core.classes.SwipeRecorderStrategy;
import my.traffic.turk.services.LocationService;
import my.traffic.turk.services.SendManeuverSwipeService;
import my.traffic.turk.services.ServiceUtils;
import my.traffic.turk.shared.IndividualManeuversEOH;
import my.traffic.turk.shared.Intersection;
import my.traffic.turk.shared.Maneuver;
import my.traffic.turk.shared.ManeuverSwipe;
import my.traffic.turk.shared.Session;
import my.traffic.turk.shared.SwipeMapper;

public class OldManeuverCountActivity extends Activity {

	/**
	 * Touched only by SendCounts, which logs these counters and then sets them to zero.
	 */
	private IndividualManeuversEOH counts = new IndividualManeuversEOH();
	private MyDataBase myDB;
	/**
	 * Chosen in onCreate from the intelligent-recognition preference; recordSwipe calls it only
	 * for swipes that pass the duration and length checks.
	 */
	SwipeRecorderStrategy swipeRecorder;
	/**
	 * Built in onCreate from the intersection passed in the intent; passed to the recorder so it
	 * can map a trajectory to a maneuver.
	 */
	private SwipeMapper swipeMapper;

	// File Writing/Logging Variables
	private String TT_FILE = "";
	private String UTDF_FILE = "";
	/**
	 * Each of these gains one line per finished swipe, and both are written to disk only when the
	 * user confirms quitting.
	 */
	private String ttFileContents="";
	private String utdfFileContents="";
	
	// Session Variables
	private Session session;
	/**
	 * Period of the start-session retry; a new background task runs at each tick until one reports
	 * success.
	 */
	private static final int START_SESSION_RETRY_INTERVAL = 5000; //5 seconds
	private static final int UPDATE_SESSION_INTERVAL = 30000; //30 seconds
	/**
	 * Idle delay before the quit dialog opens on its own; a finished swipe restarts it.
	 */
	private static final int EXIT_TIME_DELAY = 60000; //60 seconds
	private static final int DISPLAY_UPDATED_TIME_INTERVAL = 60000; //1 minute
	
	// Maneuver Swipe Error Variables
	private static final int ERROR_MANEUVER_ID = -1;
	/**
	 * A swipe keeps this name and ERROR_MANEUVER_ID unless the recorder replaces the whole swipe
	 * object.
	 */
	private static final String ERROR_MANEUVER_NAME = "Error Swipe";
	
	// Count Sending Variables
	private static final int SEND_INDIVIDUAL_COUNTS_INTERVAL = 1000; //milliseconds
	
	// Swipe Coordinate Variables
	ArrayList<ManeuverSwipe> swipes = new ArrayList<ManeuverSwipe>();
	/**
	 * Raw pixel positions of finger down and up, used only for the length checks in recordSwipe.
	 */
	private float startX, startY, endX, endY;
	/**
	 * These hold positions divided by screen size, so x = 640 on a 1280-wide screen is stored as
	 * 0.5.
	 */
	ArrayList<Float> trajectoryPointsXCoord = new ArrayList<Float>();
	ArrayList<Float> trajectoryPointsYCoord = new ArrayList<Float>();
	/**
	 * Event times in milliseconds; a gap over 1800 ms makes the swipe an error.
	 */
	private long startTime, endTime;
	private int screenWidth, screenHeight;
	/**
	 * Direction index read from the intent, 0 to 3, or -1 when the extra is missing.
	 */
	private int direction;
	/**
	 * Counts only swipes whose id is not ERROR_MANEUVER_ID; shown in the summary dialog.
	 */
	private long totalSwipes = 0;
	
	// Timers
	private Timer startSessionTimer = new Timer();
	/**
	 * Scheduled only from updateSession, after a start-session task reports success.
	 */
	private Timer updateSessionTimer = new Timer();
	private Timer sendIndividualCountsTimer = new Timer();
	private Timer displayUpdatedTimeTimer = new Timer();
	/**
	 * A cancelled java.util.Timer cannot take new tasks (schedule throws IllegalStateException),
	 * so every restart assigns a fresh Timer here first.
	 */
	private Timer exitTimer = new Timer();
	/**
	 * Set by cancelAllTimers so that a late start-session success does not schedule onto the
	 * cancelled updateSessionTimer.
	 */
	private boolean isUpdateTimerCancelled = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set full screen
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_maneuver_count);

		// Get screen dimensions
		Display display = getWindowManager().getDefaultDisplay();
		// Taken after landscape is requested; these sizes normalize touch points and set label
		// margins.
		screenWidth = display.getWidth(); 
		screenHeight = display.getHeight();

		//Check Settings for Swipe Recognition Setting
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With no stored value the preference defaults to true, so the intelligent recorder is
		// used.
		if(prefs.getBoolean("pref_intelligent_swipe_recognition", true)){
			swipeRecorder = new IntelligentSwipeRecorder(this);
		}else{
			swipeRecorder = new NormalSwipeRecorder(this);
		}
		
		//Open Local DB
		myDB = new MyDataBase(this);
		// Must be open before pushSwipesToLocalDB runs, which the tenth swipe or quitting can
		// trigger.
		myDB.open();
		
		// Get time textview 
		final TextView timeTextView = (TextView) findViewById(R.id.textview_time);

		
		// Get current intersection info from previous activity
		Intersection currentIntersection = (Intersection) getIntent().getSerializableExtra("CurrentIntersection");

		// Get the momentary direction from previous activity
		direction = getIntent().getIntExtra("Direction", -1);

		// Get the compass heading for direction
		float heading = getHeading(direction);
		Log.v("Heading", String.valueOf(heading));

		//Swipe Mapper
		swipeMapper = new SwipeMapper(currentIntersection);
		
		//Log Link Order Maneuvers
		logManeuvers();
		
		// Set the north arrow image
		setNorthArrowImage(heading);

		// Get top intersection text from previous activity
		String topStreetText = getIntent().getStringExtra("TopStreetText");

		// Set top intersection text
		setTopStreetTextView(topStreetText);

		// Get left intersection text from previous activity
		String leftStreetText = getIntent().getStringExtra("LeftStreetText");

		// Set left intersection text
		setLeftStreetTextView(leftStreetText);

		// Get bottom intersection text from previous activity
		String bottomStreetText = getIntent().getStringExtra("BottomStreetText");

		// Set bottom intersection text
		setBottomStreetTextView(bottomStreetText);

		// Get right intersection text from previous activity
		String rightStreetText = getIntent().getStringExtra("RightStreetText");

		// Set right intersection text
		setRightStreetTextView(rightStreetText);

		// Get username
		String username = null;
		AccountManager manager = AccountManager.get(this);
		try{
			// Takes the first Google account; with none, the index error is caught and username
			// stays null for the Session.
			username = manager.getAccountsByType("com.google")[0].name;
			Log.v("Username", username);
		}catch(Exception e){
			Log.v("Exception", e.getMessage());
		}

		// Get current battery level
		int batteryLife = getBatteryLevel();

		// Create a new session
		session = new Session(-1, username, currentIntersection, batteryLife, heading);

		// Send start session request
		startSession();

		// Start the time updating timer
		displayTime(timeTextView);

		// Set the background image
		int intersectionImageResourceID = getIntent().getIntExtra("IntersectionImageResourceID", R.drawable.fourway);
		// Falls back to the four-way picture when the intent gives no image resource.
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.rel_layout);
		rel.setBackgroundResource(intersectionImageResourceID);

		//File Naming
		Time currentTime = new Time(Time.getCurrentTimezone());
		currentTime.setToNow();
		// Both names use one time value and the same year-month-day-hour-minute-second pattern, so
		// a session's two files pair up by name.
		TT_FILE = "TT_" + currentTime.format("%Y-%m-%d-%H-%M-%S") + ".txt";
		UTDF_FILE = "UTDF_" + currentTime.format("%Y-%m-%d-%H-%M-%S") + ".txt";
		
		//start the inactivity timer
		startExitTimer();

	}
	
	public void startExitTimer(){
		// One-shot task: it fires once after EXIT_TIME_DELAY unless the timer is cancelled first.
		exitTimer.schedule (new TimerTask(){
			@Override
			public void run() {
				// Timer tasks run on a background thread, and the dialog in onBackPressed must be
				// built on the UI thread.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						onBackPressed();
					}
				});
			}
		}, EXIT_TIME_DELAY);
	}
	
	public void logManeuvers(){
		String maneuvers = "";
        // Concatenates each maneuver with a trailing comma and space, so the logged line ends in
        // ", ".
        for (Maneuver m : swipeMapper.getManeuvers()) {
                maneuvers = maneuvers + m + ", ";
        }
        Log.v("LinkOrder Maneuvers", maneuvers);
	}
	
	private void startSession(){
		// First attempt at once, then every 5 s; each tick starts a new AsyncTask rather than
		// reusing one.
		startSessionTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				new StartSessionInBackground().execute();
			}
		}, 0, START_SESSION_RETRY_INTERVAL);
	}

	private void updateSession(){
		// Guard against IllegalStateException: after cancelAllTimers this timer can no longer be
		// scheduled.
		if(!isUpdateTimerCancelled){
			updateSessionTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					int batteryLife = getBatteryLevel();
					Log.v("New Battery Level", String.valueOf(batteryLife));
					new UpdateSessionInBackground().execute(batteryLife);
				}
			}, 0, UPDATE_SESSION_INTERVAL);
		}else{
			Log.v("Updated timer","Cancelled");
		}
	}

	private void sendIndividualCounts(){
		// Starts at once and repeats every second, each time running a SendCounts task.
		sendIndividualCountsTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				new SendCounts().execute();
			}
		}, 0, SEND_INDIVIDUAL_COUNTS_INTERVAL);
	}

	private void displayTime(final TextView timeTextView){
		// Fires at once so the clock shows immediately, then once a minute; the text is set on the
		// UI thread because views may not be touched from the timer thread.
		displayUpdatedTimeTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				final String currentTime = getCurrentTime();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						timeTextView.setText(currentTime);		
					}	
				});
			}
		}, 0, DISPLAY_UPDATED_TIME_INTERVAL);
	}

	public String getCurrentTime(){
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		// Hour without a leading zero (space-padded) on a 24-hour clock, then minutes, e.g. "
		// 9:05".
		return today.format("%k:%M");
	}

	private void setNorthArrowImage(float heading){
		ImageView northArrowImage = (ImageView)findViewById(R.id.image_north_arrow);

		// The heading is cast to int, so only exact 0, 90, 180 and 270 pick a specific arrow; -1
		// from an unknown direction falls to the north-up default.
		switch((int)heading){
		case 0:
			northArrowImage.setImageResource(R.drawable.north_up);
			break;
		case 90:
			northArrowImage.setImageResource(R.drawable.north_left);
			break;
		case 180:
			northArrowImage.setImageResource(R.drawable.north_down);
			break;
		case 270:
			northArrowImage.setImageResource(R.drawable.north_right);
			break;
		default:
			northArrowImage.setImageResource(R.drawable.north_up);
			break;
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setTopStreetTextView(String topStreetText) {
		TextView topStreetTextView = (TextView) findViewById(R.id.textview_top_street);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topStreetTextView.getLayoutParams();

		// Margins are fractions of screen size; on a 1280 x 720 screen the top label gets a left
		// margin of 576 px and a top margin of 144 px.
		int paddingLeft = (int) (screenWidth * 0.45);
		int paddingTop = (int) (screenHeight * 0.20);
		int paddingRight = 0;
		int paddingBottom = 0;
		params.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);

		topStreetTextView.setText(topStreetText);

		// Animate text 
		RotateAnimation rotate =  (RotateAnimation) AnimationUtils.loadAnimation(OldManeuverCountActivity.this, R.anim.rotate);
		topStreetTextView.setAnimation(rotate);		
	}

	private void setRightStreetTextView(String rightStreetText) {
		TextView rightStreetTextView = (TextView) findViewById(R.id.textview_right_street);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightStreetTextView.getLayoutParams();

		int paddingLeft = 0;
		// Right label sits halfway down and 5% of the width in from the right edge, mirroring the
		// left label.
		int paddingTop = (int) (screenHeight * 0.50);
		int paddingRight = (int) (screenWidth *0.05);
		int paddingBottom = 0;
		params.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);

		rightStreetTextView.setText(rightStreetText);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setBottomStreetTextView(String bottomStreetText) {
		TextView bottomStreetTextView = (TextView) findViewById(R.id.textview_bottom_street);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomStreetTextView.getLayoutParams();

		int paddingLeft = (int) (screenWidth * 0.45);
		int paddingTop = 0;
		int paddingRight = 0;
		int paddingBottom = (int) (screenHeight * 0.20);
		params.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);

		bottomStreetTextView.setText(bottomStreetText);

		// Animate text 
		RotateAnimation rotate =  (RotateAnimation) AnimationUtils.loadAnimation(OldManeuverCountActivity.this, R.anim.rotate);
		bottomStreetTextView.setAnimation(rotate);	
	}

	public void setLeftStreetTextView(String leftStreetText) {
		TextView leftStreetTextView = (TextView) findViewById(R.id.textview_left_street);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftStreetTextView.getLayoutParams();

		int paddingLeft = (int) (screenWidth *0.05);
		int paddingTop = (int) (screenHeight * 0.50);
		int paddingRight = 0;
		int paddingBottom = 0;
		params.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);

		leftStreetTextView.setText(leftStreetText);
	}

	private float getHeading(int direction){
		// Maps direction 0, 1, 2, 3 to 0, 90, 180, 270 degrees; any other value gives -1.
		return (direction == 0) ? 0 : (direction == 1) ? 90 : (direction == 2) ? 180 : (direction ==3) ? 270 : -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added leaves the options menu empty.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Object.wait needs the event's monitor, so this block holds it during the 10 ms pause.
		synchronized (event){
			try {
				event.wait(10);
				// Get user swipe trajectory x,y coordinates
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = event.getX();
					startY = event.getY();
					// The down point is the first entry of the trajectory; ACTION_DOWN also
					// cancels the idle exit timer so it cannot fire mid-swipe.
					trajectoryPointsXCoord.add(startX/screenWidth);
					trajectoryPointsYCoord.add(startY/screenHeight);
					startTime = event.getEventTime();

					//cancel the exit timer
					exitTimer.cancel();

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Each move sample is stored normalized, in the order it arrives.
					trajectoryPointsXCoord.add(event.getX()/screenWidth);
					trajectoryPointsYCoord.add(event.getY()/screenHeight);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					endX = event.getX();
					endY = event.getY();
					trajectoryPointsXCoord.add(endX/screenWidth);
					trajectoryPointsYCoord.add(endY/screenHeight);
					endTime = event.getEventTime();

					//reset the exit timer
					exitTimer = new Timer();
					// A fresh Timer was assigned just above because the one cancelled on
					// ACTION_DOWN cannot be scheduled again.
					startExitTimer();

					Log.v("Trajectory Points Size", trajectoryPointsXCoord.size() + ", " + trajectoryPointsYCoord.size());
					// recordSwipe reads the full point lists, thins them and logs them before they
					// are cleared below.
					recordSwipe();
					// The lists are cleared after recordSwipe; the swipe keeps its own copies of
					// the points.
					trajectoryPointsXCoord.clear();
					trajectoryPointsYCoord.clear();
				}

			} catch (InterruptedException e) {
			}

			// Always consuming the event keeps the move and up events of the gesture coming to
			// this method; an interrupted wait skips the event but still returns true.
			return true;
		}
	}

	public void recordSwipe() {

		TextView errorText = (TextView)findViewById(R.id.textview_swipeerror);
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		//error values, replaced when the swipe is recognized
		long maneuverID = ERROR_MANEUVER_ID;
		// Start from the error values so that every rejected or tiny swipe is still stored and
		// logged as an error.
		String maneuverName = ERROR_MANEUVER_NAME;

		ManeuverSwipe swipe = new ManeuverSwipe();

		swipe.setId(maneuverID);
		swipe.setName(maneuverName);
		// Set now, before the checks, so an error swipe keeps the time of lift; a recognized swipe
		// comes from the recorder instead.
		swipe.setTimestamp(System.currentTimeMillis());

		//check error cases
		//check for long swipe
		if(endTime - startTime > 1800){ //user took more than 1.8s to trace his vehicle
			// A long swipe counts as a session error and gives visual and vibration feedback.
			displayArrow(R.drawable.error);
			vibrator.vibrate(200);
			session.incrementSwipeErrorCount();

			//display error message
			errorText.setText("Swipe Too Long. Could not recognize.");
			errorText.setVisibility(View.VISIBLE);			
		}
		//check for short swipes
		else{ //swipe time was normal

			// On 1280 x 720, movement under 38.4 px across and 36 px down is tiny and silently
			// stored as an error; under 102.4 px and 115.2 px is too short; anything larger goes
			// to the recorder.
			if((Math.abs(startX - endX) < .03*screenWidth) && (Math.abs(startY - endY) < .05*screenHeight)){ //swipe distance was very very short
				//TODO - handle miniscule swipes - these seem to be erroneous swipe registrations of the accelerometer. Can probably be taken out.
				//remove error message
				errorText.setVisibility(View.INVISIBLE);
			} else if((Math.abs(startX - endX) < .08*screenWidth) && (Math.abs(startY - endY) < .16*screenHeight)){ //swipe distance was short (but not miniscule)				
				// Unlike the tiny case, a short swipe adds to the session's error count.
				displayArrow(R.drawable.error);
				vibrator.vibrate(200);
				session.incrementSwipeErrorCount();

				//display too short swipe message
				errorText.setText("Swipe Too Short. Could not recognize. Try swiping longer.");
				errorText.setVisibility(View.VISIBLE);				
			} else { //swipe was a normal swipe (not miniscule, not too short, under 1.8 seconds)
				
				//identify the swipe
				swipe = swipeRecorder.recordSwipe(trajectoryPointsXCoord, trajectoryPointsYCoord, direction, session, swipeMapper);
			}
		}
		
		//Compile trajectory points 
		compileCoords();
		
		//Add trajectory points
		swipe.setTrajectoryPointsXCoord(trajectoryPointsXCoord);
		// The swipe gets the thinned lists; onTouchEvent clears them right after this method
		// returns.
		swipe.setTrajectoryPointsYCoord(trajectoryPointsYCoord);
		
		//Add parsed swipe to swipes list
		swipes.add(swipe);
		
		//Increment total swipe counter
		if(swipe.getId()!=ERROR_MANEUVER_ID){
			// Tiny, short and long swipes are all stored, but only recognized ones count toward
			// the total shown at the end.
			totalSwipes++;
		}
		
		//Local Logging
		ttFileContents += session.getIntersection().getID() + ", " + swipe.getId() + ", " + System.currentTimeMillis() + "\n";
		// UTDF lines add the intersection name, direction and thinned point lists; TT lines hold
		// only intersection id, maneuver id and time.
		utdfFileContents += session.getIntersection().getName() + ", " + direction + ", " + swipe.getName() + ", " + trajectoryPointsXCoord.toString() + ", " + trajectoryPointsYCoord.toString() + ", " + System.currentTimeMillis() + "\n";

		//Swipe Batching
		if(swipes.size() == 10){
			// Exactly ten triggers a flush; since the flush empties the list, the size never
			// passes ten between flushes.
			pushSwipesToLocalDB();
		}
		
	
	}
	
	
	public void pushSwipesToLocalDB(){
		//Update Local DB
		myDB.getDb().beginTransaction();
		for(ManeuverSwipe swipe : swipes){
			// One insert per buffered swipe, with point lists stored as their toString text.
			myDB.insertManeuverSwipe(session.getId(), session.getIntersection().getID(), swipe.getId(), swipe.getTrajectoryPointsXCoord().toString(), swipe.getTrajectoryPointsYCoord().toString(), swipe.getTimestamp());
		}
		// The inserts commit together: endTransaction keeps them only because
		// setTransactionSuccessful ran first.
		myDB.getDb().setTransactionSuccessful();
		myDB.getDb().endTransaction();
		// The session gets the same batch before the buffer is cleared for the next ten swipes.
		session.addManeuverSwipes(swipes);
		Log.v("Session Maneuver Swipes Size",String.valueOf(session.getManeuverSwipes().size()));
		swipes.clear();
	}

	public void compileCoords(){
		// For 10 points, filter is 6, and the loop keeps only index 6, leaving first, index 6 and
		// last; any list ends with at most three points, and two-point lists are untouched.
		int filter = trajectoryPointsXCoord.size()/2 + 1;

		// Counting down means removing index i never shifts an index the loop still has to visit.
		for (int i=trajectoryPointsXCoord.size() - 2; i >= 1; i--){
			if ((i % filter) != 0){
				trajectoryPointsXCoord.remove(i);
			}
		}

		// The y list is thinned on its own but the same way, so for equal sizes the same indices
		// survive.
		filter = trajectoryPointsYCoord.size()/2 + 1;

		for (int i=trajectoryPointsYCoord.size()-2; i >= 1; i--){
			if ((i % filter) != 0){
				trajectoryPointsYCoord.remove(i);
			}
		}
	}

	public void displayArrow(int resID){

		ImageView arrow = (ImageView) findViewById(R.id.image_arrow);
		arrow.setImageResource(resID);

		//fade out effect
		Animation fadeOut = new AlphaAnimation(1, 0);
		// A 100 ms accelerating fade that stays invisible afterwards, so the arrow flashes and
		// vanishes.
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(100);
		fadeOut.setFillAfter(true);

		arrow.startAnimation(fadeOut);
	}

	public int getBatteryLevel(){
		// Registering a null receiver for the sticky battery broadcast returns the last such
		// intent without listening for more.
		Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Raw level extra, not divided by EXTRA_SCALE; -1 if the extra is missing.
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		return level;
	}

	public void cancelAllTimers(){
		// The exit timer is not cancelled here; onBackPressed and onDestroy cancel it on their
		// own.
		startSessionTimer.cancel();
		updateSessionTimer.cancel();
		// Stops a later updateSession call from scheduling onto the cancelled timer.
		isUpdateTimerCancelled = true;
		sendIndividualCountsTimer.cancel();
		displayUpdatedTimeTimer.cancel();
	}


	@Override
	public void onDestroy() {
		cancelAllTimers();
		// Needed on top of cancelAllTimers, which leaves the exit timer running.
		exitTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		//vibrate
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Cancelling at once stops the idle timer from opening a second dialog while this one is
		// shown.
		vibrator.vibrate(200);

		//cancel the exit timer
		exitTimer.cancel();

		//ask the user if he really wants to quit
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Confirm");
		builder.setMessage("Are you sure you want to quit counting?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The file task starts here, ahead of the rest of the quit steps, writing both
				// accumulated logs off the UI thread.
				new FileWriterAsyncTask().execute();
				cancelAllTimers();
				
				//Push swipes to local DB
				pushSwipesToLocalDB();
				
				//Start Intersection Location Service
				Intent serviceIntent = new Intent(OldManeuverCountActivity.this, LocationService.class);      	 
				// Started after the remaining swipes are stored.
				startService(serviceIntent);		

				// Debug mode picks the per-maneuver dialog; otherwise the total-count dialog is
				// shown.
				if(PreferenceManager.getDefaultSharedPreferences(OldManeuverCountActivity.this).getBoolean("pref_debug_mode", false)){
					showIndividualSwipeCountsDialog();
				} else {
					showTotalSwipeCountsDialog();					
				}
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Staying in counting restarts the idle countdown on a fresh Timer, since the old
				// one was cancelled.
				exitTimer = new Timer();
				startExitTimer();
				dialog.dismiss();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissing the dialog by back or outside touch restarts the idle countdown the
				// same way as "No".
				exitTimer = new Timer();
				startExitTimer();

			}		
		});

		//show the alert
		AlertDialog alert  = builder.create();
		alert.show();
	}

	private void showIndividualSwipeCountsDialog(){

		String message = "test";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Finishing here ends the activity, so onDestroy cancels the exit timer that is
				// still running.
				dialog.dismiss();
				//exit the maneuverCount Activity
				finish();
			}
		});


		//show the alert
		AlertDialog alert  = builder.create();
		alert.show();
	}


	private void showTotalSwipeCountsDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Congratulations!");
		// totalSwipes excludes error swipes, so this is the number of recognized vehicles.
		builder.setMessage("Thank you for counting with TrafficTurk. You counted a total of " + totalSwipes + " vehicles in this session.")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				//exit the maneuverCount Activity
				finish();
			}
		});
		
		//show the alert
		AlertDialog alert  = builder.create();
		alert.show();
	}


	@Deprecated
	private class SendCounts extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... args) {
			// Logs the counters before and after zeroing them, so each run shows the values at
			// that moment and then the reset.
			counts.logIndividualCounters();
			//Reset the counters to zero
			counts.resetToZero();
			counts.logIndividualCounters();
			return null;
		}

	}


	@Deprecated
	private class UpdateSessionInBackground extends AsyncTask<Integer, Void, Void>{

		@Override
		protected Void doInBackground(Integer... battLife) {
			return null;
		}		
	}


	private class StartSessionInBackground extends AsyncTask<Void, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(Void... ses) {
			return false;
		}
		@Override
		protected void onPostExecute(Boolean wasSuccessful) {
			// Only a successful start stops the retry timer and begins the 30 s session updates.
			if(wasSuccessful){
				startSessionTimer.cancel();
				updateSession();
				// Checked first so that repeated starts launch only one send service.
				if (!ServiceUtils.isSendManeuverSwipeServiceRunning(OldManeuverCountActivity.this)) {
					Intent serviceIntent = new Intent(OldManeuverCountActivity.this, SendManeuverSwipeService.class);      	 
					startService(serviceIntent);
				}else{
					Log.v("OldManeuverCountActivity","SendManeuverSwipeService Already Running");
				}
			}
		}		

	}

	private class FileWriterAsyncTask extends AsyncTask<Void, Integer, Void>{

		@Override
		protected Void doInBackground(Void... voidz) {
			// Both files are written with the contents at the time the task runs, one after the
			// other.
			MyFileWriterHelper.writeToFile(OldManeuverCountActivity.this, TT_FILE, ttFileContents);
			MyFileWriterHelper.writeToFile(OldManeuverCountActivity.this, UTDF_FILE, utdfFileContents);
			return null;			
		}
		@Override
		protected void onPostExecute(Void nothing){
			Log.v("File Write", "Complete");
		}
	}

}
