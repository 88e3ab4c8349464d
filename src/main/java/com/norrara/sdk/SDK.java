/*
 * Serves as the app's Application and as the process-wide SDK singleton. The constructor records
 * the instance and registers activity lifecycle callbacks. The two init methods then add
 * context-level setup (UI handler and orientation listener) and the app id with its test flag,
 * each applied once. Lifecycle callbacks count started activities and remember when one last
 * paused or stopped, so a return to the foreground after more than 300 seconds restarts analytics
 * and resets the ad count. The orientation listener reinitializes ads on orientation changes once
 * the mandatory APIs are loaded, and the getters create or look up the shared helpers.
 */
package com.norrara.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.OrientationEventListener;

import com.norrara.sdk.ads.AdManager;
import com.norrara.sdk.affiliate.AttributionManager;
import com.norrara.sdk.analytics.AnalyticsManager;
import com.norrara.sdk.config.ConfigManager;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.ApiClient;
import com.norrara.sdk.utils.AppTag;
import com.norrara.sdk.utils.CacheUtil;

import java.util.concurrent.CountDownLatch;

public class SDK extends Application {

    public static final String VERSION = "2.2.1";

    private static final String TAG = AppTag.getAppTag();

    private static final int DURATION_OF_INACTIVITY_UNTIL_NEW_SESSION = 300; // in Seconds
    /**
     * Set once when the class loads, on the elapsed-realtime clock, which keeps counting during
     * deep sleep.
     */
    private static final long TIME_APP_STARTED_MS = SystemClock.elapsedRealtime();
    /**
     * Written only by the constructor, so every static access assumes the system has already
     * created this Application.
     */
    private static SDK instance = null;

    private ApiClient apiClient;
    private CacheUtil cache;
    private OrientationEventListener orientationEventListener;
    private String appId;
    private boolean isTestMode;
    private Handler uiThreadHandler;

    private boolean initCalled = false;
    private boolean initAppCalled = false;
    /**
     * Starts at count 1, so the first app-settings init releases every waiting thread, and later
     * waiters pass at once.
     */
    private CountDownLatch initAppCalledLatch = new CountDownLatch(1);
    private long timeWhenAnActivityWasPausedStoppedLast = 0;

    private int activityCounter = 0;
    /**
     * -1 equals no configuration orientation. The field is updated on every reading, even before
     * initialization, so ads are reinitialized only on a real change seen after that.
     */
    private int lastOrientation = -1;

    public SDK() {
        super();
        instance = this;
        registerLifeCycleCallbacks();
        LogF.i(TAG, "CONSTRUCTOR");
    }

    public static SDK getInstance() {
        return instance;
    }

    public synchronized void init(final Context context) {
        // A repeat call only logs, so the handler and the listener are created once.
        if (initCalled) {
            LogF.i(TAG, "SDK is already initialized.");
        } else {
            initCalled = true;

            uiThreadHandler = new UiThreadHandler(getApplicationContext());

            registerOrientationEventListener();
        }
    }

    /**
     * Not synchronized, unlike the context init; the caller NorraraGameServices.init holds its own
     * lock.
     */
    public void init(String appId, Boolean isTestMode) {
        // Only the first call's id and test flag are kept. Later calls, including
        // NorraraGameServices.init with a different publisher id, only log.
        if (initAppCalled) {
            LogF.i(TAG, "SDK is already initialized with App Settings.");
        } else {
            this.appId = appId;
            this.isTestMode = isTestMode;

            initAppCalled = true;
            initAppCalledLatch.countDown();
        }
    }

    public CountDownLatch getInitAppCalledLatch() {
        return initAppCalledLatch;
    }

    private void registerOrientationEventListener() {
        orientationEventListener = new OrientationEventListener(
                this.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {

                // The sensor fires on small angle changes. Comparing the configuration orientation
                // instead limits ads.init() to real switches, for example one call per turn from
                // portrait to landscape.
                int currentOrientation = getApplicationContext().getResources().getConfiguration().orientation;

                if (initAppCalled && getConfig().mandantoryApisLoaded()) {
                    if (currentOrientation != lastOrientation) {
                        LogF.i(TAG, "ORIENTATION CHANGE");
                        getAds().init();
                    }
                }
                lastOrientation = currentOrientation;
            }
        };
        orientationEventListener.enable();
    }

