/*
 * Gives the tracking id for newTracker; AnalyticsManager only logs null or empty.
 */
package com.norrara.sdk.analytics;

public interface TrackingIdSupplier {
  String get();
}
