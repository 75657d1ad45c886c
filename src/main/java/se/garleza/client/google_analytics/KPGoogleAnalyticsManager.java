/*
 * Sends screen views and events to Google Analytics through Tracker objects that are created
 * lazily, at most one per KPGoogleAnalyticsTracker value. Callers take the shared instance from
 * getInstance and call sendAppView or sendAppEvent. Both route to APP_TRACKER, whose Tracker
 * getTracker builds on first use and then reuses from the map.
 */
package se.garleza.client.google_analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import se.garleza.client.GarlezaApplication;
import se.garleza.client.R;

public class KPGoogleAnalyticsManager {
    /**
     * Maps each tracker kind to the Tracker created for it. Entries are written only inside the
     * synchronized getTracker and are never removed.
     */
    HashMap<KPGoogleAnalyticsTracker, Tracker> mTrackers = new HashMap<KPGoogleAnalyticsTracker, Tracker>();

    /**
     * This property ID is passed to newTracker for APP_TRACKER only. The other two kinds are
     * configured from XML resources instead.
     */
    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    private static KPGoogleAnalyticsManager sInstance;

    private KPGoogleAnalyticsManager() {
    }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static KPGoogleAnalyticsManager getInstance() {
        if (sInstance == null) {
            sInstance = new KPGoogleAnalyticsManager();
        }
        return sInstance;
    }

    /**
     * Synchronized on the manager, so two threads asking for the same kind at once cannot both
     * create a Tracker. Later calls return the stored one.
     */
    synchronized Tracker getTracker(KPGoogleAnalyticsTracker trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            // Gets the GoogleAnalytics object from the application instance exposed by
            // GarlezaApplication.
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(GarlezaApplication.getInstance());
            Tracker tracker;
            if (trackerId == KPGoogleAnalyticsTracker.APP_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == KPGoogleAnalyticsTracker.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            } else {
                // Every kind other than the first two, which here means ECOMMERCE_TRACKER, uses
                // the ecommerce XML configuration.
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }

    public void sendAppView(String viewName) {
        sendView(KPGoogleAnalyticsTracker.APP_TRACKER, viewName);
    }

    private void sendView(KPGoogleAnalyticsTracker trackerId, String viewName) {
        Tracker tracker = getTracker(trackerId);
        // The screen name is set on the Tracker itself, so later hits from this tracker also carry
        // it until another view replaces it.
        tracker.setScreenName(viewName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void sendAppEvent(String category, String action, String label) {
        sendEvent(KPGoogleAnalyticsTracker.APP_TRACKER, category, action, label);
    }

    /**
     * Sends category, action and label unchanged, so none of them is checked for null or empty
     * here.
     */
    private void sendEvent(KPGoogleAnalyticsTracker trackerId, String category, String action, String label) {
        Tracker tracker = getTracker(trackerId);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
