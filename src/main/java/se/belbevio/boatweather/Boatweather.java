/*
 * Application object that hands out Google Analytics trackers, creating each kind on first request
 * and reusing it afterwards. MapConfigurator fetches the app tracker here to send map popup
 * events.
 */
package se.belbevio.boatweather;

import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Boatweather extends MultiDexApplication {

    public enum TrackerType { APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER }

    /**
     * Cache of created trackers, at most one per TrackerType.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();


    /**
     * Synchronized so that concurrent first requests for one type build a single tracker. App and
     * ecommerce trackers are configured from XML resources, the global one from a property id
     * string.
     */
    public final synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics instance = GoogleAnalytics.getInstance(this);
            Tracker tracker;
            if (trackerId == TrackerType.APP_TRACKER) {
                tracker = instance.newTracker(R.xml.app_tracker);
            } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                tracker = instance.newTracker("UA-00000000-0");
            } else {
                tracker = instance.newTracker(R.xml.ecommerce_tracker);
            }
            trackers.put(trackerId, tracker);

        }
        return trackers.get(trackerId);

    }

    public static int counter = 0;

}