    private void enableOrientationListener() {
        if (orientationEventListener != null) {
            orientationEventListener.enable();
        }
    }

    private void disableOrientationListener() {
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    private void registerLifeCycleCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LogF.i(TAG, "LifeCycle onActivityCreated: " + getCompleteName(activity));
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Paired with the decrement on stop, so this counts started activities. Moving
                // between two activities lifts it to 2, because the new activity starts before the
                // old one stops.
                activityCounter++;
                LogF.i(TAG, "LifeCycle onActivityStarted: " + getCompleteName(activity));
                if (isTimelimitWhileApplicatonWasInBackgroundExceeded()
                        && initAppCalled
                        && getConfig().mandantoryApisLoaded()) {
                    // Only the step from zero started activities to one counts as a return from
                    // the background, so starting a second activity never opens a new session.
                    if (activityCounter == 1) {
                        LogF.i(TAG, "Timelimit while Application was in Background got Exceeded");
                        SDK.getInstance().getAnalytics().init();
                        SDK.getInstance().getAnalytics().trackGamePlay();
                        SDK.getInstance().getAds().resetAdCount();
                    }
                }
                LogF.i(TAG, "Activity Counter " + activityCounter);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogF.i(TAG, "LifeCycle onActivityResume: " + getCompleteName(activity));
                enableOrientationListener();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogF.i(TAG, "LifeCycle onActivityPaused: " + getCompleteName(activity));
                // Written on both pause and stop, so the background time is measured from the
                // later of the two, normally the stop.
                timeWhenAnActivityWasPausedStoppedLast = SystemClock.elapsedRealtime();
                disableOrientationListener();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                LogF.i(TAG, "LifeCycle onActivityStopped: " + getCompleteName(activity));
                timeWhenAnActivityWasPausedStoppedLast = SystemClock.elapsedRealtime();
                activityCounter--;
                LogF.i(TAG, "Activity Counter " + activityCounter);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                LogF.i(TAG, "LifeCycle onActivitySaveInstanceState: " + getCompleteName(activity));
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LogF.i(TAG, "LifeCycle onActivityDestroyed: " + getCompleteName(activity));
            }

            private String getCompleteName(Activity activity) {
                // A local class name without a dot gets the package name prefixed, so
                // "MainActivity" becomes the package plus ".MainActivity".
                return activity.getLocalClassName().contains(".")
                        ? activity.getLocalClassName()
                        : activity.getPackageName() + "." + activity.getLocalClassName();
            }
        });
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public Handler getUiThreadHandler() {
        return uiThreadHandler;
    }

    /**
     * Synchronized so concurrent first calls share one ApiClient; getCache follows the same
     * pattern.
     */
    public synchronized ApiClient getApi() {
        if (apiClient == null) {
            apiClient = new ApiClient();
        }
        return apiClient;
    }

    public synchronized CacheUtil getCache() {
        if (cache == null) {
            cache = new CacheUtil(getApplicationContext());
        }
        return cache;
    }

    public AdManager getAds() {
        return AdManager.getInstance();
    }

    public AnalyticsManager getAnalytics() {
        return AnalyticsManager.getInstance();
    }

    public synchronized AttributionManager getAttribution() {
        return AttributionManager.getInstance();
    }

    public ConfigManager getConfig() {
        return ConfigManager.getInstance();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public void setTestMode(boolean testMode) {
        isTestMode = testMode;
    }

    /**
     * Example: a last stop at 1,000 ms and a start at 302,000 ms give 301.0 s, which is above 300,
     * so the result is true. A stored 0 means no activity has paused yet, so the result is false.
     */
    private boolean isTimelimitWhileApplicatonWasInBackgroundExceeded() {
        if (timeWhenAnActivityWasPausedStoppedLast != 0) {
            double durationAsDouble = (SystemClock.elapsedRealtime() - timeWhenAnActivityWasPausedStoppedLast) / 1000.0;
            if (durationAsDouble > DURATION_OF_INACTIVITY_UNTIL_NEW_SESSION) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static long getMillisWhenAppStarted() {
        return TIME_APP_STARTED_MS;
    }

    public interface ConfigCallback {
        void onConfigLoaded(Boolean success);
    }
}
