package syrirex.price.scanner;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.pelneren.adaextension.core.DaoSet;

import java.util.HashMap;

/**
 * Application: opens the local database, initializes Parse and keeps the analytics trackers.
 */
public class AppDelegate extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private static final String DATABASE = "syrirex.db";
	private static final String TRACKING_ID = "UA-00000000-1";

	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity, so every DaoSet uses this file. Sets built in static
		// initializers touch the database only on first use.
		DaoSet.openDatabase(this, DATABASE);
		// Las claves de Parse se leen de los meta-data del manifest
		Parse.initialize(this);
	}

	/**
	 * One tracker per name, created on first request. The method is synchronized so that
	 * concurrent callers get the same tracker.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID));
		}
		return trackers.get(trackerId);
	}
}
