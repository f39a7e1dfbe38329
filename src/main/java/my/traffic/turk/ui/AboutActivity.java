package my.traffic.turk.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import my.traffic.turk.R;

/**
 * Shows the name and the version of the application.
 *
 */
public class AboutActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout alone shows the name and the version; no code here fills them in.
		setContentView(R.layout.activity_about);
	}
}// end AboutActivity class
