package com.norrara.sdk.geo;

/**
 * The country lookup as the rest of the SDK sees it.
 */
public interface GeoApiI {
    void registerListener(GeoLocationChangeListener geoLocationChangeListener);

    void removeListener(GeoLocationChangeListener geoLocationChangeListener);

    String getCountryCode();
}
