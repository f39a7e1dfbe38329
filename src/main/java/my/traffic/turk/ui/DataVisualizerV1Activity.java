/*
 * Shows the tallies of one recorded count session drawn over an intersection diagram, and lets the
 * user email the raw data, a filled-in README and a screenshot. onCreate reads the "_meta.txt"
 * companion of the CSV named by the "DataFileName" extra into metaMap, then starts
 * IndividualCountsAsyncTask. That task tallies maneuver codes into maneuverCountsMap off the UI
 * thread, and its onPostExecute writes each count into the counter TextView chosen by textviewMap.
 * The meta "Direction" value rotates both the street labels and the maneuver-to-counter mapping,
 * while "IntersectionImage" picks the background and decides which counters are hidden. The
 * download button writes the README and screenshot next to the CSV, then hands all three files to
 * a send intent.
 */
package my.traffic.turk.ui;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import my.traffic.turk.R;
import my.traffic.turk.constants.Constants;
import my.traffic.turk.shared.Link;

public class DataVisualizerV1Activity extends SherlockActivity
{
    
    /**
     * Name of the session CSV, relative to the app's external files directory. The meta, README
     * and screenshot file names are derived from it by replacing ".csv", so "X.csv" gives
     * "X_meta.txt", "X_README.txt" and "X_visual.jpg".
     */
    private String dataFileName = "";
    /**
     * Key/value pairs read from the meta file. The four street keys are pre-filled with
     * "[Unknown]", so a street the file leaves out shows no label and is marked as impossible in
     * the README.
     */
    private Map<String, String> metaMap = new HashMap<String, String>();
    /**
     * Maneuver code to number of recorded rows. It is a TreeMap, so onPostExecute walks the codes
     * in ascending order with -1 first. Only the keys seeded by initializeManeuverCountsMap are
     * counted, and rows with any other code are rejected.
     */
    private Map<Integer, Integer> maneuverCountsMap = new TreeMap<Integer, Integer>();
    /**
     * Maneuver code to the id of the counter TextView that shows it. It is filled by
     * initializeTextviewMap according to the meta Direction.
     */
    private Map<Integer, Integer> textviewMap = new HashMap<Integer, Integer>();
    /**
     * The meta "IntersectionImage" value. It is read again in onPostExecute to decide which street
     * sides have their counters hidden.
     */
    private int intersectionType = 0;
    /**
     * Display size in pixels. Counters are placed at fixed fractions of these values.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    
    /**
     * Loads the meta file first, because both the background task and the layout set-up below read
     * metaMap. The counts then arrive asynchronously while the rest of the screen is set up.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_visualizer_v1);
        
        Display display = getWindowManager().getDefaultDisplay();
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();
        
        ActionBar ab = getSupportActionBar();
        ab.hide();
        
        // Hides the status bar as well as the action bar, so the diagram fills the display whose
        // size the margins are computed from.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        
        // All files read or written by this screen live in the app's external files directory.
        final File pubDir = new File(getExternalFilesDir(null).getAbsolutePath());
        
        Intent intent = getIntent();
        this.dataFileName = intent.getStringExtra("DataFileName");
        
        final File dataFile = new File(pubDir.getAbsolutePath() + File.separator + this.dataFileName);
        
        // The meta file sits beside the CSV and has the same base name.
        final String metaFileName = this.dataFileName.replace(".csv", "_meta.txt");
        final File metaFile = new File(pubDir.getAbsolutePath() + File.separator + metaFileName);
        try (BufferedReader br = new BufferedReader(new FileReader(metaFile)))
        {
            String line;
            // Defaults are put before the loop so that lines in the file override them. They are
            // only set once the reader has opened. If the file is missing, the IOException is
            // logged and metaMap stays empty.
            this.metaMap.put("NorthStreet", "[Unknown]");
            this.metaMap.put("EastStreet",  "[Unknown]");
            this.metaMap.put("SouthStreet", "[Unknown]");
            this.metaMap.put("WestStreet",  "[Unknown]");
            while ((line = br.readLine()) != null)
            {
                // Only lines with exactly one comma are taken, as key,value. A value that contains
                // a comma splits into three or more tokens, and that line is skipped.
                String[] t = line.split(",");
                if (t.length == 2)
                {
                    metaMap.put(t[0], t[1]);
                }
            }
        } catch (IOException e) {
            Log.v("DataVisualizerV1Activity:onCreate()", "IOException = " + e.getMessage());
        }
        
        // Must start after metaMap is loaded, because the task reads "Direction" from it to build
        // textviewMap.
        IndividualCountsAsyncTask iact = new IndividualCountsAsyncTask();
        iact.execute(dataFile);
        
        RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.relativelayout_data_visualizer);
        
        // The meta file must supply IntersectionImage and Direction as integers; otherwise
        // Integer.parseInt throws here and onCreate fails.
        this.intersectionType = Integer.parseInt(this.metaMap.get("IntersectionImage"));
        int imageResourceId = this.getResourceId(this.intersectionType);
        relLayout.setBackgroundResource(imageResourceId);
        
        // Direction is expected in 0–3; the same value drives the arrow, the street labels and the
        // counter mapping.
        int northDirection = Integer.parseInt(this.metaMap.get("Direction"));
        setNorthArrowImage(northDirection);
        
        this.setupStreetLabels();
        
        // onPostExecute sets this button visible again only after the counts have loaded
        // successfully.
        final Button downloadButton = (Button) findViewById(R.id.button_visualizer_download);
        downloadButton.setTextColor(Color.WHITE);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                // The device's Google account receives the data files
                String fromAccount = null;
                AccountManager am = AccountManager.get(DataVisualizerV1Activity.this);
                try
                {
                    // The first Google account on the device is used as the recipient. If there is
                    // none, indexing the empty array throws, the exception is logged, and
                    // fromAccount stays null.
                    fromAccount = am.getAccountsByType("com.google")[0].name;
                }
                catch (Exception e)
                {
                    Log.v("Exception", e.getMessage());
                }
                
                // Capture screenshot
                File dataCapFile = new File(pubDir.getAbsolutePath() + File.separator +
                              dataFileName.replace(".csv", "_visual.jpg"));
                // The screenshot is taken only once per session file, so a repeated tap reuses the
                // first image instead of shooting a new one.
                if (!dataCapFile.exists())
                {
                    captureScreen(dataCapFile);
                }
                
                // Write a formatted README file with meta data details
                AssetManager assetManager = getAssets();
                File oFile = new File(pubDir.getAbsolutePath() + File.separator +
                                      dataFileName.replace(".csv", "_README.txt"));
                // The README template comes from the app's assets. Each line has its street
                // placeholders replaced and is written to a per-session copy.
                try (InputStream stream = assetManager.open("README.txt");
                     BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                     PrintWriter pw = new PrintWriter(oFile))
                {
                    String line;
                    while ((line = br.readLine()) != null)
                    {
                        line = line.replace("[northstreet]", metaMap.get("NorthStreet"));
                        line = line.replace("[eaststreet]",  metaMap.get("EastStreet"));
                        line = line.replace("[southstreet]", metaMap.get("SouthStreet"));
                        line = line.replace("[weststreet]",  metaMap.get("WestStreet"));
                        // Any line that still contains "[Unknown]" after substitution is cut at
                        // its first "(" and given a fixed suffix. For example "North: [Unknown]
                        // (left turns)" becomes "North: [Unknown] (Impossible at this
                        // intersection)". A line without "(" keeps its full text and gets the
                        // suffix appended.
                        if (line.contains("[Unknown]"))
                        {
                            String[] tok = line.split("\\(");
                            line = tok[0] + "(Impossible at this intersection)";
                        }
                        pw.println(line);
                    }
                    pw.flush();
                    
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                // The attachments are the raw CSV, the README and the screenshot, in that order.
                // The screenshot file is listed even when the capture step could not write it.
                List<File> fList = new ArrayList<File>();
                fList.add(dataFile);
                fList.add(oFile);
                fList.add(dataCapFile);
                
                sendFile(DataVisualizerV1Activity.this,
                         new String[]{fromAccount},
                         "TrafficTurk Data Files", "", fList);
            }
            
            // Hides the download button so it is absent from the image, and renders the whole
            // window through the drawing cache. The image is saved as a JPEG at quality 90. The
            // button is shown again afterwards, even when the write fails, because the IOException
            // is caught before that line.
            public void captureScreen(File fTarget) {
                View target = downloadButton.getRootView();
                downloadButton.setVisibility(View.INVISIBLE);
                
                target.setDrawingCacheEnabled(true);
                // The cache bitmap is copied before the cache is disabled, because disabling it
                // releases the cache's own bitmap.
                Bitmap bitmap = Bitmap.createBitmap(target.getDrawingCache());
                target.setDrawingCacheEnabled(false);

                try {
                    OutputStream fout = new FileOutputStream(fTarget);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                    fout.flush();
                    fout.close();

                } catch (IOException e) {
                    Log.v("DataVisualizer:onCreate()", "IOException: " + e.getMessage());
                }
                downloadButton.setVisibility(View.VISIBLE);
            }
            
            
        });
        
        // Set margins of individual counters for each street based on screen width/height
        RelativeLayout.LayoutParams   textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m1)).getLayoutParams();
        // The twelve counters are placed clockwise, three per side: m1–m3 along the top at 22% of
        // the height, m4–m6 down the right at 80% of the width, m7–m9 along the bottom at 72%, and
        // m10–m12 up the left at 15%. On an 800×480 display, m1 gets a left margin of
        // (int)(800*0.36)=288 and a top margin of (int)(480*0.22)=105.
        textviewParams.setMargins((int) (screenWidth * 0.36), (int)(screenHeight * 0.22), 0, 0);
        
        textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m2)).getLayoutParams();
        textviewParams.setMargins((int) (screenWidth * 0.47), (int)(screenHeight * 0.22), 0, 0);
        
        textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m3)).getLayoutParams();
        textviewParams.setMargins((int) (screenWidth * 0.58), (int)(screenHeight * 0.22), 0, 0);
        
        textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m4)).getLayoutParams();
        textviewParams.setMargins((int) (screenWidth * 0.80), (int)(screenHeight * 0.34), 0, 0);
        
        textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m5)).getLayoutParams();
        textviewParams.setMargins((int) (screenWidth * 0.80), (int)(screenHeight * 0.47), 0, 0);
        
        textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m6)).getLayoutParams();
        textviewParams.setMargins((int) (screenWidth * 0.80), (int)(screenHeight * 0.60), 0, 0);
        
        textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m7)).getLayoutParams();
        textviewParams.setMargins((int) (screenWidth * 0.58), (int)(screenHeight * 0.72), 0, 0);
        
        textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m8)).getLayoutParams();
        textviewParams.setMargins((int) (screenWidth * 0.47), (int)(screenHeight * 0.72), 0, 0);
        
        textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m9)).getLayoutParams();
        textviewParams.setMargins((int) (screenWidth * 0.36), (int)(screenHeight * 0.72), 0, 0);
        
        textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m10)).getLayoutParams();
        textviewParams.setMargins((int) (screenWidth * 0.15), (int)(screenHeight * 0.60), 0, 0);
        
        textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m11)).getLayoutParams();
        textviewParams.setMargins((int) (screenWidth * 0.15), (int)(screenHeight * 0.47), 0, 0);
        
        textviewParams= (RelativeLayout.LayoutParams)((TextView) findViewById(R.id.textview_visualizer_m12)).getLayoutParams();
        textviewParams.setMargins((int) (screenWidth * 0.15), (int)(screenHeight * 0.34), 0, 0);
        
    }
    
    /**
     * Maps the meta intersection type to its diagram drawable. Any value that is not one of the
     * six listed constants falls back to the four-way image.
     */
    private int getResourceId(int imageID)
    {
        // Default drawable is Four-Way intersection
        int imageResourceId = R.drawable.fourway_arrows;
        switch (imageID)
        {
            case Constants.THREE_WAY_LEFT:
                imageResourceId = R.drawable.threeway_left_arrows;
                break;
            case Constants.THREE_WAY_UP:
                imageResourceId = R.drawable.threeway_up_arrows;
                break;
            case Constants.THREE_WAY_RIGHT:
                imageResourceId = R.drawable.threeway_right_arrows;
                break;
            case Constants.THREE_WAY_DOWN:
                imageResourceId = R.drawable.threeway_down_arrows;
                break;
            case Constants.TWO_WAY_HORIZONTAL:
                imageResourceId = R.drawable.twoway_horizontal_arrows;
                break;
            case Constants.TWO_WAY_VERTICAL:
                imageResourceId = R.drawable.twoway_vertical_arrows;
                break;
            default:
                break;
        }
        return imageResourceId;
    }
    
