package my.traffic.turk.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import my.traffic.turk.MyDataBase;
import my.traffic.turk.R;
import my.traffic.turk.TrafficTurkApplication;
import my.traffic.turk.client.ServerConnection;
import my.traffic.turk.constants.Constants;
import my.traffic.turk.core.classes.IntelligentSwipeRecorder;
import my.traffic.turk.core.classes.MyFileWriterHelper;
import my.traffic.turk.core.classes.NormalSwipeRecorder;
import my.traffic.turk.core.classes.SupportVectorMachine;
import my.traffic.turk.core.classes.SwipeRecorderStrategy;
import my.traffic.turk.services.LocationService;
import my.traffic.turk.services.SendManeuverSwipeService;
import my.traffic.turk.services.ServiceUtils;
import my.traffic.turk.shared.Intersection;
import my.traffic.turk.shared.Link;
import my.traffic.turk.shared.Maneuver;
import my.traffic.turk.shared.ManeuverSwipe;
import my.traffic.turk.shared.Session;
import my.traffic.turk.shared.SwipeMapper;

/*
 * Counting activity is main only activity used for counting traffic at intersections.
 * This activity offers the ability to show hints and tutorials for first time users of the application.
 * */
public class ManeuverCountActivity extends Activity 
{		
		//Constants
	    private static final int ERROR_MANEUVER_ID = -1;
	    private static final String ERROR_MANEUVER_NAME = "Error Swipe";
	    private static final int DISPLAY_UPDATED_TIME_INTERVAL = 60000;//Update time every minute
	    private static final int UPDATE_SESSION_INTERVAL = 30000;//Update session every 30 seconds	
	    
	    //Log file names and contents
	    private String TT_FILE = "";
	    private String META_FILE = "";
	    private String ttFileContents = "";
	    private String metaFileContents = "";
		
		//Timers
		private Timer startSessionTimer = new Timer("StartSessionTimer");
		private Timer updateSessionTimer = new Timer("UpdateSessionTimer");
	    private Timer sendIndividualCountsTimer = new Timer("SendIndividualCountsTimer");
		private Timer displayUpdatedTimeTimer = new Timer("DisplayUpdatedTimeTimer");
		
		//Coordinates for swipe
		private float startX, startY, endX, endY;
		private long startTime, endTime;
		
		//Screen width and height
		private int screenWidth, screenHeight;
		
		//Orientation for maneuver counting
		private int direction;
		
		//Storage variables
	    private MyDataBase myDB;
	    private Session session;
	    private SwipeMapper swipeMapper;
	    
	    //Swipe recording variables
	    SwipeRecorderStrategy swipeRecorder;
	    ArrayList<ManeuverSwipe> swipes = new ArrayList<ManeuverSwipe>();
	    private long totalSwipes = 0;
	    ArrayList<Float> trajectoryPointsXCoord = new ArrayList<Float>();
	    ArrayList<Float> trajectoryPointsYCoord = new ArrayList<Float>();
	    private boolean isUpdateTimerCancelled = false;
	    
	    //Haptic Feedback for error.
	    private Vibrator vibrator;
	    
	    //Tutorial variables
	    private Dialog overlayInfo;
	    private TextView hintTextView;
	    private ImageView maneuverImage;
	    private Button tipButton;
	    int tipNumber = 0;
	    private boolean tipExecutedCorrectly = true;
	    private boolean isManeuverCountActivityFirstTime;
	    
	    protected void flushManeuverFile()
		{
			// The writer task gets its own copies of both buffers. Clearing ttFileContents
			// afterwards does not touch what the task writes.
			FileWriterAsyncTask task = new FileWriterAsyncTask(new String(ttFileContents), new String(metaFileContents));
			task.execute();
			// Only the maneuver buffer is cleared. metaFileContents is kept, so every flush passes
			// the full meta text again.
			ttFileContents = "";
		}

	    protected void recordManeuverInFile(int maneuverID, long timestamp)
		{
	    	synchronized(ttFileContents)
	    	{
		    	// One CSV row per swipe in the form "id,timestamp". For example, maneuver 3 at
		    	// 1400000000000 ms gives "3,1400000000000".
		    	String maneuverString = maneuverID + "," + timestamp + "\n" ;
		    	ttFileContents += maneuverString;
		    	// Once the buffered text passes 10,000 characters it is handed off for writing, so
		    	// the buffer stays bounded during a long session.
		    	if(ttFileContents.length() > 10000)
		    		flushManeuverFile();
	    	}
		}
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	    	/*Call for this activity's oncreate method*/
	        super.onCreate(savedInstanceState);
	        
	        /*Remove title bar and notification bar*/
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        /*Force landscape orientation*/
	        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        
	        /*Inflate screen layout*/
	        setContentView(R.layout.activity_maneuver_count);
	        
