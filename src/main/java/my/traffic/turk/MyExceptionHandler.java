/*
 * Installed as the default uncaught-exception handler, it writes the crashing throwable's stack
 * trace to a log file, then hands the exception to the default handler that was set before this
 * one was constructed. The log file name joins the first Google account name, the app's version
 * text and the crash time in milliseconds.
 */
package my.traffic.turk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.lang.Thread.UncaughtExceptionHandler;

import my.traffic.turk.core.classes.MyFileWriterHelper;

public class MyExceptionHandler implements UncaughtExceptionHandler {

	private UncaughtExceptionHandler mExceptionHandler;
	private Context applicationContext;

	public MyExceptionHandler(Context context) {

		// take a reference to the old handler

		mExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		// the updated context
		this.applicationContext = context;

	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		long date = System.currentTimeMillis();

		String version = "_" + applicationContext.getString(R.string.textview_version) + "_";

		// Example: account name "u", version text "v" and time 1000 give the file name
		// "u_v_1000_log.txt", holding the stack trace plus two newlines.
		MyFileWriterHelper.writeLog(applicationContext, getUserName() + version + String.valueOf(date) + "_log.txt", Log.getStackTraceString(ex) + '\n' + '\n');

		new Thread() {

			public void run() {

			}

		}.start();

		// Passing the exception on after logging keeps the earlier handler's crash behaviour.
		mExceptionHandler.uncaughtException(thread, ex);

	}

	public String getUserName() {

		String possibleName = "default";

		AccountManager manager = AccountManager.get(applicationContext);

		// With no Google account the array is empty, indexing it throws, and the name stays
		// "default".
		try {

			final Account account = manager.getAccountsByType("com.google")[0];

			possibleName = account.name;

		} catch (Exception e) {

			Log.v("Exception", e.getMessage());

		}

		return possibleName;

	}

}
