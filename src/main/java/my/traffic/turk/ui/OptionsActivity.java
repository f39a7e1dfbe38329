/*
 * Home screen with two buttons, wired in onCreate. Each button starts one screen on top of this
 * one: the list of nearby intersections or the map. Neither handler calls finish(), so Back
 * returns here.
 */
package my.traffic.turk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;

import my.traffic.turk.R;

/**
 * The home screen after login. The user picks the list of nearby intersections or the map.
 *
 */
public class OptionsActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		
		// The two handlers differ only in the activity they start; each also logs which one it
		// opens.
		Button intersectionsButton = (Button) findViewById(R.id.button_options_intersections);
		intersectionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("OptionsActivity", "Opening IntersectionsListActivity");
				startActivity(new Intent(OptionsActivity.this, IntersectionsListActivity.class));
			}
		});
		
		Button mapButton = (Button) findViewById(R.id.button_options_map);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("OptionsActivity", "Opening MyMapV2Activity");
				startActivity(new Intent(OptionsActivity.this, MyMapV2Activity.class));
			}
		});
	}//end onCreate
}// end OptionsActivity class
