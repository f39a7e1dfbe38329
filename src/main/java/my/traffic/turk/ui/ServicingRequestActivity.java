package my.traffic.turk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;

import my.traffic.turk.R;

/**
 * Shown after login when the queued request names an area the server does not hold yet.
 * <br> It tells the user the area will be loaded, and goes on to {@link OptionsActivity}.
 *
 */
public class ServicingRequestActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servicing_request);
		
		// The button is the only way on; Back instead closes this screen without opening the
		// options.
		Button continueButton = (Button) findViewById(R.id.button_servicing_continue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("ServicingRequestActivity", "Continuing to OptionsActivity");
				startActivity(new Intent(ServicingRequestActivity.this, OptionsActivity.class));
				// Finished, so Back from the options screen does not come back to this notice.
				finish();
			}
		});
	}//end onCreate
}// end ServicingRequestActivity class
