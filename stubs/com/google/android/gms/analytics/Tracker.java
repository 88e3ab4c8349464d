/*
 * Stand-in for the Google Analytics tracker (not the real library): send() adds the tracker's own
 * fields (tracking id, client id, screen name, fields given to set) to the hit and dispatches it
 * by logging it, unless this client falls outside the sample rate.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    public static final String LOG_TAG = "GAv4";

    private final Map<String, String> fields = new TreeMap<>();
    private final int clientBucket;
    private double sampleRate = 100;
    private long sessionTimeoutSeconds;
    private boolean exceptionReporting;

    Tracker(String trackingId, String clientId) {
        fields.put("&tid", trackingId);
        fields.put("&cid", clientId);
        clientBucket = Math.floorMod(clientId.hashCode(), 10000);
    }

    public void set(String key, String value) {
        synchronized (fields) {
            fields.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSessionTimeout(long seconds) {
        sessionTimeoutSeconds = seconds;
    }

    public void enableExceptionReporting(boolean enable) {
        // Only stored; the real tracker installs an uncaught-exception handler.
        exceptionReporting = enable;
    }

    public void send(Map<String, String> params) {
        if (clientBucket >= sampleRate * 100) {
            Log.i(LOG_TAG, "Hit sampled out: " + params);
            return;
        }
        Map<String, String> hit;
        synchronized (fields) {
            hit = new TreeMap<>(fields);
        }
        hit.putAll(params);
        Log.i(LOG_TAG, "Hit dispatched: " + hit);
    }
}
