/*
 * Loads the SDK's remote settings (app, LSG, LSG rules, LSG settings and analytics) plus a geo
 * lookup in the background, and tells callers when they are ready. The singleton's constructor
 * submits one pool task that waits for the SDK's init-app latch, then starts each load and keeps
 * its future in a field. The geo lookup waits on LSG settings for its endpoint, and the LSG load
 * waits on the geo lookup. Most loads go through a 15-minute TempCache, and some add a second
 * cache layer that applies the last saved value before refreshing. getMandatoryApisFuture chains
 * onto that task to wait for every load and then sets the loaded flag.
 */
package com.norrara.sdk.config;

import com.norrara.sdk.SDK;
import com.norrara.sdk.concurrent.ListenableFuturePool;
import com.norrara.sdk.firebase.Firebase;
import com.norrara.sdk.firebase.globalaccessors.AnalyticsSettingsAccessor;
import com.norrara.sdk.firebase.globalaccessors.AppSettingsAccessor;
import com.norrara.sdk.firebase.globalaccessors.LSGSettingsAccessor;
import com.norrara.sdk.firebase.models.AnalyticsSettings;
import com.norrara.sdk.firebase.models.AppSettings;
import com.norrara.sdk.firebase.models.LSG;
import com.norrara.sdk.firebase.models.LSGRules;
import com.norrara.sdk.firebase.models.LSGSettings;
import com.norrara.sdk.geo.GeoApi;
import com.norrara.sdk.geo.GeoApiI;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class ConfigManager {
    private static final String TAG = AppTag.getAppTag();
    private static ConfigManager instance;
    /**
     * Completes once the load futures below are created and assigned, not once their data has
     * arrived; its failure means the fields may still be null.
     */
    private static ListenableFuture<?> initFuture = null;
    private TempCache tempCache;
    private Firebase firebase;
    private ListenableFuture<AppSettings> initAppSettingsFuture;
    private ListenableFuture<LSG> initLSGFuture;
    private ListenableFuture<LSGRules> initLSGRulesFuture;
    private ListenableFuture<GeoApi> initGeoApi;
    /**
     * Built once on first request and then shared, so every caller waits on the same chain.
     */
    private ListenableFuture<Void> mandantoryApiFuture;
    private ListenableFuture<AnalyticsSettings> initAnalyticsSettings;
    private ListenableFuture<LSGSettings> initLSGSettingsFuture;
    /**
     * Set to true only after the mandatory wait finishes without error and with app settings
     * present; it is never reset.
     */
    private volatile boolean mandantoryApisLoaded = false;

    private ConfigManager() {
        // 15 minutes is 900,000 ms; a value saved more recently than that is reused without a
        // fresh fetch.
        tempCache = new TempCache(15, TimeUnit.MINUTES);
        init();
    }

    /**
     * The first call also starts the background loading through the constructor.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    private void init() {
        initFuture = ListenableFuturePool.get().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks a pool thread until the SDK's init-app latch opens, so nothing is
                    // fetched before the app has been initialised.
                    SDK.getInstance().getInitAppCalledLatch().await();
                    // Assigned here on a pool thread; the getters below read it, so they depend on
                    // this step having run.
                    firebase = Firebase.getInstance().get();
                    // App settings, LSG rules, LSG settings and analytics start here without
                    // waiting on each other.
                    initAppSettingsFuture = initAppSettings();
                    initLSGRulesFuture = Firebase.initLSGRules();
                    initLSGSettingsFuture = initLSGSettings();
                    initAnalyticsSettings = initAnalyticsSettings();
                    Function<LSGSettings, GeoApi> afterInitLSGSettings = new Function<LSGSettings, GeoApi>() {
                        @Override
                        public GeoApi apply(LSGSettings input) {

                            GeoApi api;
                            try {
                                // Blocks this pool thread until the geo lookup is done; a failure
                                // yields a null GeoApi instead of failing the chain, so the LSG
                                // step still runs.
                                api = initGeoApi(input.getEndpoint()).get();
                            } catch (InterruptedException | ExecutionException e) {
                                LogF.e(TAG, "Failed to init GEOApi", e);
                                api = null;
                            }
                            return api;
                        }
                    };
                    initGeoApi = ListenableFuturePool.transformFuture(initLSGSettingsFuture, afterInitLSGSettings);
                    Function<GeoApi, LSG> afterInitGeoApi = new Function<GeoApi, LSG>() {
                        @Override
                        public LSG apply(GeoApi input) {
                            LSG lsg;
                            try {
                                // The GeoApi input is ignored; this step only orders the LSG load
                                // after the geo lookup, and a failed load becomes null.
                                lsg = Firebase.initLSG().get();
                            } catch (ExecutionException | InterruptedException e) {
                                LogF.e(TAG, "Failed to init LSG");
                                lsg = null;
                            }
                            return lsg;
                        }
                    };
                    initLSGFuture = ListenableFuturePool.transformFuture(initGeoApi, afterInitGeoApi);

                } catch (InterruptedException | ExecutionException e) {
                    LogF.e(TAG, "Error while initializing Configuration", e);
                    // Fails initFuture, so the mandatory APIs fail instead of reading null futures.
                    throw new IllegalStateException("Error while initializing Configuration", e);
                }
            }
        });
    }

    /**
     * Uses two cache layers. Within 15 minutes of the last save, the outer layer applies the
     * cached copy through setFromCache. After that, the inner layer (ignoreExpiration true)
     * applies any value ever saved as the default and waits for a Firebase refresh. The result is
     * then the accessor's current settings, which the outer layer saves again.
     */
    private ListenableFuture<AppSettings> initAppSettings() throws ExecutionException, InterruptedException {
        return tempCache.getOr(AppSettings.class, new GetFreshValue<AppSettings>() {
            @Override
            public ListenableFuture<AppSettings> get() throws ExecutionException, InterruptedException {
                // With ignoreExpiration set, any earlier save is used however old it is; only a
                // first run with nothing saved fetches from Firebase directly.
                ListenableFuture<AppSettings> appSettingsFuture = tempCache.getOr(AppSettings.class, new GetFreshValue<AppSettings>() {
                    @Override
                    public ListenableFuture<AppSettings> get() throws ExecutionException, InterruptedException {
                        return Firebase.initAppSettings();
                    }
                }, new ApplyFromCache<AppSettings>() {
                    @Override
                    public void apply(AppSettings value) {
                        // The stale copy is installed as the default first, so settings remain
                        // available if the refresh that follows fails, which is only logged.
                        AppSettingsAccessor.setDefaultSettings(value);
                        try {
                            Firebase.initAppSettings().get();
                        } catch (InterruptedException | ExecutionException e) {
                            LogF.e(TAG, "Error while initializing AppSettings", e);
                        }
                    }
                }, true);
                return ListenableFuturePool.transformFuture(appSettingsFuture, new Function<AppSettings, AppSettings>() {
                    @Override
                    public AppSettings apply(AppSettings input) {
                        // The input is dropped and the accessor's settings are returned, so either
                        // branch of the inner layer yields the same current object.
                        return AppSettingsAccessor.getAppSettings();
                    }
                });
            }
        }, new ApplyFromCache<AppSettings>() {
            @Override
            public void apply(AppSettings value) {
                AppSettingsAccessor.setFromCache(value);
            }
        });
    }

    /**
     * Single layer: a cached value within 15 minutes is applied directly; otherwise the settings
     * are fetched from Firebase and cached.
     */
    private ListenableFuture<LSGSettings> initLSGSettings() throws ExecutionException, InterruptedException {
        return tempCache.getOr(LSGSettings.class, new GetFreshValue<LSGSettings>() {
            @Override
            public ListenableFuture<LSGSettings> get() throws ExecutionException, InterruptedException {
                return Firebase.initLSGSettings();
            }
        }, new ApplyFromCache<LSGSettings>() {
            @Override
            public void apply(LSGSettings value) {
                LSGSettingsAccessor.setFromCache(value);
            }
        });
    }

    /**
     * Follows the same two-layer pattern as initAppSettings, with analytics settings and their
     * accessor in place of app settings.
     */
    private ListenableFuture<AnalyticsSettings> initAnalyticsSettings() throws ExecutionException, InterruptedException {
        return tempCache.getOr(AnalyticsSettings.class, new GetFreshValue<AnalyticsSettings>() {
            @Override
            public ListenableFuture<AnalyticsSettings> get() throws ExecutionException, InterruptedException {
                ListenableFuture<AnalyticsSettings> analyticsSettingsFuture = tempCache.getOr(AnalyticsSettings.class, new GetFreshValue<AnalyticsSettings>() {
                    @Override
                    public ListenableFuture<AnalyticsSettings> get() throws ExecutionException, InterruptedException {
                        return Firebase.initAnalyticsSettings();
                    }
                }, new ApplyFromCache<AnalyticsSettings>() {
                    @Override
                    public void apply(AnalyticsSettings value) {
                        AnalyticsSettingsAccessor.setDefaultSettings(value);
                        try {
                            Firebase.initAnalyticsSettings().get();
                        } catch (InterruptedException | ExecutionException e) {
                            LogF.e(TAG, "Error while initializing AnalyticsSettings", e);
                        }
                    }
                }, true);

                return ListenableFuturePool.transformFuture(analyticsSettingsFuture, new Function<AnalyticsSettings, AnalyticsSettings>() {
                    @Override
                    public AnalyticsSettings apply(AnalyticsSettings input) {
                        return AnalyticsSettingsAccessor.getAnalyticsSettings();
                    }
                });
            }
        }, new ApplyFromCache<AnalyticsSettings>() {
            @Override
            public void apply(AnalyticsSettings value) {
                AnalyticsSettingsAccessor.setFromCache(value);
            }
        });
    }

    /**
     * Follows the same two-layer pattern; geoEndpoint comes from LSG settings. The inner cached
     * layer only reuses the stored country code as a default before calling init on the endpoint
     * again.
     */
    private ListenableFuture<GeoApi> initGeoApi(final String geoEndpoint) throws ExecutionException, InterruptedException {
        LogF.i(TAG, "initGeoApi");
        return tempCache.getOr(GeoApi.class, new GetFreshValue<GeoApi>() {
            @Override
            public ListenableFuture<GeoApi> get() throws ExecutionException, InterruptedException {
                ListenableFuture<GeoApi> geoApiFuture = tempCache.getOr(GeoApi.class, new GetFreshValue<GeoApi>() {
                    @Override
                    public ListenableFuture<GeoApi> get() throws ExecutionException, InterruptedException {
                        return GeoApi.getInstance().init(geoEndpoint);
                    }
                }, new ApplyFromCache<GeoApi>() {
                    @Override
                    public void apply(GeoApi value) {
                        GeoApi.setDefaultCountryCode(value.getCountryCode());
                        try {
                            GeoApi.getInstance().init(geoEndpoint).get();
                        } catch (InterruptedException | ExecutionException e) {
                            LogF.e(TAG, "Error while initializing GeoApi", e);
                        }
                    }
                }, true);
                return ListenableFuturePool.transformFuture(geoApiFuture, new Function<GeoApi, GeoApi>() {
                    @Override
                    public GeoApi apply(GeoApi input) {
                        // The shared GeoApi singleton is the result whichever branch ran.
                        return GeoApi.getInstance();
                    }
                });
            }
        }, new ApplyFromCache<GeoApi>() {
            @Override
            public void apply(GeoApi value) {
                LogF.i(TAG, "Set GeoAPI from cache");
                // Within the 15-minute window no request is made; the cached GeoApi is handed to
                // setFromCache as it is.
                GeoApi.setFromCache(value);
            }
        });
    }

    /**
     * Synchronized so concurrent first callers share one chain. Its apply runs only after
     * initFuture completes, so the load fields are assigned by then. If initFuture failed, the
     * returned future fails without running apply.
     */
    public synchronized ListenableFuture<Void> getMandatoryApisFuture() {
        if (mandantoryApiFuture == null) {
            mandantoryApiFuture = ListenableFuturePool.transformFuture(initFuture, new Function<Object, Void>() {
                @Override
                public Void apply(Object input) {
                    // All five bounded waits start together, so they overlap; the total is about 5
                    // s rather than 25 s. A timed-out wait completes normally after logging a
                    // warning.
                    ListenableFuture<?> waitOnLSGRules = ListenableFuturePool.asyncWait(initLSGRulesFuture, "initLSGRulesFuture", 5, TimeUnit.SECONDS);
                    ListenableFuture<?> waitOnLSGSettings = ListenableFuturePool.asyncWait(initLSGSettingsFuture, "initLSGSettingsFuture", 5, TimeUnit.SECONDS);
                    ListenableFuture<?> waitOnAnalytics = ListenableFuturePool.asyncWait(initAnalyticsSettings, "initAnalyticsSettings", 5, TimeUnit.SECONDS);
                    ListenableFuture<?> waitOnGEOApiFuture = ListenableFuturePool.asyncWait(initGeoApi, "initGeoApi", 5, TimeUnit.SECONDS);
                    ListenableFuture<?> waitOnLSGFuture = ListenableFuturePool.asyncWait(initLSGFuture, "initLSGFuture", 5, TimeUnit.SECONDS);

                    try {
                        // App settings have no timeout; this get waits until they finish. Without
                        // them (none cached and the read failed) no ad can be set up, so the
                        // mandatory APIs fail.
                        if (ConfigManager.this.initAppSettingsFuture.get() == null) {
                            // Thrown outside the caught exception types, so it fails
                            // mandantoryApiFuture rather than returning null.
                            throw new IllegalStateException("AppSettings couldn't be loaded");
                        }
                        // These gets only wait for the 5-second watchers; a load that times out or
                        // fails does not stop the flag from being set.
                        waitOnLSGRules.get();
                        waitOnLSGSettings.get();
                        waitOnAnalytics.get();
                        waitOnGEOApiFuture.get();
                        waitOnLSGFuture.get();
                    } catch (InterruptedException | ExecutionException e) {
                        // A failed app settings load (ExecutionException) also ends here: the
                        // future completes normally but the loaded flag stays false.
                        LogF.w(TAG, "Something went wrong while waiting on APIs", e);
                        return null;
                    }

                    LogF.i(TAG, "mandantoryApisLoaded!");
                    mandantoryApisLoaded = true;
                    return null;
                }
            });
        }
        return mandantoryApiFuture;
    }

    /**
     * These getters go straight to the Firebase object set in init, so they need the init task to
     * have reached that assignment.
     */
    public LSG getLSG() {
        return firebase.getLSG();
    }

    public LSGRules getLSGRules() {
        return firebase.getLSGRules();
    }

    public AppSettings getAppSettings() {
        return firebase.getAppSettings();
    }

    public AnalyticsSettings getAnalyticsSettings() {
        return firebase.getAnalyticsSettings();
    }

    public LSGSettings getLSGSettings() {
        return firebase.getLSGSettings();
    }

    public String getCountryCode() throws ExecutionException, InterruptedException {
        // Reads the GeoApi singleton, whether it was filled from cache or by a fresh lookup.
        return GeoApi.getInstance().getCountryCode();
    }

    public GeoApiI getGeoApi() {
        return GeoApi.getInstance();
    }

    public boolean mandantoryApisLoaded() {
        return mandantoryApisLoaded;
    }
}
