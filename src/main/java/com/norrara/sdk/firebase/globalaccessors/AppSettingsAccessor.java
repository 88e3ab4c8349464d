/*
 * Loads app settings once by reading a shared defaults node and a per-app node in parallel, both
 * into one object seeded from optional defaults. A helper task waits for both reads, processes the
 * last snapshot and then releases a latch. The main task waits on that helper with or without a
 * limit, initialises attribution, applies the affiliate id and publishes the result.
 */
package com.norrara.sdk.firebase.globalaccessors;

import com.norrara.sdk.SDK;
import com.norrara.sdk.concurrent.ListenableFuturePool;
import com.norrara.sdk.firebase.listeners.AppSettingsSingleEventListener;
import com.norrara.sdk.firebase.listeners.DefaultSettingsSingleEventListener;
import com.norrara.sdk.firebase.models.AppSettings;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.database.DatabaseReference;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AppSettingsAccessor {

  private static final String TAG = AppTag.getAppTag();
  private static ListenableFuture<AppSettings> _future;

  private static AppSettings _appSettings;
  /**
   * Must be set before the task runs, because null here makes the wait unbounded.
   */
  private static AppSettings _defaultSettings;

  public static void setDefaultSettings(AppSettings appSettings) {
    _defaultSettings = appSettings;
  }

  /**
   * Synchronized, and it returns early once _future exists, so only the first call's references
   * are ever read.
   */
  public static synchronized ListenableFuture<AppSettings> init(final DatabaseReference appDefaultRef, final DatabaseReference appSettingsRef) {


    if (_future != null) {
      return _future;
    }

    _future = ListenableFuturePool.get().submit(new Callable<AppSettings>() {
      @Override
      public AppSettings call() throws Exception {
        // Both listeners write into this same object, so per-app values and defaults end up in one
        // instance.
        final AppSettings appSettings = new AppSettings(_defaultSettings);
        boolean forceToWaitOnNewSettings = _defaultSettings == null;

        final DefaultSettingsSingleEventListener defaultSettingsListener = new DefaultSettingsSingleEventListener(appSettings);
        final AppSettingsSingleEventListener appSettingsListener = new AppSettingsSingleEventListener(appSettings);
        // The latch has a count of one, and the helper counts it down only after both awaits and
        // the processing step. The bounded wait therefore covers both reads plus processing.
        final CountDownLatch firebaseResponses = new CountDownLatch(1);


        // Both reads start before any waiting, so they run concurrently.
        appDefaultRef.addListenerForSingleValueEvent(defaultSettingsListener);
        appSettingsRef.addListenerForSingleValueEvent(appSettingsListener);

        ListenableFuture<Boolean> responses = ListenableFuturePool.get().submit(new Callable<Boolean>() {
          @Override
          public Boolean call() throws Exception {

            // processLastDataSnapShot() has to run after both listeners have received their data,
            // so both listeners are awaited first
            defaultSettingsListener.await();
            appSettingsListener.await();
            appSettingsListener.processLastDataSnapShot();
            firebaseResponses.countDown();

            return null;
          }
        });


        // Without defaults the wait is unbounded, on the helper itself, so a cancelled read fails
        // this task too; otherwise after five seconds the task continues with the partly filled
        // object while the helper may still write into it.
        if(forceToWaitOnNewSettings) {
          responses.get();
        } else {
          // For example, with defaults present and reads taking seven seconds, this returns false
          // after five. The log then uses the uuid to tell whether anything has been filled yet.
          boolean didWait = firebaseResponses.await(5, TimeUnit.SECONDS);

          if (!didWait) {
            LogF.w(TAG, "Didn't wait for AppSettingsListeners, stick to " +
                "default AppSettings ("
                + ((appSettings.getUuid() == null)
                ? "empty)"
                : "not empty)"));
          }
        }

        LogF.i(TAG, "Initializing AttributionManager");
        // Runs after the wait whatever its outcome. A non-null affiliate id from attribution
        // overrides the aid in the settings.
        SDK.getInstance().getAttribution().init();

        String aid = SDK.getInstance().getAttribution().getAffId();

        if (aid != null) {
          appSettings.setAid(aid);
        }

        // Published only at the end of the task, so getAppSettings returns null, or a cached
        // value, until then.
        _appSettings = appSettings;

        return appSettings;
      }
    });

    return _future;
  }

  /**
   * If this is called before the init task finishes, the task's final assignment overwrites the
   * cached value.
   */
  public static void setFromCache(AppSettings settings) {
    _appSettings = settings;

    LogF.i(TAG, "Appsettings were set from Cache");
  }

  public static AppSettings getAppSettings() {
    return _appSettings;
  }



}