    /**
     * Builds the title from the session file name, which must have at least three "_"-separated
     * fields: name, date and start time, each using "-" inside. For example
     * "Oak-Ave_dd-mm-yyyy_10-30.csv" gives name "Oak Ave" (then passed through Link.shorten), date
     * "dd/mm/yyyy" and start "10:30". The end time comes from the last counted row.
     */
    public void setTitleTextView(String dataFileName, long endTimestamp)
    {
        
        Time time = new Time();
        // endTimestamp is treated as milliseconds and formatted as local HH:MM. It is 0 when no
        // row was counted.
        time.set(endTimestamp);
        String endTime = time.format("%H:%M");
        
        TextView titleTextView = (TextView) findViewById(R.id.textview_visualizer_title);
        String[] t = dataFileName.replace(".csv", "").split("_");
        String intersectionName = t[0].replace("-", " ");
        intersectionName = Link.shorten(intersectionName);
        String date = t[1].replace("-", "/");
        String startTime = t[2].replace("-", ":");
        
        titleTextView.setText(intersectionName + " on " + date + " from " + startTime + " to " + endTime);
    }
    
    /**
     * Points the north arrow to match the Direction the screen top faces. Value 0 points up, 1
     * left, 2 down and 3 right, and any other value is shown as up.
     */
    private void setNorthArrowImage(int direction)
    {
        ImageView northArrowImage = (ImageView) findViewById(R.id.image_visualizer_north_arrow);
        switch (direction)
        {
            case 0:
                northArrowImage.setImageResource(R.drawable.north_up);
                break;
            
            case 1:
                northArrowImage.setImageResource(R.drawable.north_left);
                break;
                
            case 2:
                northArrowImage.setImageResource(R.drawable.north_down);
                break;
                
            case 3:
                northArrowImage.setImageResource(R.drawable.north_right);
                break;
                
            default:
                northArrowImage.setImageResource(R.drawable.north_up);
        }
    }
    
