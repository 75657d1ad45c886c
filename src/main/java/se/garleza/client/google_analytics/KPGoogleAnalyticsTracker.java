package se.garleza.client.google_analytics;

/**
 * This tracker is used for separating different kind of analytics data
 */
public enum KPGoogleAnalyticsTracker {

    /**
     * This tracker is application dependent. All events, page views would be sent to this tracker
     */
    APP_TRACKER,

    /**
     * This tracker is tracking app across different application.
     */
    GLOBAL_TRACKER,

    /**
     * This tracker is tracking ecommerce
     */
    ECOMMERCE_TRACKER
}