	        /*Determine screen width and height*/
	        Display display = getWindowManager().getDefaultDisplay();
	        screenWidth = display.getWidth();
	        screenHeight = display.getHeight();
	        
	        //Get System Vibrator object for haptic feedback
	        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	        
	        //Sets the swipe recorder strategy depending on user's preference
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        boolean useIntelligentSwipeRecognition = prefs.getBoolean("pref_intelligent_swipe_recognition", true);
	        if(useIntelligentSwipeRecognition)
	        {
	        	swipeRecorder = new IntelligentSwipeRecorder(this);
	        }
	        else
	        {
	        	swipeRecorder = new NormalSwipeRecorder(this);
	        }
	        
	        //Initializes the local DB
	        myDB =  new MyDataBase(this);	     
	        myDB.open();
			
		    TextView timeTextView = (TextView)findViewById(R.id.textview_time);
		
			//Get the extra data sent : Intersection and Direction
			Intersection currentIntersection = (Intersection)getIntent().getSerializableExtra("CurrentIntersection");
			// -1 marks a missing extra. getHeading turns it into a heading of -1, and
			// setNorthArrowImage then falls back to its default.
			direction = getIntent().getIntExtra("Direction", -1);
			float heading = getHeading(direction);
			Log.v("Heading", "" + heading);
			ServerConnection.updateHeading(heading);
			
			//Maps swipes to maneuvers of the current intersection
			swipeMapper = new SwipeMapper(currentIntersection);
			logManeuvers();
			
			
			setNorthArrowImage(heading); 
				
			/*Set up text view for top of screen*/	
			String topStreetText = getIntent().getStringExtra("TopStreetText");
			setTopStreetTextView(topStreetText);
			
			/*Set up text view for left of screen*/
			String leftStreetText = getIntent().getStringExtra("LeftStreetText");
			setLeftStreetTextView(leftStreetText);
				
			/*Set up text view for bottom of screen*/
			String bottomStreetText = getIntent().getStringExtra("BottomStreetText");
			setBottomStreetTextView(bottomStreetText);
			
			/*Set up text view for right of screen*/
			String rightStreetText = getIntent().getStringExtra("RightStreetText");
			setRightStreetTextView(rightStreetText);	

			//Gets username of current user.
			String username = null;
			AccountManager manager = AccountManager.get(this); 
		    // If there is no account of this type, accounts[0] throws. The exception is only
		    // logged and the session is created with a null username.
		    try
		    {
		    	Account[] accounts = manager.getAccountsByType("com.google"); 
		    	username = accounts[0].name; 
		    	Log.v("Username", username);
		    }
		    catch(Exception e)
		    {
		    	Log.v("Exception", e.getMessage());
		    }
		    
		    //Creates a new session, along with unique id, username, intersection, and heading.
		    //Also updates session with device's latest battery life.
			int batteryLife = getBatteryLevel();
			// The -1 id passed here is replaced by the current time a few lines below.
			session = new Session(-1, username, currentIntersection, batteryLife, heading);	
			
			//Set node id for current intersection
			session.setNode_id(currentIntersection.getID());
			Log.v("ManeuverCountActivity", "New Session Set current intersection to : " + currentIntersection.getID());
			
			//Session ID by default set to current system time.
			session.setId(System.currentTimeMillis());
			Log.v("ManeuverCountActivity", "session id is now " + session.getId());

			updateSessionWithBatteryLife();
		    
			displayTime(timeTextView);	
			
			//checks if this is the first time this activity is being shown.
			//if so, shows the tutorial;
			
