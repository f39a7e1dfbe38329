package my.traffic.turk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import my.traffic.turk.client.ServerConnection;
import my.traffic.turk.shared.User;

public class TrafficTurkApplication extends Application {
	private static ServerConnection mainConnection=null;
	private static ServerConnection cloudConnection=null;
	
	private static User usr = null;
	private static MyDataBase myDB = null;
	
	public TrafficTurkApplication(){
		super();
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		Log.v("TRAFFICTURK APPLICATION","onCreate");
		// Installed first in onCreate so crashes during the rest of startup are logged too.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
		
		// The device id is built from Build.SERIAL with a fixed prefix and registered before any
		// connection is made.
		String device_id = "android_id--"+Build.SERIAL;
		ServerConnection.updateUUID(device_id);
	}
	
	/**
	 * 
	 * @return True if we are logged in with either connection
	 */
	public boolean createConnectionsIfNecessary(){
		// With no Google account there is no user to log in with, so no connection is made.
		if(usr==null){
			Account[] accounts =  AccountManager.get(this).getAccountsByType("com.google");
			if(accounts.length == 0)
				return false;
			String username = accounts[0].name;
			usr = new User(username,getString(R.string.server_password));
		}
		// The database is opened once and shared by both connections; the fields are static, so
		// they outlive any one caller.
		if(myDB==null){
			myDB = new MyDataBase(this);
			myDB.open();
		}
		if(mainConnection==null){
			Log.v("TrafficturkApplication:LoginAsyncTask","Connecting to Main Server");
			mainConnection = new ServerConnection(usr, myDB, "MainConnection",ServerConnection.MAIN_CONNECTION);
			mainConnection.startConnection();
		}
		if(cloudConnection==null){
			Log.v("TrafficturkApplication:LoginAsyncTask","Connecting to Cloud Server");
			cloudConnection = new ServerConnection(usr, myDB, "CloudConnection",ServerConnection.CLOUD_CONNECTION);
			cloudConnection.startConnection();
		}
		// A new connection may not have finished logging in yet, so this can be false right after
		// creation.
		return mainConnection.isLoggedIn || cloudConnection.isLoggedIn;
	}
	
	/**
	 * Intentionally empty.
	 */
	public void startSwipeServiceIfNecessary(Context context){
	}
	
	/**
	 * This will always be called after an attempt to login a server connection
	 */
	public ServerConnection getMainConnection(){
		createConnectionsIfNecessary();
		return mainConnection;
	}
	
	/**
	 * This will always be called after an attempt to login a server connection
	 */
	public ServerConnection getCloudConnection(){
		createConnectionsIfNecessary();
		return cloudConnection;
	}
	public void setMainConnection(ServerConnection connection){
		TrafficTurkApplication.mainConnection = connection;
	}
	
	public void setCloudConnection(ServerConnection connection){
		TrafficTurkApplication.cloudConnection = connection;
	}
}
