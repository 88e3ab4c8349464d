/*
 * Gives a tracker's sampling rate, read once when AnalyticsManager creates it.
 */
package com.norrara.sdk.analytics;

public interface SamplingRateSupplier {
  int get();
}
