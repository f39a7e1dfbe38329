package my.traffic.turk.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;

import java.util.Timer;
import java.util.TimerTask;

import my.traffic.turk.R;
import my.traffic.turk.TrafficTurkApplication;
import my.traffic.turk.client.ServerConnection;
import my.traffic.turk.services.LocationService;
import my.traffic.turk.services.SendManeuverSwipeService;
import my.traffic.turk.services.ServiceUtils;

/**
 * This activity shows the landing page (welcome screen) of the application and handles the login
 *
 */
public class LandingPageActivity extends SherlockActivity {
	
	/** Duration of wait **/
    private static final long SPLASH_TIME_OUT = 3000;
	
	/**
	 * The first attempt invalidates this still-null token; later runs keep the last token fetched.
	 */
	private String token = null;
	
	/**
	 * Handshake with loginCompleted. Whichever of the timer or login finishes second moves to the
	 * next screen. Both flags are read and written on the UI thread only.
	 */
	boolean timerTaskExecuted = false;
	private boolean loginCompleted = false;
	/** The screen the timer moves to once login has completed first. */
	private Class<?> nextActivity = OptionsActivity.class;
    
	/**
	 * TimerTask runs on this timer's own thread, not the UI thread, and hands its work to the UI
	 * thread. Cancelled when the activity is destroyed.
	 */
	private Timer timer = new Timer("Landing Page Timer");

