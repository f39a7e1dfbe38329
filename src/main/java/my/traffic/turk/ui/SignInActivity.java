package my.traffic.turk.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import my.traffic.turk.R;

/**
 * Shown on the first run, or when the account manager needs the user before it gives a token.
 * <br> The user signs in with the first Google account of the device. Once the token is granted,
 * IsFirstTime is set to false and {@link LandingPageActivity} logs in.
 *
 */
public class SignInActivity extends SherlockActivity {
	
	private TextView accountTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		
		accountTextView = (TextView) findViewById(R.id.textview_signin_account);
		// The account is shown before the button is pressed, so the user sees which one will be
		// used.
		showAccount();
		
		Button signInButton = (Button) findViewById(R.id.button_signin);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}//end onCreate
	
	/**
	 * Returns the first Google account of the device, or null when there is none.
	 */
	private Account getGoogleAccount() {
		// "com.google" is the account type of Google accounts. With several accounts, the first
		// one returned is used.
		Account[] all_accounts = AccountManager.get(this).getAccountsByType("com.google");
		if(all_accounts.length == 0)
			return null;
		return all_accounts[0];
	}
	
	/**
	 * Shows the account the user signs in with, or tells the user that there is none.
	 */
	private void showAccount() {
		Account account = getGoogleAccount();
		if(account == null)
			accountTextView.setText(R.string.textview_signin_no_account);
		else
			accountTextView.setText(getString(R.string.textview_signin_account, account.name));
	}
	
	/**
	 * Asks the account manager for the "mail" token. This activity is passed, so the account's
	 * own approval screen can show when the user has to grant access.
	 * <br> With no account, only the text is refreshed.
	 */
	public void signIn() {
		Account account = getGoogleAccount();
		if(account == null) {
			Log.v("SignInActivity:signIn()", "No Google account on the device");
			showAccount();
			return;
		}
		
		// Because the activity is passed, the account manager shows its consent screen itself
		// instead of returning an intent. With no handler given, the callback runs on the main
		// thread.
		AccountManager.get(this).getAuthToken(account, "mail", null, this,
				new AccountManagerCallback<Bundle>() {
			public void run(AccountManagerFuture<Bundle> future) {
				try {
					// getResult throws when the user declines or the request fails; the catch
					// shows the error in a toast.
					Bundle bnd = future.getResult();
					// With no token nothing happens, and the user can press the button again.
					if(bnd.getString(AccountManager.KEY_AUTHTOKEN) != null)
						signedIn();
				} catch (Exception e) {
					Log.v("SignInActivity:signIn()", "Exception: " + e.getMessage());
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
				}
			}
		}, null);
	}//end signIn
	
	/**
	 * Marks the first run as done and returns to {@link LandingPageActivity}, which logs in.
	 */
	private void signedIn() {
		Log.v("SignInActivity:signedIn()", "Token granted");
		SharedPreferences preferences = getSharedPreferences("ApplicationPreferences", Activity.MODE_PRIVATE);
		// commit writes synchronously, so LandingPageActivity already reads false when it starts.
		preferences.edit().putBoolean("IsFirstTime", false).commit();
		
		Intent intent = new Intent(SignInActivity.this, LandingPageActivity.class);
		startActivity(intent);
		finish();
		// This has to run after startActivity, because the animation applies to the transition
		// that call began.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}// end SignInActivity class
