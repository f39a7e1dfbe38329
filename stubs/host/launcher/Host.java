// Stand-in for the Android system that hosts the app (Robolectric plays the device): see the class comment.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the Android system around the app when Robolectric hosts it: it gives the device
 * its Google account, runs the main thread's queued work, and starts each activity the app asks
 * for, as Android would. It does no work of the app's own.
 */
public class Host {

	/** Adds a Google account to the device, with a "mail" token that the account manager hands out. */
	public static Account addGoogleAccount(String name) {
		Context context = RuntimeEnvironment.getApplication();
		Account account = new Account(name, "com.google");
		shadowOf(AccountManager.get(context)).addAccount(account);
		AccountManager.get(context).setAuthToken(account, "mail", "token-for-" + name);
		return account;
	}

	/** Creates, starts and resumes the activity the intent names. */
	public static Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Activity start(Class<? extends Activity> type) {
		return start(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/**
	 * Lets the app's timers, background tasks and main-thread work run for up to timeoutMillis,
	 * and returns the intent of the next activity the app starts, or null when it starts none.
	 */
	public static Intent nextStartedActivity(long timeoutMillis) {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			// An intent that names no component is dropped here, whereas Android would resolve it
			// to a matching activity.
			if (next != null && next.getComponent() != null) {
				return next;
			}
			if (System.currentTimeMillis() > end) {
				return null;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	/** Waits, as {@link #nextStartedActivity(long)}, and starts the activity the app asks for. */
	public static Activity follow(long timeoutMillis) {
		Intent next = nextStartedActivity(timeoutMillis);
		// The activity underneath is never paused or stopped here, as it would be on Android.
		return next == null ? null : start(next);
	}

	/** Runs the main thread's work for the given time, while background threads go on. */
	public static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
