package com.norrara.sdk.geo;

/**
 * Told each time the country API answers.
 */
public interface GeoLocationChangeListener {
    void onLocationChanged();
}
