/*
 * Loads analytics settings once from a database node into an object seeded with optional defaults.
 * The init task stores that object in _settings before the read finishes. The listener is given
 * the same object, so getAnalyticsSettings can return it while it is still being filled. With no
 * defaults the task waits without limit; otherwise it waits five seconds.
 */
package com.norrara.sdk.firebase.globalaccessors;

import com.norrara.sdk.concurrent.ListenableFuturePool;
import com.norrara.sdk.firebase.listeners.AnalyticsSettingsSingleEventListener;
import com.norrara.sdk.firebase.models.AnalyticsSettings;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.database.DatabaseReference;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class AnalyticsSettingsAccessor {

  private static final String TAG = AppTag.getAppTag();
  private static ListenableFuture<AnalyticsSettings> future;

  private static AnalyticsSettings _settings;
  /**
   * Must be set before init's task runs, because it decides both the seed values and whether the
   * wait is bounded.
   */
  private static AnalyticsSettings _defaultSettings;

  public static void setDefaultSettings(AnalyticsSettings analyticsSettings) {
    _defaultSettings = analyticsSettings;
  }

  public static synchronized ListenableFuture<AnalyticsSettings> init(final DatabaseReference ref) {
    if (future == null) {
      future= ListenableFuturePool.get().submit(new Callable<AnalyticsSettings>() {
        @Override
        public AnalyticsSettings call() throws Exception {
          final AnalyticsSettings settings = new AnalyticsSettings(_defaultSettings);
          // With null defaults there is nothing useful to fall back on, so the task waits without
          // limit. With defaults it waits at most five seconds.
          boolean forceToWaitOnNewSettings = _defaultSettings == null;
          _settings = settings;

          final AnalyticsSettingsSingleEventListener analyticsSettingsSingleEventListener = new AnalyticsSettingsSingleEventListener(settings);

          ref.addListenerForSingleValueEvent(analyticsSettingsSingleEventListener);

          if(forceToWaitOnNewSettings) {
            analyticsSettingsSingleEventListener.await();
          } else {
            // A false result means the five seconds ran out. The object is returned anyway, and
            // the log reports whether the global tracker is still null.
            boolean didWait = analyticsSettingsSingleEventListener.await(5, TimeUnit.SECONDS);

            if (!didWait) {
              LogF.w(TAG, "Didn't wait for AnalyticsSettingsListener, stick to " +
                  "empty/default AppSettings ("
                  + ((settings.getGlobal_tracker() == null)
                  ? "empty)"
                  : "not empty)"));
            }
          }

          return settings;
        }
      });
    }

    return future;
  }

  /**
   * Replaces _settings and leaves the future untouched. The init task assigns _settings only when
   * it starts, so a cache value set after that point stays in place.
   */
  public static void setFromCache(AnalyticsSettings settings) {
    _settings = settings;
    LogF.i(TAG, "AnalyticsSettings were set from Cache");
  }

  public static AnalyticsSettings getAnalyticsSettings() {
    return _settings;
  }
}