			isManeuverCountActivityFirstTime = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE).getBoolean("ManeuverCountActivityFirstTime", true);
			
			RelativeLayout rel = (RelativeLayout)findViewById( R.id.rel_layout);
			//If this is not first time, use the intersection image passed in the intent as background
			if(isManeuverCountActivityFirstTime == false)
			{
        		int intersectionImageResourceID  = getIntent().getIntExtra("IntersectionImageResourceID", R.drawable.fourway);		
        		rel.setBackgroundResource(intersectionImageResourceID);
			}
			//Otherwise set background to generic fourway image
			else
				rel.setBackgroundResource(R.drawable.fourway);
			
    		// Get a date/time object for the current time
    		Time d = new Time(Time.getCurrentTimezone());
    		d.setToNow();
    		
    		Log.v("ManeuverCountActivity:onCreate()", "Intersection Name = " + currentIntersection.getName().replace(" ", "-"));
			// The file name is the intersection name with spaces turned into dashes, plus the
			// local time to the minute. For example, "Main St" at 14:05 on 3 July 2013 gives
			// "Main-St_07-03-2013_14-05.csv". Two sessions started in the same minute at the same
			// intersection get the same name.
			TT_FILE = currentIntersection.getName().replace(" ", "-") + "_" + d.format("%m-%d-%Y_%H-%M") + ".csv";			
			ttFileContents = "";
			// The meta file shares the CSV's name stem, so the two files can be paired up.
			META_FILE = currentIntersection.getName().replace(" ", "-") + "_" + d.format("%m-%d-%Y_%H-%M") + "_meta.txt";
			metaFileContents += "Intersection," + currentIntersection.getName() + "\n";
			metaFileContents += "Direction," + direction + "\n";
			metaFileContents += "IntersectionImage," + getIntent().getIntExtra("IntersectionImage", Constants.FOUR_WAY) + "\n";
			//Record street names in meta file

			Link [] links = new Link[4];
			links[0] = swipeMapper.getLinkFromDirection(0, false);
			links[1] = swipeMapper.getLinkFromDirection(1, false);
			links[2] = swipeMapper.getLinkFromDirection(2, false);
			links[3] = swipeMapper.getLinkFromDirection(3, false);
			Log.v("OrientationActivity", "NOdeId = " + currentIntersection.getID());
			Log.v("OrientationACtivity", "Links = " + links[0] + ", " + links[1] + ", " + links[2] + ", " + links[3]);
			// When no link leaves in a direction, the link arriving from the opposite side is used
			// instead (north pairs with south, east with west). A direction with neither gets no
			// street line in the meta file.
			if(links[0] == null)
				links[0] = swipeMapper.getLinkFromDirection(2, true);
			if(links[1] == null)
				links[1] = swipeMapper.getLinkFromDirection(3, true);
			if(links[2] == null)
				links[2] = swipeMapper.getLinkFromDirection(0, true);
			if(links[3] == null)
				links[3] = swipeMapper.getLinkFromDirection(1, true);
			if(links[0] != null)
				metaFileContents += "NorthStreet," + links[0].getShortenedName() + "\n";			
			if(links[1] != null)
				metaFileContents += "EastStreet," + links[1].getShortenedName() + "\n";
			if(links[2] != null)
				metaFileContents += "SouthStreet," + links[2].getShortenedName() + "\n";
			if(links[3] != null)
				metaFileContents += "WestStreet," + links[3].getShortenedName() + "\n";

			
			//Get user preference for whether to see hints.
			boolean showHints = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_show_hints", false);
			
			//Set up tutorial dialog that will show maneuvers are instructed to user to practice
			if(isManeuverCountActivityFirstTime || showHints)
		    {
		    	overlayInfo = new Dialog(this);
				//Remove title bars for overlay
				overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
				overlayInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				overlayInfo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				// The dialog cannot be cancelled, so leaving it always goes through the tip button
				// and its tutorial bookkeeping.
				overlayInfo.setCancelable(false);
				overlayInfo.setContentView(R.layout.overlay_maneuvercountactivity_info);
				// The overlay covers the whole screen and is transparent with no dimming, so the
				// intersection still shows behind the hints.
				overlayInfo.getWindow().setLayout(screenWidth, screenHeight);
				
				Typeface type = Typeface.createFromAsset(getApplicationContext().getAssets(),"laurencb.ttf");
				
				//Set up tip image
				maneuverImage = (ImageView)overlayInfo.findViewById(R.id.image_maneuvercount_maneuver);
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)maneuverImage.getLayoutParams();
				imageParams.setMargins(0, (int)(screenHeight * 0.2), 0, 0);
				
				hintTextView = (TextView)overlayInfo.findViewById(R.id.textview_maneuvercount_hint);
				hintTextView.setTypeface(type);
				hintTextView.setTextColor(Color.WHITE);
				RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams)hintTextView.getLayoutParams();
				hintParams.setMargins((int)(screenWidth *0.1), (int)(screenHeight * 0.05), (int)(screenWidth * 0.1), 0);
				
				tipButton = (Button)overlayInfo.findViewById(R.id.button_maneuvercount_tip);
				tipButton.setTextColor(Color.WHITE);
				tipButton.setTypeface(type);
				RelativeLayout.LayoutParams tipParams = (RelativeLayout.LayoutParams)tipButton.getLayoutParams();
				tipParams.setMargins(0, 0, 0, (int)(screenHeight * 0.15));
				
		    	//Set up first tutorial, where user is told to swipe in the direction of the arrow
				populateOverlayInfoDialog(R.drawable.arrow_straight, "Swipe in the direction of the arrow to count that maneuver...", "Okay, let me try!");  	
		    	
		    	tipButton.setOnClickListener(new View.OnClickListener()
		        {
		            @Override
		            public void onClick(View v)
		            {
		            	overlayInfo.dismiss();
		            	
		            	//If not first time, then hint dialog has been cancelled. Reset background image to map, and set preference to false.
		            	if(isManeuverCountActivityFirstTime == false)
		            	{
		            		int intersectionImageResourceID  = getIntent().getIntExtra("IntersectionImageResourceID", R.drawable.fourway);
		            		RelativeLayout rel = (RelativeLayout)findViewById( R.id.rel_layout);
		            		
		            		//Set the intersection image as background
		            		rel.setBackgroundResource(intersectionImageResourceID);
		            		
		            		SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
		            		SharedPreferences.Editor editor = prefs.edit();
		            		editor.putBoolean("ManeuverCountActivityFirstTime", false);
		            		editor.commit();
		            	}
		            	else
		            	{
		            		//If tip was executed correctly by user, go to next tip.
			            	if(tipExecutedCorrectly)
			            		tipNumber++; 
		            	}
		            }
		        });
		    	overlayInfo.show();
		    }
	    }
	    
	    private void populateOverlayInfoDialog(int imageResourceID, String message, String buttonText)
	    {
			maneuverImage.setImageResource(imageResourceID);
    		hintTextView.setText(message);
    		tipButton.setText(buttonText);
	    }

	    //Final time to flush any local maneuvers
	    @Override
		public void onPause()
		{
			// The buffer is flushed whenever the activity leaves the foreground, so buffered rows
			// reach the file even if the process is then killed.
			synchronized(ttFileContents)
			{
				flushManeuverFile();
			}
			super.onPause();
		}
	    
	    //Stops the timer threads however the activity ends
	    @Override
		public void onDestroy()
		{
			cancelAllTimers();
			super.onDestroy();
		}
	    
	    //Restart the send swipes service if it has stopped
	    @Override
		public void onResume()
		{
			super.onResume();
			// The sending service is started only when it is not already running, so starting it
			// again here is never doubled.
			if(ServiceUtils.isSendManeuverSwipeServiceRunning(this) == false)
			{
				Intent serviceIntent = new Intent(this, SendManeuverSwipeService.class);
				startService(serviceIntent);
				Log.v("ManeuverCountActivity onResume()", "SendManeuverSwipeService Restarting");
			}
			else
			{
				Log.v("ManeuverCountActivity onResume()", "SendManeuverSwipeService Already Running");
			}
		}
	    
		public void logManeuvers()
    	{
    		String maneuvers = "";
    		for(Maneuver m : swipeMapper.getManeuvers())
    		{
    			maneuvers += m + ", ";
    		}
    		Log.v("LinkOrder Maneuvers", maneuvers);    		
    	}
	    
	    //Updates the session's battery life every 30 seconds
		private void updateSessionWithBatteryLife() 
		{
			// Once cancelAllTimers has run, the cancelled Timer would throw if asked to schedule
			// again. This flag skips scheduling instead.
			if(isUpdateTimerCancelled == false)
			{
				// The first run has no delay, so battery life is sent right away and then every 30
				// seconds.
				updateSessionTimer.scheduleAtFixedRate(new TimerTask() 
				{
				    @Override
				    public void run() 
				    {
				    	int batteryLife = getBatteryLevel();
				    	Log.v("New Battery Level" , "" + batteryLife);
				    	
				    	TrafficTurkApplication app = (TrafficTurkApplication)getApplicationContext();
				    	Log.v("ManeuverCountActivity", "APP = " + app);
				    	ServerConnection sc = app.getMainConnection();
				    	Log.v("ManeuverCountActivity", "SC = " + sc);
				    	app.getMainConnection().updateBatteryLife(batteryLife);
				    	
				    	//If the cloud is in use, then also post the result to the cloud connection
				    	ServerConnection cloud = app.getCloudConnection();
				    	// The cloud copy is sent only when a cloud connection exists and cloud use
				    	// is switched on.
				    	if(cloud != null && ServerConnection.useCloud)
				    		cloud.updateBatteryLife(batteryLife);
				    }
				    
				}, 0, UPDATE_SESSION_INTERVAL);
			}
			else
			{
				Log.v("Updated timer", "Cancelled");
			}
		}

		private void displayTime(final TextView timeTextView)
		{
			// The time is computed on the timer thread, but the TextView is only changed on the UI
			// thread. It refreshes at once and then every minute.
			displayUpdatedTimeTimer.scheduleAtFixedRate(new TimerTask() 
			{
				@Override
				public void run()
				{
					final String currentTime = getCurrentTime();
					runOnUiThread(new Runnable()
					{

						@Override
						public void run() 
						{
							timeTextView.setText(currentTime);							
						}
						
					});
				}
			}, 0, DISPLAY_UPDATED_TIME_INTERVAL);
		}

		public String getCurrentTime() 
		{
			// Get a date/time object for the current time
    		Time d = new Time(Time.getCurrentTimezone());
    		d.setToNow();
			
			//Format it to user
			return d.format("%k:%M");
		}
		
		private void setNorthArrowImage(float heading) 
		{
			ImageView northArrowImage = (ImageView)findViewById(R.id.image_north_arrow);
			
			// Only the four exact compass headings have their own image. Any other value,
			// including -1, shows north up.
			switch((int)heading)
			{
				//Heading North
				case 0:
				{
					northArrowImage.setImageResource(R.drawable.north_up);
					break;
				}
				//Heading east, so north arrow points to left
				case 90:
				{
					 northArrowImage.setImageResource(R.drawable.north_left);
					 break;
				}
				//Heading south, so north arrow points to bottom
				case 180:
				{
					northArrowImage.setImageResource(R.drawable.north_down);
					break;
				}
				//Heading west, so north arrow points to right
				case 270:
				{
					northArrowImage.setImageResource(R.drawable.north_right);
					break;
				}
				default:
				{
					northArrowImage.setImageResource(R.drawable.north_up);
					break;
				}
			}			
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void setTopStreetTextView(String topStreetText)
		{
			TextView topStreetTextView = (TextView)findViewById(R.id.textview_top_street);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topStreetTextView.getLayoutParams();
			// Margins are fractions of the screen size, so the layout scales with the display. For
			// example, on an 800x480 screen this gives a left margin of 360 and a top margin of
			// 96.
			int paddingLeft = (int)(screenWidth * 0.45);
			int paddingTop = (int)(screenHeight * 0.2);
			params.setMargins(paddingLeft, paddingTop, 0, 0);
			topStreetTextView.setText(topStreetText);

			//Animation for rotating text
			RotateAnimation rotate;
			rotate = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate);
	        
	        topStreetTextView.setAnimation(rotate);
		}
		private void setRightStreetTextView(String rightStreetText)
		{
			TextView rightStreetTextView = (TextView)findViewById(R.id.textview_right_street);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rightStreetTextView.getLayoutParams();
			int paddingRight = (int)(screenWidth * 0.05);
			int paddingTop = (int)(screenHeight * 0.5);
			params.setMargins(0, paddingTop, paddingRight, 0);
			rightStreetTextView.setText(rightStreetText);		
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void setBottomStreetTextView(String bottomStreetText) 
		{
			TextView bottomStreetTextView = (TextView)findViewById(R.id.textview_bottom_street);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bottomStreetTextView.getLayoutParams();
			int paddingLeft = (int)(screenWidth * 0.45);
			int paddingBottom = (int)(screenHeight * 0.2);
			params.setMargins(paddingLeft, 0, 0, paddingBottom);
			bottomStreetTextView.setText(bottomStreetText);
			
			//Animation for rotating text
			RotateAnimation rotate;
			rotate = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate);
	        
	        bottomStreetTextView.setAnimation(rotate);
		}

		public void setLeftStreetTextView(String leftStreetText)
		{
			TextView leftStreetTextView = (TextView)findViewById(R.id.textview_left_street);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)leftStreetTextView.getLayoutParams();
			int paddingLeft = (int)(screenWidth * 0.05);
			int paddingTop = (int)(screenHeight * 0.5);
			params.setMargins(paddingLeft, paddingTop, 0, 0);
			leftStreetTextView.setText(leftStreetText);		
		}
		
		/*
		 * Calculate the heading based on  the direction which is between 0 - 3
		 * 0 - North(0)
		 * 1 - East(90)
		 * 2 - South(180)
		 * 3 - West(270)
		 * 
		 * Return -1 if error
		 */
		private float getHeading(int direction)
		{
			float heading = -1;
			if(direction == 0)
				heading = 0;
			else if(direction == 1)
				heading = 90;
			else if(direction == 2)
				heading = 180;
			else if(direction == 3)
				heading = 270;		
			
			return heading;	
		}
		@Override
		public boolean onCreateOptionsMenu(Menu menu) 
		{
			return true;
		}
		
		
		//Tracks swipes: in the tutorial they are checked against the expected maneuver,
		//otherwise they are recorded
		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{			
			
				//If tutorial
				if(isManeuverCountActivityFirstTime)
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
		    		{
		    			startX = event.getX();
						startY = event.getY();
						
						// Points are stored as fractions of the screen size, so a trajectory is
						// measured in the range 0 to 1 whatever the display.
						trajectoryPointsXCoord.add(startX/screenWidth);
						trajectoryPointsYCoord.add(startY/screenHeight);
					}
		
		    		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		    		{				
						trajectoryPointsXCoord.add(event.getX()/screenWidth);
						trajectoryPointsYCoord.add(event.getY()/screenHeight);
		    		}
		    		
		    		else if(event.getAction() == MotionEvent.ACTION_UP)
		    		{
		    			endX = event.getX();
						endY = event.getY();
						
						trajectoryPointsXCoord.add(endX/screenWidth);
						trajectoryPointsYCoord.add(endY/screenHeight);

						//Normalise points
						startX/= screenWidth;
						startY/= screenHeight;
						endX/= screenWidth;
						endY/= screenHeight;

						//Total length of the trajectory
						double length = 0;
						for(int i = 0; i < trajectoryPointsXCoord.size() - 1; i++)
						{
							double d1 = trajectoryPointsXCoord.get(i+1) - trajectoryPointsXCoord.get(i);
							double d2 = trajectoryPointsYCoord.get(i+1) - trajectoryPointsYCoord.get(i);
							length += Math.sqrt((d1 * d1) + (d2 * d2));
						}
						
						//Find the angle (in degrees between -90 and 90) from start to end point
						double angle = Math.atan2(endY - startY, endX - startX) * 180 / Math.PI;
						
						// The angle is folded into -90 to 90, so a swipe and its reverse give the
						// same angle. For example, 135 becomes -45.
						if(angle > 90)
							angle -= 180;
						
						if(angle < -90)
							angle += 180;
						
						// The feature order here is the order handed to the classifier. Changing
						// it changes which maneuver is returned.
						double[] vec = {startX, startY, endX, endY, angle, length};
						
						Log.v("VECTOR", startX + "," +  startY + "," +  endX + "," +  endY);
						
						//Classify the swipe
						int maneuver = SupportVectorMachine.getManeuver(vec);
						
						//First tutorial
						if(tipNumber == 1)
						{
							//Correctly maneuvered
							if(maneuver == 8)
							{
								tipExecutedCorrectly = true;
								displayArrow(R.drawable.arrow_left);
								populateOverlayInfoDialog(R.drawable.arrow_tun, "Great! Now try swiping this maneuver...", "Okay, let me try!");
							}
							else
							{
								tipExecutedCorrectly = false;
								displayArrow(R.drawable.error);
								vibrator.vibrate(200);
								populateOverlayInfoDialog(R.drawable.arrow_straight, "Oops! That was incorrect. Please try swiping the above maneuver again.", "Okay, let me try!");
							}
							overlayInfo.show();
						}
						//Second tutorial
						else if(tipNumber == 2)
						{
							Log.v("DEBUG", "SVM Maneuver = " + maneuver);
							if(maneuver == 4)
							{
								tipExecutedCorrectly = true;
								displayArrow(R.drawable.arrow_up_left);
								populateOverlayInfoDialog(0, "Well Done! You are now ready to count actual traffic...", "Get, set, go!");
								// Clearing the flag here sends the next touch down the normal
								// counting path.
								isManeuverCountActivityFirstTime = false;
							}
							//Incorrectly maneuvered
							else
							{
								tipExecutedCorrectly = false;
								displayArrow(R.drawable.error);
								vibrator.vibrate(200);
								populateOverlayInfoDialog(R.drawable.arrow_tun, "Oops! That was incorrect. Please try swiping the above maneuver again.", "Okay, let me try!");
							}
							overlayInfo.show();
						}
							
						//Clear the trajectory points for the next swipe
						trajectoryPointsXCoord.clear();
						trajectoryPointsYCoord.clear();
		    		}//end else if up
				}//end if first time
				
				//Otherwise - is not first time
				else
				{
					// Every counted touch is held for up to 10 ms on the event's monitor before it
					// is handled.
					synchronized (event) 
					{
					    try 
					    {
					        event.wait(10);
				    		if(event.getAction() == MotionEvent.ACTION_DOWN)
				    		{
				    			startX = event.getX();
								startY = event.getY();
								
								//Keep track of points during action
								trajectoryPointsXCoord.add(startX/screenWidth);
								trajectoryPointsYCoord.add(startY/screenHeight);
								
								//Time of action
								startTime = event.getEventTime();
							}
				
				    		else if(event.getAction() == MotionEvent.ACTION_MOVE)
				    		{				
								trajectoryPointsXCoord.add(event.getX()/screenWidth);
								trajectoryPointsYCoord.add(event.getY()/screenHeight);
				    		}
				    		
				    		else if(event.getAction() == MotionEvent.ACTION_UP)
				    		{
				    			endX = event.getX();
								endY = event.getY();
								
								trajectoryPointsXCoord.add(endX/screenWidth);
								trajectoryPointsYCoord.add(endY/screenHeight);
								endTime = event.getEventTime();
								
								Log.v("Trajectory Points Size", trajectoryPointsXCoord.size() + ", " + trajectoryPointsYCoord.size());
								
								//Record the swipe to swipe recorder strategy (normal swipe vs enhanced recognition)
								//Also handles pushing swipes to local database
								recordSwipe();
								
								//Clear the trajectory points for the next swipe
								trajectoryPointsXCoord.clear();
								trajectoryPointsYCoord.clear();
								
								// After each finished swipe, the service is asked to send the
								// stored maneuver swipes.
								SendManeuverSwipeService.ensure(this, false); // Send maneuver swipes.
				    		}
					    } 
					    catch (InterruptedException e) {}
					}//end synchronized
			}//end else
    		return true;
		}
		
		//Checks the finished swipe for errors, records it and queues it for the local DB
		public void recordSwipe()
		{			
			long NOW = System.currentTimeMillis();
			TextView errorText = (TextView)findViewById(R.id.textview_swipeerror);
			long maneuverID = ERROR_MANEUVER_ID;
			String maneuverName = ERROR_MANEUVER_NAME;
			// Each swipe starts out as an error swipe (id -1). Only the branch that passes every
			// check replaces it with the recorder's result.
			ManeuverSwipe swipe = new ManeuverSwipe();
			swipe.setId(maneuverID);
			swipe.setName(maneuverName);
			swipe.setTimestamp(NOW);
			
			//Check for errors
			//Longer than 1.8 seconds
			if(endTime - startTime > 1800)
			{
				displayArrow(R.drawable.error);
				vibrator.vibrate(200);
				session.incrementSwipeErrorCount();
				errorText.setText("Swipe Too Long. Could not recognize.");
				errorText.setVisibility(View.VISIBLE);
			}
			//Less than 3% of screen width or 5% of screen height
			else if(Math.abs(startX - endX) < (0.03 * screenWidth) && Math.abs(startY - endY) < (0.05 * screenHeight))
			{
				//Don't do anything, simply continue
				errorText.setVisibility(View.INVISIBLE);
			}
			//Shorter than 8% of screen width or 16% of screen height
			else if(Math.abs(startX - endX) < (0.08 * screenWidth) && Math.abs(startY - endY) < (0.16 * screenHeight))
			{
				displayArrow(R.drawable.error);
				vibrator.vibrate(200);
				session.incrementSwipeErrorCount();
				errorText.setText("Swipe Too Short. Could not recognize. Try swiping longer.");
				errorText.setVisibility(View.VISIBLE);
			}
			//Otherwise, no errors so record swipe
			else
			{
				swipe = swipeRecorder.recordSwipe(trajectoryPointsXCoord, trajectoryPointsYCoord, direction, session, swipeMapper);
				errorText.setVisibility(View.INVISIBLE);
			}
			
			//Set the swipes coordinates
			compileCoords();
			swipe.setTrajectoryPointsXCoord(trajectoryPointsXCoord);
			swipe.setTrajectoryPointsYCoord(trajectoryPointsYCoord);
			
			//Set swipe's session_id
			Log.v("Debug", "Enqueing maneuver with session id " + session.getId());
			swipe.setSession_id(session.getId());
			
			//Set the swipe timestamp to now
			swipe.setTimestamp(NOW);
			
			//Add the swipe that is returned to local list
			swipes.add(swipe);
			
			//Increment the total number of successful swipes
			if(swipe.getId() != ERROR_MANEUVER_ID )
				totalSwipes++;
			
			//Record the swipe's id and timestamp in the file
			recordManeuverInFile((int)swipe.getId(), NOW);
		
			//If the local list reaches 10, push swipes to local db
			if(swipes.size() == 10)
				pushSwipesToLocalDB();
		}
		
		public void pushSwipesToLocalDB()
		{
			// All inserts for the batch happen in one transaction, so the batch is committed as a
			// whole.
			myDB.getDb().beginTransaction();				
			for(ManeuverSwipe swipe : swipes)
			 	myDB.insertManeuverSwipe(session.getId(), session.getIntersection().getID(), swipe.getId(), swipe.getTrajectoryPointsXCoord().toString(), swipe.getTrajectoryPointsYCoord().toString(), swipe.getTimestamp());
			myDB.getDb().setTransactionSuccessful();
			myDB.getDb().endTransaction();
		 		 
		 	//Add all swipes to this session to keep track of swipes
		 	session.addManeuverSwipes(swipes);		 			 	
		 	
		 	Log.v("Session Maneuver Swipes Size", session.getManeuverSwipes().size() + "");
		 	
			//Clear local list
		 	swipes.clear();
		}

		public void compileCoords()
		{
			//For x and y values, we want 3 points only
			//So compile the original length/2, add 1
			//Then for each point, only keep if its index in the original array increments by div
			int div = (trajectoryPointsXCoord.size()/2) + 1;
			for(int i = trajectoryPointsXCoord.size() - 2; i >= 1; i--)
			{
				if(i % div != 0)
				{
					trajectoryPointsXCoord.remove(i);
				}		
			}			
			
			div = (trajectoryPointsYCoord.size()/2) + 1;
			for(int i = trajectoryPointsYCoord.size() - 2; i >= 1; i--)
			{
				if(i % div != 0)
				{
					trajectoryPointsYCoord.remove(i);
				}		
			}
		}
		
		//Shows the given image on the arrow view and fades it out
		public void displayArrow(int resID)
		{
			ImageView arrow = (ImageView)findViewById(R.id.image_arrow);
			arrow.setImageResource(resID);
			Animation fadeOut = new AlphaAnimation(1,0);
			fadeOut.setInterpolator(new AccelerateInterpolator());
			fadeOut.setDuration(100);
			fadeOut.setFillAfter(true);
			arrow.startAnimation(fadeOut);
		}
		
		//Reads the current battery level from the sticky battery broadcast
		public int getBatteryLevel()
		{
			// Registering a null receiver for this broadcast returns the last battery intent
			// without listening for new ones. A missing level gives -1.
			Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		
		    return level;
		}
		
	 	public void cancelAllTimers()
		{
			// A Java Timer cannot be restarted once it is cancelled, so this is meant to run only
			// when the activity is finishing.
			startSessionTimer.cancel();
			updateSessionTimer.cancel();
			isUpdateTimerCancelled = true;
            sendIndividualCountsTimer.cancel();
			displayUpdatedTimeTimer.cancel();
		}
		
		//Asks the user to confirm quitting, then saves the swipes and shows the summary
		@Override
		public void onBackPressed() 
		{	
			//Vibrate
			vibrator.vibrate(200);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Confirm");
		    builder.setMessage("Are you sure you want to quit counting?")
		            .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		            {	   
		                public void onClick(DialogInterface dialog, int id) 
		                {
		                	//Cancel all timer tasks
		                	cancelAllTimers();
		                	
		                	//clear the swipes and push them to local db
		                	pushSwipesToLocalDB();
		                
		                	flushManeuverFile();
		                	
		                	// The location service is started again once counting stops.
		                	Intent serviceIntent = new Intent(ManeuverCountActivity.this, LocationService.class);
				        	startService(serviceIntent);
				        	
				        	boolean isDebugModeOn = PreferenceManager.getDefaultSharedPreferences(ManeuverCountActivity.this).getBoolean("pref_debug_mode", false);
				        	
				        	//If debug mode, show the swipe counts
				        	if(isDebugModeOn)
				        	{				        		
				        		showIndividualSwipeCountsDialog();
				        	}	
				        	
				        	//Otherwise, simply show the thank you dialog
				        	else
				        		showTotalSwipeCountsDialog();
		                }
		            }).setNegativeButton("No", new DialogInterface.OnClickListener() 
		            {		               
		                public void onClick(DialogInterface dialog, int id) 
		                {
		                    dialog.dismiss();
		                }
		            });

		    AlertDialog alert = builder.create();
		    alert.show();
		    
		}
		
		private void showIndividualSwipeCountsDialog() 
		{
				
			String message ="test.";
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(message)
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		            {	   
		                public void onClick(DialogInterface dialog, int id) 
		                {
		                	dialog.dismiss();
		                	finish();
		                }
		            });
		    AlertDialog alert = builder.create();
		    alert.show();
		}
		
		private void showTotalSwipeCountsDialog() 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Congratulations!");	
			builder.setMessage("Thank you for counting with TrafficTurk. You counted a total of " + totalSwipes + " vehicles in this session.")
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		            {	   
		                public void onClick(DialogInterface dialog, int id) 
		                {
		                	dialog.dismiss();
		                	finish();
		                }
		            });
		    AlertDialog alert = builder.create();
		    alert.show();
		}
		
		private class FileWriterAsyncTask extends AsyncTask<Void, Integer, Void>
		{
			String ttContents;
			String metaContents;
			
			/**
			 * The task writes both files using TT_FILE and META_FILE as they are when it runs.
			 */
			public FileWriterAsyncTask(String ttContents, String metaContents)
			{
				this.ttContents = ttContents;
				this.metaContents = metaContents;
			}
			
			@Override
			protected Void doInBackground(Void... params) 
			{
				MyFileWriterHelper.writeManeuverCountFile(ManeuverCountActivity.this, TT_FILE, ttContents);
				MyFileWriterHelper.writeManeuverCountMetaFile(ManeuverCountActivity.this, META_FILE, metaContents);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				Log.v("File Write", "Complete");
			}
		}
}
