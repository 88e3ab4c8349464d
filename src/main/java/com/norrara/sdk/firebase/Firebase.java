/*
 * Loads several groups of remote settings from the realtime database and hands each one back as a
 * future. getInstance creates one shared instance on a pool thread. Each init method passes that
 * future and a function to ListenableFuturePool.transformFuture. The function builds a path under
 * the "fgs_android" root and blocks on the matching accessor's own init future. If that fails, it
 * falls back to whatever value the accessor already holds. Accessors keep the loaded values in
 * static fields, and the instance getters only read those fields.
 */
package com.norrara.sdk.firebase;

import com.norrara.sdk.SDK;
import com.norrara.sdk.concurrent.ListenableFuturePool;
import com.norrara.sdk.firebase.globalaccessors.AnalyticsSettingsAccessor;
import com.norrara.sdk.firebase.globalaccessors.AppSettingsAccessor;
import com.norrara.sdk.firebase.globalaccessors.LSGAccessor;
import com.norrara.sdk.firebase.globalaccessors.LSGRulesAccessor;
import com.norrara.sdk.firebase.globalaccessors.LSGSettingsAccessor;
import com.norrara.sdk.firebase.models.AnalyticsSettings;
import com.norrara.sdk.firebase.models.AppSettings;
import com.norrara.sdk.firebase.models.LSG;
import com.norrara.sdk.firebase.models.LSGRules;
import com.norrara.sdk.firebase.models.LSGSettings;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.norrara.sdk.utils.DeviceInfo;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class Firebase {

  /**
   * Path segments are joined with "/". For example, an app id "abc" gives "fgs_android/apps/abc"
   * for the per-app node and "fgs_android/defaults" for the shared defaults.
   */
  private final static String ROOT_KEY            = "fgs_android";
  private final static String APP_CONFIG_ROOT_KEY = "apps";
  private final static String APP_DEFAULT_CONFIG_ROOT_KEY = "defaults";
  private final static String LSG_ROOT_KEY        = "lsg_v1";
  private final static String LSG_RULES_ROOT_KEY = "lsg_rules";
  private final static String LSG_SETTINGS_ROOT_KEY = "lsg_settings";

  private final static String ANALYTICS_SETTINGS_KEY = "analytics";

  private final static String TAG             = AppTag.getAppTag();

  /**
   * Holds the one creation task and is never cleared. Every caller therefore shares its outcome,
   * including an exception thrown while constructing.
   */
  private static ListenableFuture<Firebase> instance;

  private String appId;
  private FirebaseDatabase database;

  /**
   * The app id and context come from the SDK singleton, so it must be set up before the first
   * getInstance call. The FirebaseAnalytics.getInstance result is discarded; the call is made only
   * to create the analytics instance for this context.
   */
  private Firebase() {
    this.appId = SDK.getInstance().getAppId();
    this.database = FirebaseDatabase.getInstance();

    FirebaseAnalytics.getInstance(SDK.getInstance().getContext());
    LogF.i(TAG, "Firebase Constructor DONE.");
  }

  /**
   * Synchronized so that concurrent first callers see the same task instead of each submitting
   * one. Construction runs on a pool thread, so this returns at once with a future.
   */
  public static synchronized ListenableFuture<Firebase> getInstance(){
    if (instance == null){
      instance = ListenableFuturePool.get().submit(new Callable<Firebase>() {
        @Override
        public Firebase call() throws Exception {
          return new Firebase();
        }
      });
    }

    return instance;
  }
  /**
   * Builds the default and per-app references and waits on AppSettingsAccessor.init inside the
   * function. The waiting happens on whichever thread runs the function, not in this method's own
   * body.
   */
  public static ListenableFuture<AppSettings> initAppSettings() throws ExecutionException, InterruptedException {
    return ListenableFuturePool.transformFuture(getInstance(), new Function<Firebase, AppSettings>() {

      @Override
      public AppSettings apply(Firebase fb) {

        DatabaseReference appDefaultRef = fb.database.getReference(String.format("%s/%s", ROOT_KEY, APP_DEFAULT_CONFIG_ROOT_KEY));
        DatabaseReference appSettingsRef = fb.database.getReference(String.format("%s/%s/%s", ROOT_KEY, APP_CONFIG_ROOT_KEY, fb.appId));

        AppSettings appSettings;

        try {
          // get() blocks until the accessor's task finishes. The accessor keeps its first future,
          // so a second call here reuses the first load rather than reading the database again.
          appSettings = AppSettingsAccessor.init(appDefaultRef, appSettingsRef).get();
        } catch (InterruptedException | ExecutionException e) {
          LogF.e(TAG, "AppSettingsAccessor Error", e);
          // On failure the result is the accessor's current value, for example one set from cache,
          // or null. The returned future then completes normally with that value instead of
          // failing.
          appSettings = AppSettingsAccessor.getAppSettings();

          if (appSettings == null) {
            LogF.w(TAG, "AppSettings are null after calling init");
          }
        }

        return appSettings;
      }
    });
  }

  public static ListenableFuture<LSGRules> initLSGRules() throws ExecutionException, InterruptedException {
    return ListenableFuturePool.transformFuture(getInstance(), new Function<Firebase, LSGRules>() {

      @Override
      public LSGRules apply(Firebase fb) {
        // Points at "fgs_android/lsg_rules". The accessor attaches a listener that stays
        // registered after this future completes.
        DatabaseReference lsgRulesRef = fb.database.getReference(String.format("%s/%s", ROOT_KEY, LSG_RULES_ROOT_KEY));
        LSGRules lsgRules;

        try {
          lsgRules = LSGRulesAccessor.init(lsgRulesRef).get();
        } catch (InterruptedException | ExecutionException e) {
          LogF.e(TAG, "LSGRulesAccesor Error", e);
          lsgRules = LSGRulesAccessor.getLSGRules();

          if (lsgRules == null) {
            LogF.w(TAG, "LSGRules are null after calling init");
          }
        }

        return lsgRules;
      }
    });
  }

  public static ListenableFuture<LSG> initLSG() throws ExecutionException, InterruptedException {
    return ListenableFuturePool.transformFuture(getInstance(), new Function<Firebase, LSG>() {

      @Override
      public LSG apply(Firebase fb) {

        // The trailing slash is kept. The accessor appends "<country>/<category>/" as a child path
        // below this reference.
        DatabaseReference lsgRef = fb.database.getReference(String.format("%s/%s/", ROOT_KEY, LSG_ROOT_KEY));
        LSG lsg;

        try {
            // The device category from the SDK context selects which child node under the country
            // is read.
            lsg = LSGAccessor.init(lsgRef, DeviceInfo.getDeviceCategory(SDK.getInstance().getContext())).get();
        }  catch (InterruptedException | ExecutionException e) {
          LogF.e(TAG, "LSGAccessor Error", e);
          lsg = LSGAccessor.getLSG();

          if (lsg == null) {
            LogF.w(TAG, "LSG ist null after calling init");
          }
        }

        return lsg;
      }
    });
  }

  public static ListenableFuture<LSGSettings> initLSGSettings() throws ExecutionException, InterruptedException {
    return ListenableFuturePool.transformFuture(getInstance(), new Function<Firebase, LSGSettings>() {

      @Override
      public LSGSettings apply(Firebase fb) {

        DatabaseReference lsgSettingsRef = fb.database.getReference(String.format("%s/%s", ROOT_KEY, LSG_SETTINGS_ROOT_KEY));
        LSGSettings lsgSettings;

        try {
          lsgSettings = LSGSettingsAccessor.init(lsgSettingsRef).get();
        } catch (InterruptedException | ExecutionException e) {
          LogF.e(TAG, "LSGSettingsAccessor Error", e);
          lsgSettings = LSGSettingsAccessor.getLSGSettings();

          if (lsgSettings == null) {
            LogF.w(TAG, "LSGSettings are null after calling init");
          }
        }

        return lsgSettings;
      }
    });
  }
  public static ListenableFuture<AnalyticsSettings> initAnalyticsSettings() {
    return ListenableFuturePool.transformFuture(getInstance(), new Function<Firebase, AnalyticsSettings>() {

      @Override
      public AnalyticsSettings apply(Firebase fb) {

        // Points at "fgs_android/analytics". Unlike the other init methods, this one declares no
        // checked exceptions.
        DatabaseReference analyticsSettingsRef = fb.database.getReference(String.format("%s/%s", ROOT_KEY, ANALYTICS_SETTINGS_KEY));
        AnalyticsSettings analyticsSettings;

        try {
          analyticsSettings = AnalyticsSettingsAccessor.init(analyticsSettingsRef).get();
        } catch (InterruptedException | ExecutionException e) {
          LogF.e(TAG, "AnalyticsSettingsAccessor Error", e);
          analyticsSettings = AnalyticsSettingsAccessor.getAnalyticsSettings();

          if (analyticsSettings == null) {
            LogF.w(TAG, "AnalyticsSettings are null after calling init");
          }
        }

        return analyticsSettings;
      }
    });
  }

  /**
   * These getters do no database work. They return the accessors' static values, which stay null
   * until an init task or a cache setter has stored something.
   */
  public LSGRules getLSGRules() {
    return LSGRulesAccessor.getLSGRules();
  }

  public LSG getLSG() {
    return LSGAccessor.getLSG();
  }

  public AppSettings getAppSettings(){
    return AppSettingsAccessor.getAppSettings();
  }

  public AnalyticsSettings getAnalyticsSettings() {
    return AnalyticsSettingsAccessor.getAnalyticsSettings();
  }

  public LSGSettings getLSGSettings() {
    return LSGSettingsAccessor.getLSGSettings();
  }

  private class FirebaseException extends Exception {
    public FirebaseException(String msg){
      super(msg);
    }
  }
}
