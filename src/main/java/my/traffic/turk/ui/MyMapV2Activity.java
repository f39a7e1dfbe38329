/*
 * Shows the user's position on a Google map and, once the camera settles at zoom 14 or closer,
 * loads the intersections inside the visible region and marks them ten at a time. Camera changes
 * feed LoadNodesInBackground, a single AsyncTask that is reused while it runs. loadCurrentRegion
 * stores the newest region as its next job, and doInBackground waits until the map has been still
 * for half a second, fetches any of the four corner tiles the local database lacks, then reads the
 * intersections from the database. The task's result code sets the UI: an error text, the first
 * page of markers, or a slide-down panel offering to request tiles the server has no data for.
 * Tapping a marker finds its intersection by name and opens a dialog leading to the orientation
 * screen or to directions, while lifecycle methods start and stop the location and swipe services.
 */
package my.traffic.turk.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import my.traffic.turk.ConnectivityChangedReceiver;
import my.traffic.turk.MyDataBase;
import my.traffic.turk.R;
import my.traffic.turk.TrafficTurkApplication;
import my.traffic.turk.client.ServerConnection;
import my.traffic.turk.constants.Constants;
import my.traffic.turk.core.classes.AppTile;
import my.traffic.turk.services.LocationService;
import my.traffic.turk.services.SendManeuverSwipeService;
import my.traffic.turk.services.ServiceUtils;
import my.traffic.turk.shared.Intersection;

public class MyMapV2Activity extends SherlockFragmentActivity {
    /**
     * Taken from the layout's map fragment in onCreate; markers are added and the visible region
     * is read through it.
     */
    private GoogleMap map;

    /**
     * Intersections of the last loaded region, in the order the database returned them. Marker
     * pages and the marker lookup index into it, and the background task replaces the whole list
     * rather than editing it.
     */
    private ArrayList<Intersection> intersections = new ArrayList<Intersection>();
    /**
     * Kept from onCreateOptionsMenu and null until the action bar menu is built, which is why each
     * use of these two items checks for null first.
     */
    private MenuItem centerMap;
    private MenuItem more;
    /**
     * Made visible when a load ends with -1.
     */
    private TextView errorText;
    /**
     * Shown below zoom 14. Its visibility also serves as the zoomed-out flag for
     * onPrepareOptionsMenu and the centre-map item.
     */
    private TextView zoomText;

    /**
     * Dot at the user's stored position. map.clear removes it along with the intersection markers,
     * so displayNNearestOnes adds it back after clearing.
     */
    private Marker userMarker;

    private MyDataBase myDB;
    /**
     * Used at start and when centring from a zoomed-out view; it is above the 14 needed for
     * loading, so either move leads to a region load.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 17;
    /**
     * Milliseconds the camera must stay still before the background task loads a region.
     */
    private static final int MAP_DELAY = 500;
    /**
     * Page size for markers: page n covers list indices (n-1)*10 up to n*10-1.
     */
    private static final int NODES_TO_DISPLAY = 10;
    private LatLng prevMapCenter;
    /**
     * Last page shown by the load-more item. It is reset to 1 whenever a load task starts, because
     * updateUI then shows the first page again.
     */
    private int pageNumber = 1;
    private long prevCameraChangeCalledTimestamp = 0;

    /**
     * Current loader task. A new one is made once it has finished or been cancelled, because an
     * AsyncTask can be executed only once.
     */
    private LoadNodesInBackground loadIntersections = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Opened before anything else because the loader task asks it which tiles are loaded and
        // which intersections lie in a bounding box.
        myDB = new MyDataBase(this);
        myDB.open();

