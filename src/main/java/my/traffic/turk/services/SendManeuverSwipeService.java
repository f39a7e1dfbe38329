package my.traffic.turk.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import my.traffic.turk.ConnectivityChangedReceiver;
import my.traffic.turk.MyDataBase;
import my.traffic.turk.R;
import my.traffic.turk.TrafficTurkApplication;
import my.traffic.turk.client.ServerConnection;
import my.traffic.turk.core.classes.MobileNetwork;
import my.traffic.turk.shared.User;

/**
 * Sends the swipes stored in the queue in the background until there are no
 * more events left.
 */
public class SendManeuverSwipeService extends Service {

	public static final int UPDATE_INTERVAL = 30 * 1000;

	private Timer timer = new Timer("SendManeuverSwipeService");
	private ServerConnection mainConnection = null;
	private MyDataBase myDB = null;
	private int num = 0;
	public static final int UPDATE_SIZE = 50;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Restarts the periodic sending with a fresh timer. */
	public void resume() {
		// A cancelled Timer cannot be rescheduled, so a new one must exist before onStartCommand
		// schedules on it.
		timer.cancel();
		timer = new Timer("SendManeuverSwipeService");
		this.onStartCommand(null, 0, 0);
	}

	private static int ensureNum = 0;
	private static final int ENSURE_INTERVAL = UPDATE_SIZE;

	/**
	 * This can be called by other activities to ensure that this service
	 * continues running until they have finished their tasks which need
	 * SendManeuverSwipeService.
	 * 
	 * Call this method periodically to ensure that SendManeuverSwipeService is
	 * on. Only every ENSURE_INTERVAL-th call (or a forced call) checks it; if it
	 * is already on it will do nothing.
	 */
	public static void ensure(Context context, boolean force) {

		// The counter wraps at ENSURE_INTERVAL, so unforced calls check the service once every 50
		// calls, e.g. calls 50, 100, 150.
		ensureNum = (ensureNum + 1) % ENSURE_INTERVAL;

		if (force) {
			// A forced call also resets the counter, so the next 49 unforced calls do nothing.
			ensureNum = 0;
		}

		if (ensureNum == 0) {
			if (!ServiceUtils.isSendManeuverSwipeServiceRunning(context)) {
				Intent serviceIntent = new Intent(context,
						SendManeuverSwipeService.class);
				context.startService(serviceIntent);
				Log.v("SendManueuverSwipeService ensure()",
						"SendManeuverSwipeService Restarting");
			} else {
				Log.v("SendManeuverSwipeService ensure()",
						"SendManeuverSwipeService Already Running");
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startid) {
		int startMode = START_STICKY;

		myDB = new MyDataBase(this);
		myDB.open();

		Log.v("SendManeuverSwipeService:onStartCommand()",
				"Enabling Broadcast Receiver");
		ComponentName receiver = new ComponentName(this,
				ConnectivityChangedReceiver.class);
		PackageManager pm = this.getPackageManager();

		// The connectivity receiver is enabled before the network check so that a stopped service
		// can be restarted once the network returns.
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		if (!MobileNetwork.isNetworkAvailable(this)) {
			// Stop this service if the network is not available
			Log.v("SendManeuverSwipeService",
					"Mobile Netw Not Available, Stopping Service. Will be restarted on connectivity change.");

			// When network is restored the receiver will restart this service
			// again.
			stopSelf();
		} else {
			// Periodically send the queued swipes.
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					TrafficTurkApplication app = (TrafficTurkApplication) getApplicationContext();
					mainConnection = app.getMainConnection();
					Log.v("ManeuverSwipeService", "Run update service.");

					if (mainConnection == null) {
						// If we haven't already connected then start the main
						// interaction connection.
						Log.v("ManeuverSwipeService", "Connect for the first time.");
						AccountManager am = AccountManager
								.get(SendManeuverSwipeService.this);
						// The first Google account names the user; with none, nothing is sent
						// until a later run finds one.
						Account accounts[] = am
								.getAccountsByType("com.google");
						if (accounts.length == 0)
							return;
						String username = accounts[0].name;
						User usr = new User(username, getString(R.string.server_password));
						mainConnection = new ServerConnection(usr, myDB,
								"Main Connection", ServerConnection.MAIN_CONNECTION);
						mainConnection.startConnection();
					}

					boolean recentlyUsed = mainConnection.recentlyUsed();
					int numManeuvers = mainConnection.storage
							.size(mainConnection);

					Log.v("SendManeuverSwipeService run()", "recentlyUsed="
							+ recentlyUsed + ", numManeuvers=" + numManeuvers);

					// Nothing to send conditions to stop service
					if (!recentlyUsed && numManeuvers == 0) {
						Log.v("SendManeuverSwipeService",
								"All swipes send, Disabling Broadcast Receiver");
						ComponentName receiver = new ComponentName(
								SendManeuverSwipeService.this,
								ConnectivityChangedReceiver.class);
						PackageManager pm = getPackageManager();

						pm.setComponentEnabledSetting(receiver,
								PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);

						// Once all swipes are send, stop the service
						stopSelf(startid);
					} else {

						// Send swipes only when connected
						if (mainConnection.isLoggedIn) {
							Log.v("SendManeuverSwipeService",
									"Logged in - sending swipes.");
							// Send all unsend swipes in chunks;
							int numLeft;
							// Chunks of UPDATE_SIZE are sent until none are left; a result of -1
							// or 0 ends the loop.
							do {
								numLeft = mainConnection
										.sendChunk(UPDATE_SIZE);
								if (numLeft == -1) {
									Log.v("SendManeuverSwipeService",
											"Probably Connection Lost");
								} else {
									Log.v("SendManeuverSwipeService",
											"NumLeft in the queue = " + numLeft);
								}
							} while (numLeft > 0);
						} else {// if not connected
							Log.v("DEBUG",
									"Not logged in - retry connection.");
							// Initiate a connection try
							mainConnection.startConnection();
						}
					}
				}

			}, 0, UPDATE_INTERVAL);
			// Once the timer is running, a killed service is not recreated; the receiver or
			// ensure() must start it again.
			startMode = START_NOT_STICKY;
		}

		return startMode;
	}

	@Override
	public void onDestroy() {
		// Cancelling stops any later runs of the scheduled task, but a run already in progress is
		// allowed to finish.
		timer.cancel();
		super.onDestroy();
	}
}
