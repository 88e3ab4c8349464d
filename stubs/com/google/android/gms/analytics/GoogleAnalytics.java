/*
 * Stand-in for Google Analytics (not the real library, and no analytics server): it makes the
 * trackers, which dispatch their hits by logging them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.UUID;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /**
     * Regenerated each process; the real library persists it.
     */
    private final String clientId = UUID.randomUUID().toString();
    private int localDispatchPeriod;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Hits are dispatched at once here; the period is only kept. */
    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, clientId);
    }
}