    /**
     * Puts the street faced by the screen top at the top, then continues clockwise. For Direction
     * 1 that gives East on top, South on the right, West at the bottom and North on the left. A
     * Direction outside 0–3 leaves every label unchanged.
     */
    private void setupStreetLabels()
    {
        int direction = Integer.parseInt(this.metaMap.get("Direction"));
        
        if (direction == 0) // Facing north
        {
            setTopStreetTextView(this.metaMap.get("NorthStreet"));
            setRightStreetTextView(this.metaMap.get("EastStreet"));
            setBottomStreetTextView(this.metaMap.get("SouthStreet"));
            setLeftStreetTextView(this.metaMap.get("WestStreet"));
        }
        
        else if (direction == 1) // Facing east
        {
            setTopStreetTextView(this.metaMap.get("EastStreet"));
            setRightStreetTextView(this.metaMap.get("SouthStreet"));
            setBottomStreetTextView(this.metaMap.get("WestStreet"));
            setLeftStreetTextView(this.metaMap.get("NorthStreet"));
        }
        
        else if (direction == 2) // Facing south
        {
            setTopStreetTextView(this.metaMap.get("SouthStreet"));
            setRightStreetTextView(this.metaMap.get("WestStreet"));
            setBottomStreetTextView(this.metaMap.get("NorthStreet"));
            setLeftStreetTextView(this.metaMap.get("EastStreet"));
            
        }
        
        else if (direction == 3) // Facing west
        {
            setTopStreetTextView(this.metaMap.get("WestStreet"));
            setRightStreetTextView(this.metaMap.get("NorthStreet"));
            setBottomStreetTextView(this.metaMap.get("EastStreet"));
            setLeftStreetTextView(this.metaMap.get("SouthStreet"));
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setTopStreetTextView(String topStreetText)
    {
        TextView topStreetTextView = (TextView) findViewById(R.id.textview_visualizer_top_street);
        RelativeLayout.LayoutParams topStreetLayoutParams =
            (RelativeLayout.LayoutParams) topStreetTextView.getLayoutParams();
        
        int leftMargin = 0 * this.screenWidth;
        int topMargin = (int) (0.10 * this.screenHeight);
        
        // Labels are white over the diagram. A street still holding the "[Unknown]" default is
        // hidden rather than printed, so absent legs of the intersection carry no label.
        topStreetTextView.setText(topStreetText);
        topStreetTextView.setTextColor(Color.WHITE);
        
        if ("[Unknown]".equals(topStreetText))
        {
            topStreetTextView.setVisibility(View.INVISIBLE);
        }
        else
        {
            topStreetTextView.setVisibility(View.VISIBLE);
        }
    }
    
    private void setRightStreetTextView(String rightStreetText)
    {
        TextView rightStreetTextView = (TextView) findViewById(R.id.textview_visualizer_right_street);
        RelativeLayout.LayoutParams rightStreetLayoutParams =
            (RelativeLayout.LayoutParams) rightStreetTextView.getLayoutParams();
        
        int leftMargin = (int) (0.90 * this.screenWidth);
        int topMargin = 0 * this.screenHeight;
        
        rightStreetTextView.setText(rightStreetText);
        rightStreetTextView.setTextColor(Color.WHITE);
        // Side labels are turned 90 degrees to run along the vertical street.
        rightStreetTextView.setRotation(90);
        
        if ("[Unknown]".equals(rightStreetText))
        {
            rightStreetTextView.setVisibility(View.INVISIBLE);
        }
        else
        {
            rightStreetTextView.setVisibility(View.VISIBLE);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setBottomStreetTextView(String bottomStreetText)
    {
        TextView bottomStreetTextView = (TextView) findViewById(R.id.textview_visualizer_bottom_street);
        RelativeLayout.LayoutParams bottomStreetLayoutParams =
            (RelativeLayout.LayoutParams) bottomStreetTextView.getLayoutParams();
        
        int leftMargin = 0 * this.screenWidth;
        int topMargin = (int) (0.90 * this.screenHeight);
        
        bottomStreetTextView.setText(bottomStreetText);
        bottomStreetTextView.setTextColor(Color.WHITE);
        
        // Hidden for the "[Unknown]" default, the same as the other three labels.
        if ("[Unknown]".equals(bottomStreetText))
        {
            bottomStreetTextView.setVisibility(View.INVISIBLE);
        }
        else
        {
            bottomStreetTextView.setVisibility(View.VISIBLE);
        }
    }
    
    public void setLeftStreetTextView(String leftStreetText)
    {
        TextView leftStreetTextView = (TextView) findViewById(R.id.textview_visualizer_left_street);
        RelativeLayout.LayoutParams leftStreetLayoutParams =
            (RelativeLayout.LayoutParams) leftStreetTextView.getLayoutParams();
        
        int leftMargin = (int) (0.05 * this.screenWidth);
        int topMargin = 0 * this.screenHeight;
        
        leftStreetTextView.setText(leftStreetText);
        leftStreetTextView.setTextColor(Color.WHITE);
        // Rotated 90 degrees, like the right label, to run along the vertical street.
        leftStreetTextView.setRotation(90);
        
        if ("[Unknown]".equals(leftStreetText))
        {
            leftStreetTextView.setVisibility(View.INVISIBLE);
        }
        else
        {
            leftStreetTextView.setVisibility(View.VISIBLE);
        }
    }
    
    public void sendFile(Context myContext, String[] sendTo, String sub, String text, List<File> fList)
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, sendTo);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        emailIntent.setType("plain/text");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File file : fList)
        {
            uris.add(Uri.fromFile(file));
        }
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(emailIntent);
    }
    
    /**
     * Returns true with no items added, so no menu entries are shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
    
    /**
     * Takes the session CSV as its single parameter and returns whether it could be read.
     * onPostExecute then uses that result and the activity's two maps on the UI thread.
     */
    private class IndividualCountsAsyncTask extends AsyncTask<File, Void, Boolean>
    {
        
        /**
         * Timestamp column of the last row whose maneuver code was recognised; used as the title's
         * end time.
         */
        private long endTimestamp;
        
        @Override protected Boolean doInBackground(File... params)
        {
            // Both maps are seeded here, before any row is read, because the counting step only
            // increments codes that are already keys.
            this.initializeManeuverCountsMap();
            this.initializeTextviewMap();
            
            File dataFile = params[0];
            try (BufferedReader br = new BufferedReader(new FileReader(dataFile)))
            {
                String line;
                
                // skip the header line
                line = br.readLine();
                
                while ((line = br.readLine()) != null)
                {
                    try
                    {
                        // Each data row must be "code,timestamp". Rows with a different field
                        // count, an unseeded code or non-numeric fields are logged and skipped,
                        // and the loop continues. For example, "7,123456" raises code 7's count by
                        // one and sets endTimestamp to 123456.
                        String[] t = line.split(",");
                        if (t.length == 2)
                        {
                            int maneuverValue = Integer.parseInt(t[0]);
                            if (maneuverCountsMap.containsKey(maneuverValue))
                            {
                                int newCount = maneuverCountsMap.get(maneuverValue) + 1;
                                maneuverCountsMap.put(maneuverValue, newCount);
                                // Updated only for accepted rows, so unknown codes never move the
                                // end time.
                                this.endTimestamp = Long.parseLong(t[1]);
                            }
                            else
                            {
                                Log.v("IndividualCountsAsyncTask:doInBack()", "Invalid Maneuver was Recorded");
                            }
                        }
                        else
                        {
                            Log.v("IndividualCountsAsyncTask:doInBack()", "Read an invalid line from the Data file");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.v("IndividualCountsAsyncTask:doInBack()", "Read an invalid line from the Data file");
                    }
                }
            }
            catch (IOException e)
            {
                Log.v("DataVisualizerV1Activity:onCreate()", "IOException = " + e.getMessage());
                // A file that cannot be opened or read yields false, and onPostExecute then leaves
                // the counters, title and button untouched.
                return false;
            }
            return true;
        }
        
        /**
         * Assigns the twelve maneuver codes to the twelve counters in four groups of three:
         * {3,2,1}, {4,6,5}, {8,7,9} and {12,11,10}. Direction 0 puts these on the top, right,
         * bottom and left respectively. Each further step moves every group one side
         * anticlockwise, keeping its order, so for Direction 1 the group {3,2,1} lands on m10–m12.
         * Code -1 gets no counter. A Direction outside 0–3 leaves the map empty, and
         * onPostExecute's lookup then fails.
         */
        public void initializeTextviewMap()
        {
            int direction = Integer.parseInt(metaMap.get("Direction"));
            
            if (direction == 0)
            {
                // Facing North
                textviewMap.put(3,  R.id.textview_visualizer_m1);
                textviewMap.put(2,  R.id.textview_visualizer_m2);
                textviewMap.put(1,  R.id.textview_visualizer_m3);
                textviewMap.put(4,  R.id.textview_visualizer_m4);
                textviewMap.put(6,  R.id.textview_visualizer_m5);
                textviewMap.put(5,  R.id.textview_visualizer_m6);
                textviewMap.put(8,  R.id.textview_visualizer_m7);
                textviewMap.put(7,  R.id.textview_visualizer_m8);
                textviewMap.put(9,  R.id.textview_visualizer_m9);
                textviewMap.put(12, R.id.textview_visualizer_m10);
                textviewMap.put(11, R.id.textview_visualizer_m11);
                textviewMap.put(10, R.id.textview_visualizer_m12);
            }
            else if (direction == 1)
            {
                // Facing East
                textviewMap.put(4, R.id.textview_visualizer_m1);
                textviewMap.put(6, R.id.textview_visualizer_m2);
                textviewMap.put(5, R.id.textview_visualizer_m3);
                textviewMap.put(8, R.id.textview_visualizer_m4);
                textviewMap.put(7, R.id.textview_visualizer_m5);
                textviewMap.put(9, R.id.textview_visualizer_m6);
                textviewMap.put(12, R.id.textview_visualizer_m7);
                textviewMap.put(11, R.id.textview_visualizer_m8);
                textviewMap.put(10, R.id.textview_visualizer_m9);
                textviewMap.put(3, R.id.textview_visualizer_m10);
                textviewMap.put(2, R.id.textview_visualizer_m11);
                textviewMap.put(1, R.id.textview_visualizer_m12);
            }
            else if (direction == 2)
            {
                // Facing South
                textviewMap.put(8, R.id.textview_visualizer_m1);
                textviewMap.put(7, R.id.textview_visualizer_m2);
                textviewMap.put(9, R.id.textview_visualizer_m3);
                textviewMap.put(12, R.id.textview_visualizer_m4);
                textviewMap.put(11, R.id.textview_visualizer_m5);
                textviewMap.put(10, R.id.textview_visualizer_m6);
                textviewMap.put(3, R.id.textview_visualizer_m7);
                textviewMap.put(2, R.id.textview_visualizer_m8);
                textviewMap.put(1, R.id.textview_visualizer_m9);
                textviewMap.put(4, R.id.textview_visualizer_m10);
                textviewMap.put(6, R.id.textview_visualizer_m11);
                textviewMap.put(5, R.id.textview_visualizer_m12);
            }
            else if (direction == 3)
            {
                // Facing West
                textviewMap.put(12, R.id.textview_visualizer_m1);
                textviewMap.put(11, R.id.textview_visualizer_m2);
                textviewMap.put(10, R.id.textview_visualizer_m3);
                textviewMap.put(3, R.id.textview_visualizer_m4);
                textviewMap.put(2, R.id.textview_visualizer_m5);
                textviewMap.put(1, R.id.textview_visualizer_m6);
                textviewMap.put(4, R.id.textview_visualizer_m7);
                textviewMap.put(6, R.id.textview_visualizer_m8);
                textviewMap.put(5, R.id.textview_visualizer_m9);
                textviewMap.put(8, R.id.textview_visualizer_m10);
                textviewMap.put(7, R.id.textview_visualizer_m11);
                textviewMap.put(9, R.id.textview_visualizer_m12);
            }
        }
        
        /**
         * Seeds code -1 and codes 1–12 at zero. Code -1 is counted and logged but has no counter
         * on screen.
         */
        public void initializeManeuverCountsMap()
        {
            maneuverCountsMap.put(-1, 0);
            maneuverCountsMap.put(1, 0);
            maneuverCountsMap.put(2, 0);
            maneuverCountsMap.put(3, 0);
            maneuverCountsMap.put(4, 0);
            maneuverCountsMap.put(5, 0);
            maneuverCountsMap.put(6, 0);
            maneuverCountsMap.put(7, 0);
            maneuverCountsMap.put(8, 0);
            maneuverCountsMap.put(9, 0);
            maneuverCountsMap.put(10, 0);
            maneuverCountsMap.put(11, 0);
            maneuverCountsMap.put(12, 0);
        }
        
        /**
         * Runs on the UI thread after counting. It fills the counters, hides those belonging to
         * streets the intersection type lacks, sets the title and reveals the download button.
         */
        @Override protected void onPostExecute(Boolean success)
        {
            if (success)
            {
                // Show the count of each maneuver in its textview
                for (Integer i : maneuverCountsMap.keySet())
                {
                    // Code -1 has no entry in textviewMap, so it must be skipped before the
                    // lookup.
                    if (i != -1)
                    {
                        int textviewResourceId = textviewMap.get(i);
                        TextView textview = (TextView) findViewById(textviewResourceId);
                        // Counts are zero-padded to four digits, so 7 shows as "0007". Counts
                        // above 9999 print in full.
                        String output = String.format("%04d", maneuverCountsMap.get(i));
                        textview.setText(output);
                    }
                    Log.v("IndividualCountsAsyncTask:onPostExecute()", i + " : " + maneuverCountsMap.get(i));
                }
                
                // Counters belonging to each street of the intersection
                List<Integer> topMans = Arrays.asList(
                    R.id.textview_visualizer_m1,
                    R.id.textview_visualizer_m2,
                    R.id.textview_visualizer_m3,
                    R.id.textview_visualizer_m12,
                    R.id.textview_visualizer_m4,
                    R.id.textview_visualizer_m8
                );
                List<Integer> rightMans = Arrays.asList(
                    R.id.textview_visualizer_m4,
                    R.id.textview_visualizer_m5,
                    R.id.textview_visualizer_m6,
                    R.id.textview_visualizer_m3,
                    R.id.textview_visualizer_m7,
                    R.id.textview_visualizer_m11
                );
                List<Integer> bottomMans = Arrays.asList(
                    R.id.textview_visualizer_m7,
                    R.id.textview_visualizer_m8,
                    R.id.textview_visualizer_m9,
                    R.id.textview_visualizer_m6,
                    R.id.textview_visualizer_m10,
                    R.id.textview_visualizer_m2
                );
                List<Integer> leftMans = Arrays.asList(
                    R.id.textview_visualizer_m10,
                    R.id.textview_visualizer_m11,
                    R.id.textview_visualizer_m12,
                    R.id.textview_visualizer_m1,
                    R.id.textview_visualizer_m9,
                    R.id.textview_visualizer_m5
                );
                
                List<Integer> combo =  new ArrayList<Integer>(topMans);
                
                // The set removes counters shared between lists, so 24 list entries reduce to all
                // 12 counter ids and each view is handled once.
                Set<Integer> allViews = new HashSet<Integer>();
                for (int i : topMans)
                {
                    allViews.add(i);
                }
                for (int i : rightMans)
                {
                    allViews.add(i);
                }
                for (int i : bottomMans)
                {
                    allViews.add(i);
                }
                for (int i : leftMans)
                {
                    allViews.add(i);
                }
                
                // Every counter is made visible first and then hidden if any missing-side rule
                // matches. The result therefore depends only on intersectionType, and the four
                // checks are independent. For TWO_WAY_HORIZONTAL, the top and bottom lists
                // together hide m1, m2, m3, m4, m6, m7, m8, m9, m10 and m12, leaving only m5 and
                // m11 shown.
                for (int viewId : allViews)
                {
                    // Show all textviews first
                    TextView counterView = (TextView) findViewById(viewId);
                    counterView.setVisibility(View.VISIBLE);
                    
                    if (intersectionType == Constants.THREE_WAY_DOWN || intersectionType == Constants.TWO_WAY_HORIZONTAL)
                    {
                        // No top street: hide its counters
                        if (topMans.contains(viewId))
                        {
                            counterView.setVisibility(View.INVISIBLE);
                        }
                    }
                    
                    if (intersectionType == Constants.THREE_WAY_UP || intersectionType == Constants.TWO_WAY_HORIZONTAL)
                    {
                        // No bottom street: hide its counters
                        if (bottomMans.contains(viewId))
                        {
                            counterView.setVisibility(View.INVISIBLE);
                        }
                    }
                    
                    if (intersectionType == Constants.THREE_WAY_LEFT || intersectionType == Constants.TWO_WAY_VERTICAL)
                    {
                        // No right street: hide its counters
                        if (rightMans.contains(viewId))
                        {
                            counterView.setVisibility(View.INVISIBLE);
                        }
                    }
                    
                    if (intersectionType == Constants.THREE_WAY_RIGHT || intersectionType == Constants.TWO_WAY_VERTICAL)
                    {
                        // No left street: hide its counters
                        if (leftMans.contains(viewId))
                        {
                            counterView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                
                // Set here rather than in onCreate because the end time is only known after the
                // rows are read.
                setTitleTextView(dataFileName, this.endTimestamp);
                
                Button downloadButton = (Button) findViewById(R.id.button_visualizer_download);
                // The button is revealed only after a successful count, so the data can be sent
                // only once the counts have loaded.
                downloadButton.setVisibility(View.VISIBLE);
            }
        }
        
    }
}