	@SuppressWarnings("deprecation")
	@Override
  	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_landing_page);
		
		//start LocationService
  		Intent serviceIntent = new Intent(this, LocationService.class);
		startService(serviceIntent);

		// Missing key reads as true, so a fresh install goes to SignInActivity.
		boolean isFirstTime = getSharedPreferences("ApplicationPreferences", Activity.MODE_PRIVATE).getBoolean("IsFirstTime", true);
		
		if(!isFirstTime) {
			//Authenticate Google Account
			authenticateGmail();
		}
		
	    //schedule a timer task for splash timeout=3s
		timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The flags are read and set on the UI thread only, as the login callbacks do.
                LandingPageActivity.this.runOnUiThread(new Runnable() {
                public void run() {
	                //Start SignInActivity if first time, else OptionsActivity once login is complete
	                if(isFirstTime) {
	                	Intent intent = new Intent(LandingPageActivity.this, SignInActivity.class);
	            		LandingPageActivity.this.startActivity(intent);
	            		LandingPageActivity.this.finish();
	            		LandingPageActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	                } else { //if not first time
		                // If login finished first, loginCompleted is already true and the timer moves
		                // on. Otherwise timerTaskExecuted tells the login callbacks to move on when
		                // they finish.
		                if(loginCompleted) { //if login complete
				    		//switch to OptionsActivity, or ServicingRequestActivity for a queued request
		                	Intent intent = new Intent(LandingPageActivity.this, nextActivity);
				    		LandingPageActivity.this.startActivity(intent);
				    		LandingPageActivity.this.finish();
				    		LandingPageActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		                }
				    	else //if timer task executed faster than login
				    		timerTaskExecuted = true;
	                }
                }
                });
            }
        }, SPLASH_TIME_OUT);
	}//end onCreate
	
	/**
	 * Requests an auth token for the first Google account configured in the device.
	 * If no account is configured, the user will see an error message.
	 * <br> If the account manager asks for user interaction, {@link SignInActivity} is started.
	 * <br> Otherwise the token is stored and {@link LoginAsyncTask} is executed.
	 * 
	 */
	public void authenticateGmail() {
		// Get an instance of AccountManager
        final AccountManager account_mgr = AccountManager.get(this);
        try {
            Account[] all_accounts  = account_mgr.getAccountsByType("com.google");

            // With no Google account, no login runs and loginCompleted stays false, so a returning
            // user stays on this page.
            if (all_accounts.length == 0) {
            	String message = "You probably do not have a connected Google account on your Phone";
            	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                Account myAccount_ = all_accounts[0];
                
                // Invalidating first makes getAuthToken fetch a new token instead of returning a
                // cached, possibly expired one.
                account_mgr.invalidateAuthToken(myAccount_.type, token);
                
                // "mail" is the requested token scope. Passing true for notifyAuthFailure posts a
                // notification if the user must approve access.
                account_mgr.getAuthToken(myAccount_, "mail", true,
                		new AccountManagerCallback<Bundle>() {
                	public void run(AccountManagerFuture<Bundle> future) {
                		Bundle bnd = null;
                		try {                           
                			// If getResult throws, the user is told, as when no account exists, and
                			// no login runs.
                			bnd = future.getResult();
                		} catch (Exception e) {
                			e.printStackTrace();
                			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                			return;
                		}

                		Intent intent = (Intent) bnd.getParcelable(AccountManager.KEY_INTENT);
                		// A KEY_INTENT in the result means the account manager needs user
                		// interaction, so the user is sent to SignInActivity.
                		if (intent != null) {
                			Intent intent1 = new Intent(LandingPageActivity.this, SignInActivity.class);
                			LandingPageActivity.this.startActivity(intent1);
                			LandingPageActivity.this.finish();
                			LandingPageActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                		}
                		else { 
                			LandingPageActivity.this.token = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                			new LoginAsyncTask().execute();
                		}
                	}
                }, null);
            }
        }
        catch (Exception ex) {
            //let user know problem
        	Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
	}//end authenticateGmail

	/**
	 * Creates the server connections if necessary and verifies the application version.
	 * <br> If the current version of the application is outdated, user is directed to update the application from Play Store.
	 * <br> Otherwise, if a request is queued, it fetches the region of the queued position using {@link LoadNodesAsyncTask}.
	 * <br> If not, it continues to {@link OptionsActivity}.
	 *
	 */
	private class LoginAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private boolean isUpToDate = true;
		
		/**
		 * Returns false only when the server version is known and higher than the installed
		 * versionCode. Errors and -1 both count as up to date.
		 */
		public boolean isAppVersionUpToDate() {
			//for checking version
			int appVersionOnServer = ServerConnection.getAppVersion();
			Log.v("VerifyAppVersionAsyncTask", "App Version from server = "+appVersionOnServer);
			if(appVersionOnServer == -1) //could not get version from server. Proceed with old app for now
	    		Log.v("VerifyAppVersionAsyncTask", "There was some error in getting version from server. Continue with old app");
			else {
				try {
				    PackageInfo pInfo = LandingPageActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
				    if(appVersionOnServer <= pInfo.versionCode)
				    	return true;
				    else
				    	return false;
				    
				} catch (PackageManager.NameNotFoundException e) {
					Log.v("VerifyAppVersionAsyncTask", "NameNotFoundException: " + e.getMessage());
				} catch (Exception e) {
					Log.v("VerifyAppVersionAsyncTask", "Exception: "+ e.getMessage());
				}
				Log.v("VerifyAppVersionAsyncTask", "Some error occured in verifying version. Continue with old app");
			}
			return true;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			//pass the screen dimensions to the server connection
			Display display = LandingPageActivity.this.getWindowManager().getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			ServerConnection.updateScreenDims(screenWidth, screenHeight);
			
	    	//create connections if necessary
			TrafficTurkApplication app = (TrafficTurkApplication) getApplicationContext();
			// Its result only decides whether a queued request is served; the version check runs
			// either way.
			boolean canProceed = app.createConnectionsIfNecessary();
			
			isUpToDate = isAppVersionUpToDate();
			
			return canProceed;
		}//end doInBackground
		
		/**
		 * The dialog has only an Update button. Pressing it opens the store page and finishes this
		 * activity.
		 */
		private void showUpdateDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(LandingPageActivity.this);
		    builder.setTitle("Update - New Version Available");
		    builder.setMessage("A new version of the application is now available on Google Play. You must update before you can proceed.")
		            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
		            			@Override
		                        public void onClick(DialogInterface dialog, int id) {
		            				Intent intent = new Intent(Intent.ACTION_VIEW);
		            				intent.setData(Uri.parse("market://details?id=my.traffic.turk"));
		            				LandingPageActivity.this.startActivity(intent);
		            				LandingPageActivity.this.finish();
		            			}
		            });

		    AlertDialog alert = builder.create();
		    alert.show();
		}//end showUpdateDialog

		//after completion
		@Override
		protected void onPostExecute(Boolean isConnectionPossible) {
			//test if update required
			if(!isUpToDate) {
				showUpdateDialog();
				return;
			}
			
			SharedPreferences preferences = getSharedPreferences("ApplicationPreferences", Activity.MODE_PRIVATE);
			boolean queuedRequest = preferences.getBoolean("QueuedRequest", false);
			Log.v("LandingPageActivity:LoginAsyncTask:onPostExecute", "Queued Request = "+queuedRequest);
			// The queued position is stored as floats; missing keys read as 0.
			if(isConnectionPossible && queuedRequest) {
				double latitude = getSharedPreferences("ApplicationPreferences", Activity.MODE_PRIVATE).getFloat("QueuedRequestLatitude", 0);
				double longitude = getSharedPreferences("ApplicationPreferences", Activity.MODE_PRIVATE).getFloat("QueuedRequestLongitude", 0);

				//execute LoadNodesAsyncTask to fetch the region near the queued position
				LoadNodesAsyncTask loadNodes = new LoadNodesAsyncTask();
		        loadNodes.execute(latitude, longitude);
			} else {
				// Without a queued request, a result of false from createConnectionsIfNecessary
				// takes this same path to OptionsActivity.
				if(timerTaskExecuted) { //if timer task executed faster than login
		    		//switch to OptionsActivity
		    		Intent intent = new Intent(LandingPageActivity.this, OptionsActivity.class);
		    		LandingPageActivity.this.startActivity(intent);
		    		LandingPageActivity.this.finish();
		    	}
		    	else
		    		loginCompleted = true;
			}
		}// end onPostExecute
	}//end LoginAsyncTask
	
	@Override
	public void onResume() {
		super.onResume();
		if(!ServiceUtils.isSendManeuverSwipeServiceRunning(this)) {
			//start SendManeuverSwipeService
			Intent serviceIntent = new Intent(this, SendManeuverSwipeService.class);
			startService(serviceIntent);
			Log.v("LandingPageActivity onResume()", "SendManeuverSwipeService Restarting");
    	}
    	else
			Log.v("LandingPageActivity onResume()", "SendManeuverSwipeService Already Running");
    	
		// Repeats the check above; by now the service was either found running or just started.
		if(!ServiceUtils.isSendManeuverSwipeServiceRunning(this)) {
			//start SendManeuverSwipeService
			Intent serviceIntent = new Intent(this, SendManeuverSwipeService.class);
			startService(serviceIntent);
			Log.v("LandingPageActivity onResume()", "SendManeuverSwipeService Restarting");
    	}
    	else
			Log.v("LandingPageActivity onResume()", "SendManeuverSwipeService Already Running");
    }
	
	@Override
	public void onPause() {
	   super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
 
	@Override
	public void onBackPressed() {
	   // Cancels the pending splash task so it does not start the next screen after Back.
	   timer.cancel();
	   if(ServiceUtils.isLocationServiceRunning(LandingPageActivity.this)) {
	   	Intent intent = new Intent(LandingPageActivity.this, LocationService.class);
	 		boolean value = stopService(intent);
	 		Log.v("LandingPageActivity:onBackPressed()","Stopping Location Service: "+ value);
	   }
	   finish();
	}
	
	/**
	 * Fetches the region near the given position from the main connection, falling back to the cloud connection.
	 * <br> It is executed after {@link LoginAsyncTask} when a request is queued.
	 *
	 */
	private class LoadNodesAsyncTask extends AsyncTask<Double, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Double... params) {
			double latitude = params[0];
			double longitude = params[1];
			
			//fetch the region from the main connection; if unsuccessful, try the cloud connection
			TrafficTurkApplication app = (TrafficTurkApplication) getApplicationContext();
			int loadResponse = app.getMainConnection().fetchRegionNearPosition(latitude, longitude);
			
			// CONNECTION_ERROR from the main connection means failure, so the cloud connection is tried.
			if(loadResponse == ServerConnection.CONNECTION_ERROR) 
				loadResponse = app.getCloudConnection().fetchRegionNearPosition(latitude, longitude);
			
			return loadResponse;
		}//end doInBackground
		

		// After executing the code in the thread
		@Override
		protected void onPostExecute(Integer result) {
			// TILE_NOT_ON_SERVER and CONNECTION_ERROR lead to ServicingRequestActivity, and TILE_CACHED
			// leads to OptionsActivity. Any other value sets neither flag, so the activity does not
			// move on from here.
			if(result == ServerConnection.TILE_NOT_ON_SERVER || result == ServerConnection.CONNECTION_ERROR) {
				if(timerTaskExecuted) {
	        	Intent intent = new Intent(LandingPageActivity.this, ServicingRequestActivity.class);
	        	LandingPageActivity.this.startActivity(intent);
	        	LandingPageActivity.this.finish();
	        	LandingPageActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else {
					nextActivity = ServicingRequestActivity.class;
					loginCompleted = true;
				}
	        }
			else if(result == ServerConnection.TILE_CACHED) {
				if(timerTaskExecuted) {
		    		//switch to OptionsActivity
		    		Intent intent = new Intent(LandingPageActivity.this, OptionsActivity.class);
		    		LandingPageActivity.this.startActivity(intent);
		    		LandingPageActivity.this.finish();
		    		LandingPageActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		    	}
		    	else
		    		loginCompleted = true;
			}
		}// end onPostExecute
	}//end LoadNodesAsyncTask
	
	
	//on destroy
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("LandingPageActivity:onDestroy()", "On Destroy Called");
		timer.cancel();
		
		// Clears drawable callbacks and removes child views so the views do not keep the destroyed
		// activity referenced.
		unbindDrawables(findViewById(R.id.relativelayout_landing));
		System.gc();
	}

	/**
	 * Walks the view tree depth-first. Children are visited before removeAllViews on their parent,
	 * so every level is cleared.
	 */
	private void unbindDrawables(View view) {
		if(view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if(view instanceof ViewGroup) {
			for(int i =0; i < ((ViewGroup)view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup)view).getChildAt(i));
			}
			((ViewGroup)view).removeAllViews();
		}
	  }
}// end LandingPageActivity class
