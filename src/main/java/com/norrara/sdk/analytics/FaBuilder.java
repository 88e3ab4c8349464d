/*
 * Common type letting AnalyticsManager mark new sessions and add dimensions on any builder.
 */
package com.norrara.sdk.analytics;

public interface FaBuilder<T> {
  T setNewSession();

  T setCustomDimension(int customDimensionIndex, String customDimension);
}
