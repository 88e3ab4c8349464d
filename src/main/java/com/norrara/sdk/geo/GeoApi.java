/*
 * Keeps one process-wide country code, fetched from a geo service URL through the SDK's API
 * client, and tells registered listeners each time a fetch succeeds. init runs on the shared
 * future pool: it first sets the default code, then makes one request bounded to five seconds. If
 * the service stayed offline, it starts a background loop that retries once a minute until the
 * status turns online. apiStatus links the request callbacks, the retry loop and shouldBeCached,
 * which allows caching only after a successful fetch.
 */
package com.norrara.sdk.geo;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrara.sdk.SDK;
import com.norrara.sdk.concurrent.ListenableFuturePool;
import com.norrara.sdk.config.Cachable;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.ApiClient;
import com.norrara.sdk.utils.AppTag;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The GeoApi class uses an external service to determine the device's current country code and then
 * notifies its GeoLocationChangeListeners about the updated country code.
 * Classes can register such GeoLocationChangeListeners to react to such location changes.
 */
public class GeoApi implements GeoApiI, Cachable {

    private static final String TAG = AppTag.getAppTag();

    private static GeoApi instance = null;

    public enum Status {
        ONLINE,
        OFFLINE
    }

    private ArrayList<GeoLocationChangeListener> geoLocationChangeListeners;

    @SerializedName("countryCode")
    private String countryCode;
    private Status apiStatus = Status.OFFLINE;

    /**
     * Used both as the starting value before each init request and as the fallback when the
     * service is unreachable; a change affects later init calls only.
     */
    private static String _defaultCountryCode = "RoW";

    private GeoApi() {
        this.geoLocationChangeListeners = new ArrayList<GeoLocationChangeListener>();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized GeoApi getInstance() {
        if (instance == null) instance = new GeoApi();
        return instance;
    }

    /**
     * sets the country code which is used when a request fails
     * to access the GEO Api
     * DEFAULT: RoW
     */
    public static void setDefaultCountryCode(String countryCode) {
        _defaultCountryCode = countryCode;
    }

    /**
     * Replaces the singleton outright, so listeners registered on the previous instance stay with
     * it, and getInstance returns the cached object from then on.
     */
    public static void setFromCache(GeoApi geoApi) {
        instance = geoApi;
        LogF.i(TAG, "GeoApi was set from cache");
    }

    public ListenableFuture<GeoApi> init(final String apiUrl) {
        return ListenableFuturePool.get().submit(new Callable<GeoApi>() {
            @Override
            public GeoApi call() throws Exception {
                // Set before the request so callers reading the returned instance get a usable
                // code even if the request times out or fails.
                countryCode = _defaultCountryCode;
                try {
                    requestCountryCodeFromApi(apiUrl);
                } catch (InterruptedException e) {
                    LogF.e(TAG, "Requesting Country Code From Api was interrupted", e);
                }

                if (apiStatus.equals(Status.OFFLINE)) {
                    LogF.i(TAG, "Couldn't Access GeoApi, CountryCode was set to 'RoW'");
                    countryCode = _defaultCountryCode;
                    // The loop runs as a separate pool task, so this callable returns right away
                    // with the default code rather than waiting for the service. The loop stops
                    // once the success callback has set the status to ONLINE, and an interrupt
                    // during the sleep does not end it.
                    ListenableFuturePool.get().submit(new Runnable() {
                        @Override
                        public void run() {
                            while (apiStatus == Status.OFFLINE) {
                                LogF.i(TAG, "Retrying to access GeoApi in 1 minute");
                                try {
                                    TimeUnit.MINUTES.sleep(1);
                                } catch (InterruptedException ignored) {
                                }
                                try {
                                    requestCountryCodeFromApi(apiUrl);
                                } catch (InterruptedException e) {
                                    LogF.e(TAG, "Requesting Country Code From Api was interrupted", e);
                                }
                            }
                        }
                    });
                }
                return GeoApi.this;
            }
        });
    }

    private void requestCountryCodeFromApi(final String url) throws InterruptedException {

        LogF.i(TAG, "Requesting Country Code GeoApi..");

        // The success callback writes the code, marks the service online and notifies listeners;
        // the error callback only marks it offline and leaves the current code in place.
        ApiClient.Resolver getResolver = SDK.getInstance().getApi().get(
                url,
                CountryCode.class,
                new Response.Listener<CountryCode>() {
                    @Override
                    public void onResponse(CountryCode response) {
                        LogF.i(TAG, "CountryCode from Api: " + response.cc);
                        countryCode = response.cc;
                        apiStatus = Status.ONLINE;
                        shouldBeCached();
                        onGeoLocationChangeEvent();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogF.w(TAG, "Failed to access GeoAPI.", error);
                        apiStatus = Status.OFFLINE;
                    }
                }
        );
        
        // Waits at most five seconds; a timeout only marks the status offline here and does not
        // change the country code.
        boolean answered = getResolver.await(5, TimeUnit.SECONDS);

        if (!answered) {
            apiStatus = Status.OFFLINE;
            LogF.w(TAG, "GEOApi took too long, didn't wait for it");
        }
    }

    @Override
    public void registerListener(GeoLocationChangeListener geoLocationChangeListener) {
        this.geoLocationChangeListeners.add(geoLocationChangeListener);
    }

    @Override
    public void removeListener(GeoLocationChangeListener geoLocationChangeListener) {
        this.geoLocationChangeListeners.remove(geoLocationChangeListener);
    }

    private void onGeoLocationChangeEvent() {
        // Listeners are called in registration order on the thread that ran the success callback.
        for (GeoLocationChangeListener geoLocationChangeListener : this.geoLocationChangeListeners) {
            geoLocationChangeListener.onLocationChanged();
        }
    }

    @Override
    public String getCountryCode() {
        return this.countryCode;
    }

    public Status getAPIStatus() {
        return apiStatus;
    }

    @Override
    public boolean shouldBeCached() {
        // True only after a successful response has set the status to ONLINE.
        return apiStatus.equals(Status.ONLINE);
    }
}
