/*
 * Holds the tracker names and sampling rates for analytics, filled either by Gson through the
 * serialized names or by merging a database map with setFromFireBase. Its chainable setters skip
 * null or empty tracker names, so a merge only overwrites what the map supplies. The object counts
 * as worth caching once a global tracker is known.
 */
package com.norrara.sdk.firebase.models;

import com.norrara.sdk.config.Cachable;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class AnalyticsSettings implements Cachable {

    @SerializedName("global_tracker")
    private String global_tracker;
    @SerializedName("global_tracker_sampling")
    private int global_tracker_sampling;
    @SerializedName("global_tracker_debug")
    private String global_tracker_debug;
    @SerializedName("global_tracker_debug_sampling")
    private int global_tracker_debug_sampling;

    public AnalyticsSettings() {
    }

    /**
     * A null source leaves both trackers null and both sampling rates 0, which shouldBeCached then
     * reports as not cacheable.
     */
    public AnalyticsSettings(AnalyticsSettings analyticsSettings) {
        if (analyticsSettings != null) {
            this.global_tracker = analyticsSettings.getGlobal_tracker();
            this.global_tracker_sampling = analyticsSettings.getGlobal_tracker_sampling();
            this.global_tracker_debug = analyticsSettings.getGlobal_tracker_debug();
            this.global_tracker_debug_sampling = analyticsSettings.getGlobal_tracker_debug_sampling();
        }
    }

    /**
     * Sampling values come as Long, as the database returns whole numbers; a missing key keeps the
     * current value, and a value past the int range wraps when narrowed.
     */
    public static void setFromFireBase(AnalyticsSettings analyticsSettings, HashMap fb) {
        // Tracker names go through setters that ignore null and empty strings, and a missing
        // sampling key is replaced by the current value. So a map holding only global_tracker, say
        // "t1", changes that one field and leaves the rest as they were.
        analyticsSettings
                .setGlobal_tracker((String) fb.get("global_tracker"))
                .setGlobal_tracker_sampling(fb.get("global_tracker_sampling") == null
                        ? analyticsSettings.getGlobal_tracker_sampling()
                        : ((Long) fb.get("global_tracker_sampling")).intValue())
                .setGlobal_tracker_debug((String) fb.get("global_tracker_debug"))
                .setGlobal_tracker_debug_sampling(fb.get("global_tracker_debug_sampling") == null
                        ? analyticsSettings.getGlobal_tracker_debug_sampling()
                        : ((Long) fb.get("global_tracker_debug_sampling")).intValue());
    }

    public String getGlobal_tracker() {
        return global_tracker;
    }

    /**
     * Null or empty input is ignored and the previous name kept; the same object is returned for
     * chaining.
     */
    public AnalyticsSettings setGlobal_tracker(String global_tracker) {
        if (global_tracker != null && !"".equals(global_tracker))
            this.global_tracker = global_tracker;
        return this;
    }

    public int getGlobal_tracker_sampling() {
        return global_tracker_sampling;
    }

    /**
     * Any int is accepted, including 0 or negatives; unlike the name setters there is no guard
     * here.
     */
    public AnalyticsSettings setGlobal_tracker_sampling(int global_tracker_sampling) {
        this.global_tracker_sampling = global_tracker_sampling;
        return this;
    }

    public String getGlobal_tracker_debug() {
        return global_tracker_debug;
    }

    public AnalyticsSettings setGlobal_tracker_debug(String global_tracker_debug) {
        if (global_tracker_debug != null && !"".equals(global_tracker_debug))
            this.global_tracker_debug = global_tracker_debug;
        return this;
    }

    public int getGlobal_tracker_debug_sampling() {
        return global_tracker_debug_sampling;
    }

    public AnalyticsSettings setGlobal_tracker_debug_sampling(int global_tracker_debug_sampling) {
        this.global_tracker_debug_sampling = global_tracker_debug_sampling;
        return this;
    }

    @Override
    public boolean shouldBeCached() {
        // Only the global tracker decides; the debug tracker and the sampling rates play no part.
        return this.global_tracker != null;
    }
}