        super.onCreate(savedInstanceState);
        // full screen, then set up the map layout
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_my_map_v2);

        zoomText = (TextView) findViewById(R.id.textview_zoom);
        errorText = (TextView) findViewById(R.id.textview_error);


        // Position last stored in LocationPreferences. Every read in this class defaults to 0, so
        // before any stored fix the map opens at latitude 0, longitude 0.
        double latitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Latitude", 0);
        double longitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Longitude", 0);


        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapV2)).getMap();
        // Also seeds prevMapCenter, which the camera listener overwrites with each new target.
        prevMapCenter = new LatLng(latitude, longitude);
        CameraUpdate center = CameraUpdateFactory.newLatLng(prevMapCenter);
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(DEFAULT_ZOOM_LEVEL);
        // Centres without animation, then animates only the zoom to 17; a camera change at that
        // zoom queues a region load.
        map.moveCamera(center);
        map.animateCamera(zoom);

        // Returning true consumes the tap, so the map's own info window and camera move for the
        // marker do not happen and displayDialog handles it instead.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                displayDialog(marker);
                return true;
            }
        });


        userMarker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.dot)));

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LinearLayout requestTileLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_map_request_tile);

                // Moving the map dismisses the tile-request panel: it slides up by its own height,
                // and setFillAfter keeps it at the end position.
                if (requestTileLinearLayout.getVisibility() == View.VISIBLE) {
                    Animation translation = new TranslateAnimation(0, 0, 0, -requestTileLinearLayout.getHeight());

                    translation.setInterpolator(new LinearInterpolator());
                    translation.setDuration(Constants.MESSAGE_TRANSLATION_TIME);
                    translation.setFillAfter(true);
                    requestTileLinearLayout.setVisibility(View.INVISIBLE);
                    requestTileLinearLayout.startAnimation(translation);
                }


                Long currCameraChangeCalledTimestamp = System.currentTimeMillis();
                LatLng currMapCenter = cameraPosition.target;

                if (isEqual(currMapCenter, prevMapCenter) || !isEqual(currMapCenter, prevMapCenter)) {
                    // Runs on every camera change. All markers are cleared, the user dot included,
                    // and they come back only when updateUI redraws a page or a location broadcast
                    // adds the dot again.
                    map.clear();

                    // At zoom 14 or closer the visible region is queued for loading; farther out
                    // the zoom hint is shown and any running load is cancelled.
                    if (cameraPosition.zoom >= 14.0F) {
                        zoomText.setVisibility(View.INVISIBLE);

                        if (centerMap != null) {
                            // The centre item shows an indeterminate spinner until a progress
                            // update or updateUI clears it.
                            centerMap.setActionView(R.layout.actionbar_indeterminate_progress);
                        }

                        // One task instance is reused while it runs, and loadCurrentRegion only
                        // queues a new job on it. A finished or cancelled task cannot be executed
                        // again, so a fresh one is made; one that returned before taking the job
                        // hands it to a fresh one in onPostExecute.
                        if (loadIntersections == null || !loadIntersections.isRunning || loadIntersections.isCancelled()) {
                            loadIntersections = new LoadNodesInBackground();
                        }
                        loadIntersections.loadCurrentRegion();
                    } else {
                        // The error text from an earlier failed load is hidden while zoomed out.
                        if (errorText.getVisibility() == View.VISIBLE) {
                            errorText.setVisibility(View.INVISIBLE);
                        }

                        zoomText.setVisibility(View.VISIBLE);

                        if (loadIntersections != null) {
                            // cancel(true) interrupts the worker, which ends doInBackground with
                            // -1 if it is sleeping. onCancelled then closes the progress dialog
                            // instead of onPostExecute running, and the next zoom-in makes a fresh
                            // task because isCancelled is true.
                            loadIntersections.cancel(true);
                        }

                        // No load is pending now, so the spinner is removed and both items are
                        // enabled again.
                        if (centerMap != null) {
                            centerMap.setActionView(null);
                            centerMap.setEnabled(true);
                        }
                        if (more != null) {
                            more.setEnabled(true);
                        }
                    }
                }
                prevCameraChangeCalledTimestamp = currCameraChangeCalledTimestamp;
                prevMapCenter = new LatLng(currMapCenter.latitude, currMapCenter.longitude);
            }

            private boolean isEqual(LatLng newMapCenter, LatLng prevMapCenter) {
                // Exact comparison of both coordinates, with no tolerance.
                return (newMapCenter.latitude == prevMapCenter.latitude && newMapCenter.longitude == prevMapCenter.longitude);
            }
        });

        // The hint overlay shows on the first visit to the map and, after that, whenever the
        // show-hints setting is on. The first-time flag is cleared only when the last tip is
        // tapped.
        final boolean isMapFirstTime = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).getBoolean("MapFirstTime", true);
        final boolean showHints = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_show_hints", false);

        if (isMapFirstTime || showHints) {
            // Full-screen, transparent and undimmed so the hints draw over the live map. It cannot
            // be cancelled, so tip3 is its only way to close.
            final Dialog overlayInfo = new Dialog(this);
            overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            overlayInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            overlayInfo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            overlayInfo.setCancelable(false);
            overlayInfo.setContentView(R.layout.overlay_map_info);

            // Hint positions are margins computed as fractions of the screen size; on a 480 by 800
            // screen the centre arrow sits 216 px from the left and 48 px from the top.
            Display display = getWindowManager().getDefaultDisplay();
            final int screenWidth = display.getWidth();
            final int screenHeight = display.getHeight();
            overlayInfo.getWindow().setLayout(screenWidth, screenHeight);

            // One typeface from the app's assets is shared by all hint texts and tip buttons.
            Typeface type = Typeface.createFromAsset(getApplicationContext().getAssets(), "laurencb.ttf");


            final ImageView centerArrow = (ImageView) overlayInfo.findViewById(R.id.image_map_arrow_centermap);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerArrow.getLayoutParams();
            params.setMargins((int) (screenWidth * 0.45), (int) (screenHeight * 0.06), 0, 0);

            final TextView centerHintTextView = (TextView) overlayInfo.findViewById(R.id.textview_map_centermap_hint);
            centerHintTextView.setTypeface(type);
            centerHintTextView.setTextColor(Color.WHITE);
            centerHintTextView.setMaxWidth((int) (screenWidth * 0.55));
            params = (RelativeLayout.LayoutParams) centerHintTextView.getLayoutParams();
            params.setMargins((int) (screenWidth * 0.1), (int) (screenHeight * 0.045), 0, 0);

            final ImageView moreArrow = (ImageView) overlayInfo.findViewById(R.id.image_map_arrow_more);
            params = (RelativeLayout.LayoutParams) moreArrow.getLayoutParams();
            params.setMargins((int) (screenWidth * 0.55), (int) (screenHeight * 0.07), 0, 0);

            final TextView moreButHintTextView = (TextView) overlayInfo.findViewById(R.id.textview_map_more_hint);
            moreButHintTextView.setTypeface(type);
            moreButHintTextView.setTextColor(Color.WHITE);
            params = (RelativeLayout.LayoutParams) moreButHintTextView.getLayoutParams();
            params.setMargins((int) (screenWidth * 0.4), (int) (screenHeight * 0.045), 0, 0);

            final TextView markerHintTextView = (TextView) overlayInfo.findViewById(R.id.textview_marker_hint);
            markerHintTextView.setTypeface(type);
            markerHintTextView.setTextColor(Color.WHITE);
            params = (RelativeLayout.LayoutParams) markerHintTextView.getLayoutParams();
            params.setMargins((int) (screenWidth * 0.1), (int) (screenHeight * 0.35), (int) (screenWidth * 0.1), 0);

            // Each tip button gets a bottom margin of 15% of the screen height, which is 120 px on
            // an 800 px screen.
            final Button tip1 = (Button) overlayInfo.findViewById(R.id.button_map_tip1);
            tip1.setTextColor(Color.WHITE);
            tip1.setTypeface(type);
            params = (RelativeLayout.LayoutParams) tip1.getLayoutParams();
            params.setMargins(0, 0, 0, (int) (screenHeight * 0.15));

            final Button tip2 = (Button) overlayInfo.findViewById(R.id.button_map_tip2);
            tip2.setTextColor(Color.WHITE);
            tip2.setTypeface(type);
            params = (RelativeLayout.LayoutParams) tip2.getLayoutParams();
            params.setMargins(0, 0, 0, (int) (screenHeight * 0.15));


            final Button tip3 = (Button) overlayInfo.findViewById(R.id.button_map_tip3);
            tip3.setTextColor(Color.WHITE);
            tip3.setTypeface(type);
            params = (RelativeLayout.LayoutParams) tip3.getLayoutParams();
            params.setMargins(0, 0, 0, (int) (screenHeight * 0.15));


            // The tips advance in a fixed chain: tip1 swaps the marker hint for the centre-map
            // hint and tip2, and tip2 swaps that for the load-more hint and tip3.
            tip1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    markerHintTextView.setVisibility(View.INVISIBLE);
                    tip1.setVisibility(View.INVISIBLE);
                    centerArrow.setVisibility(View.VISIBLE);
                    centerHintTextView.setVisibility(View.VISIBLE);
                    tip2.setVisibility(View.VISIBLE);
                }
            });
            tip2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    centerArrow.setVisibility(View.INVISIBLE);
                    centerHintTextView.setVisibility(View.INVISIBLE);
                    tip2.setVisibility(View.INVISIBLE);
                    moreArrow.setVisibility(View.VISIBLE);
                    moreButHintTextView.setVisibility(View.VISIBLE);
                    tip3.setVisibility(View.VISIBLE);
                }
            });
            tip3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only this last step stores the flag, so leaving the screen before reaching
                    // tip3 shows the overlay again next time.
                    overlayInfo.dismiss();

                    SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // this is just to set the setting to false...
                    editor.putBoolean("MapFirstTime", false);
                    editor.commit();
                }
            });
            overlayInfo.show();
        }
    }


    /**
     * Redraws the map with the user dot and one page of intersection markers ending just before
     * index upto. Nothing changes when the list holds no more than upto-10 items, so asking past
     * the end leaves the current page on screen. With 23 intersections, upto 30 draws indices 20
     * to 22, while upto 40 draws nothing new because 23 is not above 30.
     */
    public void displayNNearestOnes(int upto) {
        if (intersections.size() > upto - NODES_TO_DISPLAY) {
            map.clear();
            double latitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Latitude", 0);
            double longitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Longitude", 0);
            // Re-added because the map.clear just above removes the dot too.
            userMarker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.dot)));
            // need to now mark the 10 unmarked nodes
            Log.v("MyMapActivityV2:displayNNearestOnes(int upto)", "Displaying Intersections From " + (upto - NODES_TO_DISPLAY) + " to " + upto);

            // The size check stops a short last page at the end of the list.
            for (int i = (upto - NODES_TO_DISPLAY); i < upto && i < intersections.size(); i++) {
                MarkerOptions options = new MarkerOptions();
                // The title is the intersection name, which displayDialog later uses to find the
                // intersection again.
                options.title(intersections.get(i).getName());
                options.position(new LatLng(intersections.get(i).getLatitude(), intersections.get(i).getLongitude()));
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_new2));
                map.addMarker(options);
            }
        }

    }

    /**
     * Broadcast from the GPS LocationService to update the user marker position.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // The intent's contents are not read; the position comes from LocationPreferences. The
        // receiver is registered only between onResume and onPause, so the dot does not move while
        // the activity is paused.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Move the user marker to the new location.
            double latitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Latitude", 0);
            double longitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Longitude", 0);
            // The old dot is removed before the new one is added, so one dot is drawn.
            userMarker.remove();
            userMarker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.dot)));
        }
    };

    // instantiate {@code ActionBarSherlock}  menu options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // CreateOptionsMenu is where you inflate the menu XML resource into a Menu object.
        getSupportMenuInflater().inflate(R.menu.my_map_v2, menu);

        // Kept so the camera listener and the loader task can switch the spinner and the enabled
        // state of these items.
        centerMap = menu.findItem(R.id.menu_center_map);
        more = menu.findItem(R.id.menu_loadmore);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are chosen by their position in the inflated menu, not by id: positions 0 and 2
        // are disabled while the zoom hint is showing.
        if (zoomText.getVisibility() == View.VISIBLE) {
            menu.getItem(0).setEnabled(false);
            menu.getItem(2).setEnabled(false);
        } else {
            menu.getItem(0).setEnabled(true);
            menu.getItem(2).setEnabled(true);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean toRet = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
			/* Sends the explicit intent to launch the settings activity */
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_about:
			/* Sends the explicit intent to launch the about activity */
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.menu_center_map:
                /* Centers the map on the user's position. */
            {
                double latitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Latitude", 0);
                double longitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Longitude", 0);
                Log.v("MyMapActivityV2", "Center Map Location: " + latitude + ", " + longitude);
                // When zoomed in far enough the camera only pans and keeps its zoom. When zoomed
                // out it also zooms to 17, which takes the camera past 14 so the region around the
                // user loads.
                if (zoomText.getVisibility() == View.INVISIBLE) {
                    CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
                    map.animateCamera(center);
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), DEFAULT_ZOOM_LEVEL));
                }
            }
            break;
            case R.id.menu_loadmore:
                /* loads the next page of intersections */
            {
                // Pages count from 1: with pageNumber 1, upto is 20 and indices 10 to 19 are
                // drawn. The page moves on only if it started inside the list, so with 15
                // intersections the first press shows 10 to 14 and a second press computes upto
                // 30, draws nothing and keeps pageNumber at 2.
                int upto = (pageNumber + 1) * NODES_TO_DISPLAY;
                displayNNearestOnes(upto);
                if (upto - NODES_TO_DISPLAY < intersections.size())
                    pageNumber++;
            }
            break;
            case R.id.menu_intersections_list:
                /* Sends the intent to view the list of intersections in this intersections region. */
                startActivity(new Intent(this, IntersectionsListActivity.class));
                // This activity finishes after starting the list, so it is not left behind the
                // list screen.
                finish();
                break;
            default:
                toRet = super.onOptionsItemSelected(item);

        }
        return toRet;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Enables the Location Broadcast Receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("locationChanged"));
        // Each service is started only if ServiceUtils reports it is not running already.
        if (!ServiceUtils.isLocationServiceRunning(this)) {
        /* Starts up the Location Service by calling startService and passing it the needed Intent*/
            startService(new Intent(this, LocationService.class));
            Log.v("MyMapActivityV2:onResume()", "Starting LocationService");
        }
        // check if SendManeuverSwipeService is already running
        if (!ServiceUtils.isSendManeuverSwipeServiceRunning(this)) {
            Intent serviceIntent = new Intent(this, SendManeuverSwipeService.class);
            startService(serviceIntent);
            Log.v("MyMapV2Activity onResume()", "SendManeuverSwipeService Restarting");
        } else {
            Log.v("MyMapV2Activity onResume()", "SendManeuverSwipeService Already Running");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops listening to the location broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // Stops the Location Service by calling stopService and passing it the needed intent
        boolean value = stopService(new Intent(this, LocationService.class));
        Log.v("MyMapActivityV2:onPause()", "Stopping LocationService: " + value);

        // enable the internet connection listener
        ComponentName receiver = new ComponentName(this, ConnectivityChangedReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    // stops the services, marks the application as closed, restarts the swipe service and finishes
    @Override
    public void onBackPressed() {
        boolean value;
        // Both services are stopped and ApplicationClosed is committed as true before the swipe
        // service is started again, so the restarted service starts after the flag is stored.
        value = stopService(new Intent(this, LocationService.class));
        Log.v("MyMapActivityV2", "Stopping LocationService: value = " + value);
        value = stopService(new Intent(this, SendManeuverSwipeService.class));
        Log.v("MyMapActivityV2", "Stopping SendManeuverSwipeService: value = " + value);

        SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("ApplicationClosed", true);
        editor.commit();

        Intent serviceIntent = new Intent(this, SendManeuverSwipeService.class);
        startService(serviceIntent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * @param marker The Marker that is being selected.
     *               Will display the popup dialog with either the name and description of the intersection or
     *               options to correctly orient the intersections data and get directions if the user is lost.
     */
    public void displayDialog(Marker marker) {
        // The marker title is the key: names are matched ignoring case and the first match wins.
        // The user dot has no title, so tapping it gives a null name, matches nothing and shows
        // the error dialog.
        final String intersectionName = marker.getTitle();
        final Intersection intersection = getIntersectionFromName(intersectionName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (intersection != null) {
            builder.setTitle("Intersection");
            builder.setMessage(intersectionName + "\n")
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The chosen Intersection is passed to OrientationActivity as an
                            // extra.
                            Intent intent = new Intent(MyMapV2Activity.this, OrientationActivity.class);
                            Log.v("MyMapActivityV2", "Links for this intersection" + intersection.getLinks());
                            intent.putExtra("Intersection", intersection);
                            startActivity(intent);
                            /*
                             * Stops the Location Service by calling stopService and passing it the needed intent
							 */
                            boolean value = stopService(new Intent(MyMapV2Activity.this, LocationService.class));
                            Log.v("MyMapActivityV2:displayDialog() on marker click", "Stopping LocationService: value = " + value);
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton("Get Directions", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Directions open in whichever app handles a view intent for this maps
                            // address, with the user's stored position as the start and the
                            // intersection as the destination.
                            double latitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Latitude", 0);
                            double longitude = getSharedPreferences("LocationPreferences", Context.MODE_PRIVATE).getFloat("Longitude", 0);
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?saddr=" + latitude + ", " + longitude + "&daddr=" + intersection.getLatitude() + ", " + intersection.getLongitude()));
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                        }
                    });
        } else if (intersection == null) {
            // Shown when no loaded intersection has the tapped marker's title, such as for the
            // user dot.
            builder.setTitle("Error!");
            builder.setMessage("There was an error in correctly loading the intersection. \nPlease pan the map and try again.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }
        // Create the AlertDialog object and show it
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * @param intersectionName The name of the intersection
     * @return current intersection object
     */
    private Intersection getIntersectionFromName(String intersectionName) {
        // Linear scan over the current list; returns null when nothing matches.
        for (Intersection intersection : intersections) {
            if (intersection.name.equalsIgnoreCase(intersectionName))
                return intersection;
        }
        return null;
    }


    /**
     * Loads Nodes (Intersections) asynchronously with a dialog.
     */
    public class LoadNodesInBackground extends AsyncTask<Void, Integer, Integer> {

        /**
         * Created on the first progress update, so it appears only when a tile has to be fetched
         * from a server.
         */
        ProgressDialog progressDialog;
        /**
         * Tiles the server reported missing during this task's run, each listed once;
         * onPostExecute offers to request them.
         */
        List<AppTile> tilesNotOnServer = new ArrayList<AppTile>();
        /**
         * Latest region asked for and not yet taken by the worker. loadCurrentRegion writes it,
         * and the worker reads and clears it under the task's lock.
         */
        Job nextJob = null;
        /**
         * True from onPreExecute until onPostExecute or onCancelled. While it is true,
         * loadCurrentRegion only queues a job instead of executing.
         */
        private boolean isRunning = false;
        /**
         * Time of the last loadCurrentRegion call; the worker waits until MAP_DELAY ms have passed
         * since then.
         */
        private long moved_timestamp = 0;

        @Override
        protected void onPreExecute() {
            Log.v("LoadNodesInBackground.onPreExecute()", "begin");
            progressDialog = null;
            // Set here because execute calls onPreExecute on the UI thread before returning, so
            // the caller's isRunning check sees it at once.
            isRunning = true;

            // updateUI will show the first page of the new list, so paging restarts and load-more
            // stays disabled until then.
            pageNumber = 1;
            if (more != null) {
                more.setEnabled(false);
            }
			/*
             * Purposely set to null so it is only displayed if loading mNodes, mEdges takes long enough Or else why show
			 * the progress fragment when it will never show up anyway
			 */
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Log.v("LoadNodesInBackground.doInBackground()", "middle");
            Thread.currentThread().setName("LoadIntersections Thread");
            Job currentJob = null;
            TrafficTurkApplication app = (TrafficTurkApplication) getApplicationContext();

            while (true) {
                // wait until the map has stopped moving for MAP_DELAY ms
                long delay;
                // Debounce loop: each pass takes any newer job and recomputes the wait from the
                // last move. If the map moved at t=1000 and it is now 1200, the worker sleeps 300
                // ms. If another move came at 1400, the next pass sleeps 400 more, and waiting
                // stops once 500 ms pass with no move.
                do {
                    synchronized (this) {
                        if (nextJob != null) {
                            currentJob = nextJob;
                        }
                        // Cleared even when nothing new came, so a non-null nextJob later always
                        // means a newer request.
                        nextJob = null;
                        long NOW = System.currentTimeMillis();
                        delay = (MAP_DELAY + moved_timestamp - NOW);
                    }
                    if (delay > 0) {
                        try {
                            // cancel(true) interrupts this sleep, which is how zooming out ends
                            // the task quickly.
                            Thread.sleep(delay);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // cancelled while waiting for the map to stop moving
                            return -1;
                        }
                    }
                } while (delay > 0);

                int loadResponse;


                // The corner tiles are checked in the order north-east, south-east, south-west,
                // north-west, with progress 0, 25, 50 and 75. Only tiles the local database does
                // not already hold are fetched.
                if (!myDB.isTileLoaded(currentJob.topRightLat, currentJob.topRightLng)) {
                    publishProgress(0);
                    if (!isCancelled()) {
                        // Tries the main connection first and falls back to the cloud connection
                        // only when it returns CONNECTION_ERROR. If both do, the whole task ends
                        // with -1, which shows the error text.
                        loadResponse = app.getMainConnection().fetchRegionNearPosition(currentJob.topRightLat, currentJob.topRightLng);
                        if (loadResponse == ServerConnection.CONNECTION_ERROR)
                            loadResponse = app.getCloudConnection().fetchRegionNearPosition(currentJob.topRightLat, currentJob.topRightLng);

                        if (loadResponse == ServerConnection.CONNECTION_ERROR)
                            return -1;
                        // TILE_NOT_ON_SERVER means the server has no data for this tile. The tile is
                        // recorded once in tilesNotOnServer so onPostExecute can offer to request
                        // it.
                        if (loadResponse == ServerConnection.TILE_NOT_ON_SERVER) {
                            currentJob.topRightTileNotOnServer = true;
                            AppTile tile = AppTile.getTile(currentJob.topRightLat, currentJob.topRightLng);
                            if (!tilesNotOnServer.contains(tile)) {
                                tilesNotOnServer.add(tile);
                            }
                        }
                    }
                }

                // South-east corner: the south latitude with the east longitude.
                if (!myDB.isTileLoaded(currentJob.bottomLeftLat, currentJob.topRightLng)) {
                    publishProgress(25);
                    if (!isCancelled()) {
                        loadResponse = app.getMainConnection().fetchRegionNearPosition(currentJob.bottomLeftLat, currentJob.topRightLng);
                        if (loadResponse == ServerConnection.CONNECTION_ERROR)
                            loadResponse = app.getCloudConnection().fetchRegionNearPosition(currentJob.bottomLeftLat, currentJob.topRightLng);

                        if (loadResponse == ServerConnection.CONNECTION_ERROR)
                            return -1;
                        if (loadResponse == ServerConnection.TILE_NOT_ON_SERVER) {
                            currentJob.bottomRightTileNotOnServer = true;
                            AppTile tile = AppTile.getTile(currentJob.bottomLeftLat, currentJob.topRightLng);
                            if (!tilesNotOnServer.contains(tile)) {
                                tilesNotOnServer.add(tile);
                            }
                        }
                    }
                }
                // South-west corner: both coordinates come from the south-west bound.
                if (!myDB.isTileLoaded(currentJob.bottomLeftLat, currentJob.bottomLeftLng)) {
                    publishProgress(50);
                    if (!isCancelled()) {
                        loadResponse = app.getMainConnection().fetchRegionNearPosition(currentJob.bottomLeftLat, currentJob.bottomLeftLng);
                        if (loadResponse == ServerConnection.CONNECTION_ERROR)
                            loadResponse = app.getCloudConnection().fetchRegionNearPosition(currentJob.bottomLeftLat, currentJob.bottomLeftLng);

                        if (loadResponse == ServerConnection.CONNECTION_ERROR)
                            return -1;
                        if (loadResponse == ServerConnection.TILE_NOT_ON_SERVER) {
                            currentJob.bottomLeftTileNotOnServer = true;
                            AppTile tile = AppTile.getTile(currentJob.bottomLeftLat, currentJob.bottomLeftLng);
                            if (!tilesNotOnServer.contains(tile)) {
                                tilesNotOnServer.add(tile);
                            }
                        }
                    }
                }
                // North-west corner: the north latitude with the west longitude.
                if (!myDB.isTileLoaded(currentJob.topRightLat, currentJob.bottomLeftLng)) {
                    publishProgress(75);
                    if (!isCancelled()) {
                        loadResponse = app.getMainConnection().fetchRegionNearPosition(currentJob.topRightLat, currentJob.bottomLeftLng);
                        if (loadResponse == ServerConnection.CONNECTION_ERROR)
                            loadResponse = app.getCloudConnection().fetchRegionNearPosition(currentJob.topRightLat, currentJob.bottomLeftLng);

                        if (loadResponse == ServerConnection.CONNECTION_ERROR)
                            return -1;
                        if (loadResponse == ServerConnection.TILE_NOT_ON_SERVER) {
                            currentJob.topLeftTileNotOnServer = true;
                            AppTile tile = AppTile.getTile(currentJob.topRightLat, currentJob.bottomLeftLng);
                            if (!tilesNotOnServer.contains(tile)) {
                                tilesNotOnServer.add(tile);
                            }
                        }
                    }
                    publishProgress(100);
                }

                // A corner missing on the server ends the run with 3 without reading
                // intersections, even if other corners loaded.
                if (currentJob.topRightTileNotOnServer || currentJob.bottomRightTileNotOnServer || currentJob.bottomLeftTileNotOnServer || currentJob.topLeftTileNotOnServer) {
                    return 3;
                }

                // Fills a list of its own and only then replaces the activity-wide one, which
                // displayNNearestOnes, getIntersectionFromName and the marker dialog read on the
                // UI thread.
                ArrayList<Intersection> loaded = new ArrayList<Intersection>();
                // Reads the intersections inside the job's box, from the south-west corner to the
                // north-east one, into the new list.
                myDB.loadIntersectionsWithinBoundingBox(currentJob.bottomLeftLat, currentJob.bottomLeftLng, currentJob.topRightLat, currentJob.topRightLng, this, loaded);
                intersections = loaded;

                if (intersections == null) {
                    Log.v("MyMapActivityV2", "intersections == NULL");
                    return -1;
                }
                if (isCancelled()) {
                    Log.v("MyMapActivityV2", "Current AsyncTask Cancelled, return false");
                    return -1;
                }
                // If a newer region was queued while this one loaded, the loop starts over with
                // the debounce wait and loads that one, replacing the list again. The run ends
                // with 4 only when no job is waiting.
                synchronized (this) {
                    if (nextJob != null) {
                        continue;
                    }
                }
                return 4;
            }


        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog opens on the first progress value and cannot be cancelled; later values
            // only move the bar. The centre spinner is removed because the dialog now shows the
            // progress.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(MyMapV2Activity.this,
                        "Please Wait", "Fetching Data from Servers...", false,
                        false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(values[0]);
            }
            progressDialog.setProgress(values[0]);
            if (centerMap != null) {
                centerMap.setActionView(null);
            }
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run for a cancelled task, so the dialog is closed and
            // isRunning is cleared here.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            isRunning = false;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.v("LoadNodesInBackground.onPostExecute()", "end");
            // Cleared first so the camera listener replaces this finished task on its next call
            // instead of queuing on it.
            isRunning = false;
            try {
                // Dismissing can throw IllegalArgumentException when the dialog's window is no
                // longer attached; it is logged so the result is still applied.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.v("MyMapV2Activity LoadNodesInBackground onPostExecute()", "Illegal argument exception.");
            }
            // A job that doInBackground never took, as when the camera moved after it returned:
            // this result is stale, and a fresh task loads the region now in view.
            if (nextJob != null) {
                loadIntersections = new LoadNodesInBackground();
                loadIntersections.loadCurrentRegion();
                return;
            }
            // Both branches redraw through updateUI, and -1 also shows the error text. For 3 the
            // list still holds the previous load, so updateUI draws that list's first page.
            if (result.intValue() == -1) {
                errorText.setVisibility(View.VISIBLE);
                updateUI();
            } else {
                errorText.setVisibility(View.INVISIBLE);
                updateUI();
            }

            if (result == 3) {
                if (centerMap != null) {
                    centerMap.setActionView(null);
                    centerMap.setEnabled(true);
                }

                // Stays true only if every tile in tilesNotOnServer was requested earlier; then a
                // toast is shown instead of the panel.
                boolean isQueued = true;
                List<AppTile> tilesReq = new ArrayList<AppTile>();

                // Earlier requests are stored as one string of tile strings joined by ';', which
                // AppTile.getTile parses back one by one.
                String tilesRequested = getSharedPreferences("TilePreferences", Context.MODE_PRIVATE).getString("TilesRequested", null);
                Log.v("MyMapActivity:LoadNodes:onPostExecute()", "TilesRequested = " + tilesRequested);

                if (tilesRequested != null) {
                    String tiles[] = tilesRequested.split(";");
                    for (String tile : tiles) {
                        tilesReq.add(AppTile.getTile(tile));
                    }
                }

                // Only tiles not requested before are offered, so confirming does not store a tile
                // twice.
                final List<AppTile> tilesToReuqest = new ArrayList<AppTile>();
                for (AppTile tile : tilesNotOnServer) {
                    if (!tilesReq.contains(tile)) {
                        tilesToReuqest.add(tile);
                        isQueued = false;
                    }
                }

                if (isQueued) {
                    Toast.makeText(getApplicationContext(), "Your area is being loaded", Toast.LENGTH_LONG).show();
                    return;
                }

                final LinearLayout requestTileLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_map_request_tile);

                // The panel slides down into view from one panel height above its place, and
                // setFillAfter keeps it at the end of the animation.
                Animation translation = new TranslateAnimation(0, 0, -requestTileLinearLayout.getHeight(), 0);

                translation.setInterpolator(new LinearInterpolator());
                translation.setDuration(Constants.MESSAGE_TRANSLATION_TIME);
                translation.setFillAfter(true);
                requestTileLinearLayout.setVisibility(View.VISIBLE);
                requestTileLinearLayout.startAnimation(translation);


                final Button requestTileYesButton = (Button) findViewById(R.id.button_map_request_tile_yes);
                // Listeners are set again on each result 3, so both buttons act on the tiles of
                // the latest result.
                requestTileYesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming hides the panel the same way panning does: it slides up by
                        // its height.
                        Animation translation = new TranslateAnimation(0, 0, 0, -requestTileLinearLayout.getHeight());

                        translation.setInterpolator(new LinearInterpolator());
                        translation.setDuration(Constants.MESSAGE_TRANSLATION_TIME);
                        translation.setFillAfter(true);
                        requestTileLinearLayout.setVisibility(View.INVISIBLE);
                        requestTileLinearLayout.startAnimation(translation);


                        AppTile[] tilesToReq = new AppTile[tilesToReuqest.size()];
                        int i = 0;

                        // Appends the new tiles to the stored list. With "A;B" stored and one new
                        // tile C the result is "A;B;C"; with nothing stored it is just "C", so no
                        // leading ';' is written.
                        String tiles = getSharedPreferences("TilePreferences", Context.MODE_PRIVATE).getString("TilesRequested", "");
                        for (AppTile tile : tilesToReuqest) {
                            tilesToReq[i++] = tile;
                            String tileStr = AppTile.getTileString(tile);
                            if (tiles.equals(""))
                                tiles = tiles + tileStr;
                            else
                                tiles = tiles + ";" + tileStr;
                        }
                        SharedPreferences prefs = getSharedPreferences("TilePreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        Log.v("MyMapActivityV2:onPostExecute(", "Adding Tiles to Prefs: " + tiles);
                        editor.putString("TilesRequested", tiles);
                        editor.commit();
                        // The tiles are queued on the main connection in the background, after the
                        // updated list has been committed.
                        new RequestRegionAsyncTask().execute(tilesToReq);
                    }
                });
                final Button requestTileNoButton = (Button) findViewById(R.id.button_map_request_tile_no);
                requestTileNoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Declining only hides the panel. The tiles are not stored, so a later
                        // result 3 for them offers them again.
                        Animation translation = new TranslateAnimation(0, 0, 0, -requestTileLinearLayout.getHeight());

                        translation.setInterpolator(new LinearInterpolator());
                        translation.setDuration(Constants.MESSAGE_TRANSLATION_TIME);
                        translation.setFillAfter(true);
                        requestTileLinearLayout.setVisibility(View.INVISIBLE);
                        requestTileLinearLayout.startAnimation(translation);
                    }
                });

            }

        }


        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void updateUI() {
            // Hides the loading overlay and draws the first ten markers of the current list.
            RelativeLayout progressLayout = (RelativeLayout) findViewById(R.id.relativelayout_progressbar_map);
            progressLayout.setVisibility(View.INVISIBLE);
            displayNNearestOnes(NODES_TO_DISPLAY);

            // View.setAlpha exists only from Honeycomb on, so older devices skip restoring the
            // layout's opacity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                RelativeLayout fullLayout = (RelativeLayout) findViewById(R.id.relativelayout_map);
                fullLayout.setAlpha(1.0f);
            }

            // The spinner is cleared and both menu items are enabled again, whatever the result
            // was.
            if (centerMap != null) {
                centerMap.setActionView(null);
                centerMap.setEnabled(true);
            }

            if (more != null) {
                more.setEnabled(true);
            }

        }


        /**
         * Enqueues a Job for the region currently visible on the map
         */
        public void loadCurrentRegion() {
            Log.v("enqueueCurrentRegion()", "enqueing...");
            Job job = new Job();
            // The job is the bounding box of the visible region, stored as its north-east and
            // south-west corners.
            VisibleRegion vr = map.getProjection().getVisibleRegion();

            job.topRightLat = vr.latLngBounds.northeast.latitude;
            job.topRightLng = vr.latLngBounds.northeast.longitude;
            job.bottomLeftLat = vr.latLngBounds.southwest.latitude;
            job.bottomLeftLng = vr.latLngBounds.southwest.longitude;
            // The job and its time are stored together under the task's lock, so the worker never
            // pairs a job with an older timestamp.
            synchronized (this) {
                nextJob = job;
                moved_timestamp = System.currentTimeMillis();
            }
            // The first call executes the task; later calls while it runs only replace nextJob and
            // restart the wait.
            if (!isRunning) {
                LoadNodesInBackground.this.execute();
            }

        }

        /**
         * Basic class for storing where a job is requested
         */
        private class Job {
            double topRightLat = 0;
            double topRightLng = 0;
            double bottomLeftLat = 0;
            double bottomLeftLng = 0;
            boolean topRightTileNotOnServer = false;
            boolean bottomRightTileNotOnServer = false;
            boolean bottomLeftTileNotOnServer = false;
            boolean topLeftTileNotOnServer = false;
        }
    }

    /**
     * Hands each tile the user agreed to request to the main connection's queue off the UI thread;
     * it returns nothing to the UI.
     */
    private class RequestRegionAsyncTask extends AsyncTask<AppTile, Void, Void> {

        @Override
        protected Void doInBackground(AppTile... tiles) {
            TrafficTurkApplication app = (TrafficTurkApplication) getApplication();
            for (AppTile tile : tiles) {
                app.getMainConnection().queueRequest(tile);
            }
            return null;
        }
    }

}
