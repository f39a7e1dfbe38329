/*
 * Lists intersections near the device's last stored position, loads them in the background and
 * opens the orientation screen for the one the user picks. LoadIntersectionsInBackground reads the
 * latitude and longitude from shared preferences and queries MyDataBase for a box around them. If
 * a search was entered, it scores and sorts the results against the query. It then rebuilds the
 * name list on the UI thread. The intersections list and the intersectionNames list share
 * positions: the adapter shows the names, and a tap at position p opens intersections.get(p).
 * Lifecycle callbacks start and stop LocationService and SendManeuverSwipeService.
 */
package my.traffic.turk.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;

import my.traffic.turk.MyDataBase;
import my.traffic.turk.R;
import my.traffic.turk.services.LocationService;
import my.traffic.turk.services.SendManeuverSwipeService;
import my.traffic.turk.services.ServiceUtils;
import my.traffic.turk.shared.Intersection;

public class IntersectionsListActivity extends SherlockActivity  {
	
	public static final double LOAD_RADIUS = 500.0;
	
	private ListView intersectionsListView;
	private ArrayAdapter<String> listAdapter;
	/**
	 * The adapter wraps this exact list object, so every change to it must be followed by
	 * notifyDataSetChanged on the UI thread for the view to update.
	 */
	private ArrayList<String> intersectionNames = new ArrayList<String>();
	/**
	 * Holds the loaded intersections in display order, so index p here matches row p of the name
	 * list once a load has finished.
	 */
	private ArrayList<Intersection> intersections = new ArrayList<Intersection>();
	/**
	 * Set true by showLoading and false once results are published; while true, taps are ignored
	 * because the list holds only the placeholder row.
	 */
	public boolean currentlyLoading = false;
	/**
	 * Keeps the latest load task so a new search can cancel it before starting its own.
	 */
	public LoadIntersectionsInBackground bgProcess = null;
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
				
		// Fullscreen and a fixed landscape orientation are applied before setContentView inflates
		// the layout.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_intersections_list);
		
		intersectionsListView = (ListView) findViewById(R.id.listview_intersections);
		intersectionsListView.setTextFilterEnabled(true);
		
		this.listAdapter = new ArrayAdapter<String>(this, R.layout.intersection_listitem, intersectionNames);
		intersectionsListView.setAdapter(listAdapter);
		
		// The first load has no query, so results keep the order MyDataBase returns them in.
		bgProcess = new LoadIntersectionsInBackground(); //load intersections
		bgProcess.execute();
		
		intersectionsListView.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
		    public void onScrollStateChanged(AbsListView view, int scrollState)
		    { 
		    	//when scrolling stops at the end of the list, show up to 20 more names
		        if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && (intersectionsListView.getLastVisiblePosition() + 1) >= intersectionsListView.getCount())
		        {
		        	Log.v("Reached Enf of List", "Loading More");
		            // Appending starts at the current name count, bounded by the size of
		            // intersections. With 35 names shown and 50 intersections, indices 35 to 49
		            // are added, 15 names in all.
		            int numItems = intersectionNames.size();
		            synchronized(IntersectionsListActivity.this) {
		                for(int i = numItems; i < numItems+20 && i < intersections.size(); i++) {
		                	intersectionNames.add(intersections.get(i).getName());
		                }
		                listAdapter.notifyDataSetChanged();
		            }
		        }
		    }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {	}        
		});
		
		intersectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	          // Position indexes intersections directly. During a load the list shows only
	          // "Loading...", so position 0 may not match; the currentlyLoading check skips such
	          // taps.
	          if(!currentlyLoading) {
	        	  // The result of canBeCounted is not used here; the dialog opens regardless.
	        	  final Intersection tappedIntersection = intersections.get(position);
	        	  tappedIntersection.canBeCounted();
	        	  displayDialog(tappedIntersection);
	          }
	        }
			
			public void displayDialog(final Intersection tappedIntersection) {
				AlertDialog.Builder builder = new AlertDialog.Builder(IntersectionsListActivity.this);
    		    builder.setTitle("Intersection");
    		    // (char)10 is a line feed, which appends a blank line after the name.
    		    builder.setMessage(tappedIntersection.getName()+(char)10)
    		            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
    		                @Override
    						public void onClick(DialogInterface dialog, int which) {
    		                	//Stop LocationService
    		                	Log.v("Stopping LocationService from IntersectionsListActivity", 
      	      		    			Boolean.toString(stopService(new Intent(IntersectionsListActivity.this, LocationService.class)))
      	      		    		);
    		                	// The tapped Intersection is passed under the key "Intersection"
    		                	// for OrientationActivity to read.
    		                	Intent intent = new Intent(IntersectionsListActivity.this, OrientationActivity.class);
  	    		    			intent.putExtra("Intersection", tappedIntersection);
  	    		    			startActivity(intent);
    		                    dialog.dismiss();
    		                }
    		            })
    		            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		               @Override
    				   	   public void onClick(DialogInterface dialog, int which) {
    		        	   dialog.dismiss();
    		               }
    		            });

    		    AlertDialog alert = builder.create();
    		    alert.show();
			}//end displayDialog
		});
		
		EditText searchbar =(EditText) findViewById(R.id.edittext_searchbar);
		searchbar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	// Only the Done action starts a search; other editor actions fall through.
	        	if(actionId == EditorInfo.IME_ACTION_DONE){
	        		Log.v("DEBUG","Changed to : " + v.getText().toString());
	            
	            	// cancel(true) may interrupt the worker thread, but doInBackground never
	            	// checks isCancelled, so an older run can still post its results.
	            	if (bgProcess != null) bgProcess.cancel(true);
	            	bgProcess = new LoadIntersectionsInBackground(v.getText().toString());
	            	bgProcess.execute();
	            }
	            // Returning false leaves the action unconsumed, so the default editor handling
	            // still runs.
	            return false;
	        }
		});
	}
	
	public class LoadIntersectionsInBackground extends AsyncTask<Void, Integer, Void> {
		
		String query = null;
		public LoadIntersectionsInBackground() {}
		
		public LoadIntersectionsInBackground(String query) {
			this.query = query;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// A new database helper is opened on every run, on the background thread.
			MyDataBase myDB = new MyDataBase(IntersectionsListActivity.this);
			myDB.open();
			
			// getFloat returns a float, widened to double. A missing preference yields 0 for both
			// coordinates.
			double latitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Latitude", 0);
			double longitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Longitude", 0);
			
			showLoading();
			
			ArrayList<Intersection> inter = new ArrayList<Intersection>();
			// (0, 0) means no stored position and is passed as a zero-size box. Otherwise the box
			// is ±0.1 degrees: latitude 12.5 and longitude 77.6 give corners (12.4, 77.5) and
			// (12.6, 77.7).
			if(latitude == 0 && longitude == 0)
				myDB.loadIntersectionsWithinBoundingBox(0, 0, 0, 0, null, inter);
			else
				myDB.loadIntersectionsWithinBoundingBox(latitude - 0.1, longitude - 0.1, latitude + 0.1, longitude + 0.1, null, inter); //find within +-0.1 degrees
			Log.v("Intersections Fetched", "Count = "+inter.size());
			// Both lists back what the list view shows and taps, so they change only on the UI
			// thread.
			IntersectionsListActivity.this.runOnUiThread(new Runnable() {
		        public void run() {
		        	//convert to name list and publish
		        	intersections.clear();
		        	// Results are gathered into a local list off the UI thread and only copied
		        	// into the shared list inside this Runnable.
		        	intersections.addAll(inter);
		        	
		        	// Sorting must happen before the names are rebuilt so that name positions
		        	// match intersection positions.
		        	if (query != null)
		        		scoreAndSortIntersectionsAgainst(query);
		        	
		        	intersectionNames.clear();
		        	for(int i = 0; i < intersections.size(); i++) {
		        		intersectionNames.add(intersections.get(i).getName());
		        	}
		        	// Scrolling to the top means a new search result starts at its first row.
		        	intersectionsListView.smoothScrollToPosition(0);
		        	listAdapter.notifyDataSetChanged();	
		        	// Cleared only after both lists are rebuilt, so taps resume only when
		        	// positions line up again.
		        	currentlyLoading = false;
		        }      
		    });
			return null;
		}
		
		/**
		 * Each intersection gets its score first, because the comparator orders by the state
		 * scoreAgainst leaves behind.
		 */
		private void scoreAndSortIntersectionsAgainst(String query) {
			for(Intersection i: intersections) {
				i.scoreAgainst(query);
			}
			// The comparator is an inner class of Intersection, so a throwaway Intersection
			// instance is created to construct it.
			Collections.sort(intersections, (new Intersection()).new SearchComparator());
		}//end scoreAndSortIntersectionsAgainst

		/**
		 * Rebuilds the names from the current intersections on the UI thread; it is reached only
		 * through publishProgress.
		 */
		@Override
	     protected void onProgressUpdate(Integer... progress) {
	         intersectionNames.clear();
	         for(int i = 0; i < intersections.size(); i++) {
	        	 intersectionNames.add(intersections.get(i).getName());
	         }
	         listAdapter.notifyDataSetChanged();	
	     }
		/**
		 * Puts one "Loading..." row in the list, on the UI thread, and ignores taps from then on.
		 */
		protected void showLoading() {
			IntersectionsListActivity.this.runOnUiThread(new Runnable() {
		        public void run() {
		        	currentlyLoading = true;
		        	intersectionNames.clear();
		        	intersectionNames.add("Loading...");
		        	listAdapter.notifyDataSetChanged();	
		        }      
		    });
		}//end showLoading
	}//end LoadIntersectionsInBackground

	@Override
	public boolean onCreateOptionsMenu(  Menu menu  ){
      getSupportMenuInflater().inflate(R.menu.activity_intersections, menu);
      return super.onCreateOptionsMenu(menu);
   }
   
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
   public boolean onOptionsItemSelected(MenuItem menuItem)   {
       // Starts true so any handled item reports consumption; only the default case takes the
       // superclass result.
       boolean retValue = true;

       switch (menuItem.getItemId())   {
           case R.id.menu_settings:
               Intent settingsIntent = new Intent(IntersectionsListActivity.this, SettingsActivity.class);
               startActivity(settingsIntent);
               break;
           case R.id.menu_records:
               Intent recordsIntent = new Intent(IntersectionsListActivity.this, FilesListActivity.class);
               startActivity(recordsIntent);
               break;
           case R.id.menu_about:
               Intent infoIntent = new Intent(IntersectionsListActivity.this, AboutActivity.class);
               startActivity(infoIntent);
               break;
           case R.id.menu_map:
               Intent mapIntent = new Intent(IntersectionsListActivity.this, MyMapV2Activity.class);
               startActivity(mapIntent);
             break;
           default:
               retValue = super.onOptionsItemSelected(menuItem);
               break;
       }

       return retValue;
   }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// LocationService is stopped whenever this screen leaves the foreground; onResume starts
    	// it again.
    	boolean value = stopService(new Intent(this, LocationService.class));
		Log.v("IntersectionsListActivity onPause()", "Stopping LocationService: " + value);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Each service is started only if ServiceUtils reports it is not running, which avoids an
    	// extra start on every resume.
    	if(!ServiceUtils.isLocationServiceRunning(this)) {
    		Intent serviceIntent = new Intent(this, LocationService.class);
        	startService(serviceIntent);
        	Log.v("IntersectionsListActivity onResume()","Starting LocationService");
    	}
    	if(!ServiceUtils.isSendManeuverSwipeServiceRunning(this)) {
			//start SendManeuverSwipeService
			Intent serviceIntent = new Intent(this, SendManeuverSwipeService.class);
			startService(serviceIntent);
			Log.v("IntersectionsListActivity onResume()", "SendManeuverSwipeService Restarting");
    	}
    	else
			Log.v("IntersectionsListActivity onResume()", "SendManeuverSwipeService Already Running");
    }
    
    @Override
	public void onBackPressed() {
    	//Stop LocationService
    	Log.v("Stopping LocationService from IntersectionsListActivity", 
    			Boolean.toString(stopService(new Intent(this, LocationService.class)))
    		);
    	
    	//Stop SendManeuverSwipeService
    	Log.v("Stopping SendManeuverSwipeService from IntersectionsListActivity", 
    			Boolean.toString(stopService(new Intent(this, SendManeuverSwipeService.class)))
    		);
    	
    	// Mark the application as closed and restart SendManeuverSwipeService
		SharedPreferences preferences = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
		// commit writes synchronously, so ApplicationClosed is stored before
		// SendManeuverSwipeService is started again below.
		Editor editor = preferences.edit();
		editor.putBoolean("ApplicationClosed", true);
		editor.commit();
		Intent serviceIntent = new Intent(this, SendManeuverSwipeService.class);
		// The service is restarted after being stopped above, so it starts fresh with the closed
		// flag already saved.
		startService(serviceIntent);
    	// finish is called directly instead of super.onBackPressed, after both services have been
    	// handled.
    	finish();
	}
    
}
