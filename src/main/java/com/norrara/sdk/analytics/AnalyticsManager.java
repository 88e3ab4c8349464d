/*
 * Sets up three Google Analytics trackers and sends screen views, events and exception hits
 * through them once SDK configuration is ready. The constructor chains tracker creation onto the
 * config's mandatory APIs future. init then chains a step that marks each tracker to start a new
 * session. Each tracking method runs its work as a further step after that initFuture. Tracker
 * objects, custom dimensions and the new-session flag live on the Trackers enum constants, which
 * all callers share. Each hit builder gets the session flag and custom dimensions applied before
 * it is sent under a common lock.
 */
package com.norrara.sdk.analytics;

import com.norrara.sdk.SDK;
import com.norrara.sdk.affiliate.Campaign;
import com.norrara.sdk.concurrent.ListenableFuturePool;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;

public class AnalyticsManager {

  /**
   * One lock around every send, so the screen name set on a shared tracker is the one sent with
   * that view hit.
   */
  private static final Object trackingLock = new Object();
  private static final String TAG = AppTag.getAppTag();
  private static AnalyticsManager instance;
  /**
   * creatingInstanceFuture completes after the trackers exist, and initFuture after the session
   * flags are set; tracking calls hang off initFuture.
   */
  private static ListenableFuture creatingInstanceFuture = null;
  private static ListenableFuture initFuture = null;
  private GoogleAnalytics analytics;
  private SDK sdk;

  private AnalyticsManager() {
    // Nothing here runs until the mandatory APIs future completes, so the trackers stay null until
    // the config is available.
    creatingInstanceFuture = ListenableFuturePool.transformFuture(SDK.getInstance().getConfig().getMandatoryApisFuture(), new Function<Object, Object>() {

      @Override
      public Object apply(Object o) {

        sdk = SDK.getInstance();

        analytics = GoogleAnalytics.getInstance(sdk.getContext());

        // The local dispatch period is in seconds, so queued hits are sent about once a minute.
        analytics.setLocalDispatchPeriod(60);

        // Tracking id and sampling rate come from suppliers, so setTracker reads them only after
        // it has checked that the settings objects exist.
        setTracker(Trackers.APP_TRACKER, new TrackingIdSupplier() {
          @Override
          public String get() {
            String trackingId;

            if (sdk.isTestMode()) {
              LogF.i(TAG, "TESTMODE: User Test TrackingID");
              trackingId = sdk.getConfig().getAppSettings().getTest_tracking_id();
            } else {
              trackingId = sdk.getConfig().getAppSettings().getTracking_id();
            }

            return trackingId;
          }
        }, new SamplingRateSupplier() {
          @Override
          public int get() {
            // The app tracker samples every hit; the two global trackers take their rates from the
            // analytics settings.
            return 100;
          }
        });

        setTracker(Trackers.GLOBAL_TRACKER, new TrackingIdSupplier() {
          @Override
          public String get() {
            return sdk.getConfig().getAnalyticsSettings().getGlobal_tracker();
          }
        }, new SamplingRateSupplier() {
          @Override
          public int get() {
            return sdk.getConfig().getAnalyticsSettings().getGlobal_tracker_sampling();
          }
        });

        setTracker(Trackers.GLOBAL_TRACKER_DEBUG, new TrackingIdSupplier() {
          @Override
          public String get() {
            return sdk.getConfig().getAnalyticsSettings().getGlobal_tracker_debug();
          }
        }, new SamplingRateSupplier() {
          @Override
          public int get() {
            return sdk.getConfig().getAnalyticsSettings().getGlobal_tracker_debug_sampling();
          }
        });

        if (Trackers.APP_TRACKER.getTracker() != null) {
          // The timeout is in seconds: 3000 means 50 minutes of inactivity before a new session.
          Trackers.APP_TRACKER.getTracker().setSessionTimeout(3000);
        }

        if (Trackers.GLOBAL_TRACKER.getTracker() != null) {
          Trackers.GLOBAL_TRACKER.getTracker().setSessionTimeout(3000);// in seconds
          Trackers.GLOBAL_TRACKER.getTracker().enableExceptionReporting(true);

          ArrayList<CustomDimension> customDimensions = new ArrayList<CustomDimension>();
          // Every GLOBAL_TRACKER hit carries custom dimension 1 with the SDK version.
          customDimensions.add(new CustomDimension(1, SDK.VERSION));
          Trackers.GLOBAL_TRACKER.setCustomDimensions(customDimensions);
        }

        if (Trackers.GLOBAL_TRACKER_DEBUG.getTracker() != null) {
          Trackers.GLOBAL_TRACKER_DEBUG.getTracker().setSessionTimeout(3000);// in seconds

          ArrayList<CustomDimension> customDimensions = new ArrayList<CustomDimension>();
          // An empty list means applyCustomDimension adds nothing to debug tracker hits.
          Trackers.GLOBAL_TRACKER_DEBUG.setCustomDimensions(customDimensions);
        }

        // set CampaignParameters to GlobalTrackers
        setCampaignParametersOnTracker(Trackers.GLOBAL_TRACKER.getTracker());
        // A tracker that setTracker skipped is still null here, and setCampaignParametersOnTracker
        // ignores it; the app tracker gets no campaign values.
        setCampaignParametersOnTracker(Trackers.GLOBAL_TRACKER_DEBUG.getTracker());

        return null;
      }
    });
  }

  /**
   * Creating the instance and calling init under the class lock wires the futures once; later
   * calls just return the instance.
   */
  public synchronized static AnalyticsManager getInstance() {
    if (instance == null) {
      instance = new AnalyticsManager();
      instance.init();
    }

    return instance;

  }

  public void init() {
    if (creatingInstanceFuture != null) {
      // If creatingInstanceFuture is null, initFuture stays null and trackGamePlay only logs a
      // warning.
      initFuture = ListenableFuturePool.transformFuture(creatingInstanceFuture, new Function<Object, Object>() {

        @Override
        public Object apply(Object o) {
          // These flags make the first hit of each tracker after init start a new session;
          // setGlobalStateOnHitBuilder clears them.
          Trackers.APP_TRACKER.startNewSession = true;
          Trackers.GLOBAL_TRACKER.startNewSession = true;
          Trackers.GLOBAL_TRACKER_DEBUG.startNewSession = true;

          return null;
        }
      });
    }
  }

  private void setTracker(Trackers faTracker, TrackingIdSupplier trackingIdSupplier, SamplingRateSupplier samplingRateSupplier) {
    // Without analytics settings no tracker is created and the enum keeps null, which each
    // tracking method checks before sending.
    if (sdk.getConfig().getAnalyticsSettings() != null) {
      // With no app settings the supplier is not called and the id is null. A missing id is only
      // logged, and a tracker is still created with it.
      final String trackingId = sdk.getConfig().getAppSettings() == null
        ? null
        : trackingIdSupplier.get();
      if (trackingId == null || trackingId.isEmpty()) {
        LogF.i(TAG, faTracker.getName() + ": trackingId is missing");
      }
      Tracker tracker = analytics.newTracker(trackingId);

      final int samplingRate = samplingRateSupplier.get();
      tracker.setSampleRate(samplingRate);

      faTracker.setTracker(tracker);

      LogF.i(TAG, String.format("%s set: %s (%s)", faTracker.getName(), trackingId, samplingRate));
    }
  }

  public void trackGamePlay() {
    if (initFuture == null) {
      LogF.w(TAG, "initFuture is null, couldn't trackGamePlay");
    } else {
      ListenableFuturePool.transformFuture(initFuture, new Function<Object, Object>() {

        @Override
        public Object apply(Object o) {
          // The gameplay hit needs the uuid and the affiliate id that AttributionManager copies
          // into the app settings; if either is missing, the request is skipped with a warning.
          if (sdk.getConfig().getAppSettings() == null) {
            LogF.w(TAG, "AppSettings are null, can't track gameplay");
          } else {
            String uuid = sdk.getConfig().getAppSettings().getUuid();

            if (uuid == null || uuid.isEmpty()) {
              LogF.w(TAG, "Uuid is missing, can't track gameplay");
            } else {
              String aid = sdk.getConfig().getAppSettings().getAid();

              if (aid == null || aid.isEmpty()) {
                LogF.w(TAG, "AffiliateId is missing, can't track gameplay");
              } else {
                // The uuid and aid form the last two path segments, e.g. uuid u1 and aid a7 end
                // the path in /play/hit/u1/a7.
                String trackingUrl = "https://play.norrara.com/play/hit/" + uuid + "/" + aid;
                LogF.i(TAG, "tracking url: " + trackingUrl);
                sdk.getApi().get(trackingUrl);
              }
            }
          }

          return null;
        }
      });

      // A separate step on initFuture, not chained after the gameplay request, sends a global view
      // named after the app id and the one-time install event.
      ListenableFuturePool.transformFuture(initFuture, new Function<Object, Object>() {

        @Override
        public Object apply(Object o) {

          trackView(Trackers.GLOBAL_TRACKER, sdk.getAppId());
          trackInstall();

          return null;
        }
      });
    }
  }

  public void trackView(final Trackers faTracker, final String view) {
    ListenableFuturePool.transformFuture(initFuture, new Function<Object, Object>() {

      @Override
      public Object apply(Object o) {
        Tracker tracker = faTracker.getTracker();
        // Views with a null or empty name are dropped, as are views on a tracker that was never
        // created.
        if (tracker != null && view != null && !view.isEmpty()) {
          // setScreenName changes state on the shared tracker, so setting it and sending happen in
          // one locked block.
          synchronized (trackingLock) {
            tracker.setScreenName(view);
            LogF.i(TAG, "trackView: " + view);
            tracker.send(getScreenViewBuilder(faTracker).build());
          }
        }

        return null;
      }
    });

  }

  /**
   * Short form that sends the event as an interactive hit.
   */
  public void trackEvent(Trackers faTracker, String category, String action, String label, Long value) {
    trackEvent(faTracker,
      category,
      action,
      label,
      value,
      false);
  }

  public void trackEvent(final Trackers faTracker, final String category, final String action, final String label, final Long value, final boolean nonInteractive) {
    ListenableFuturePool.transformFuture(initFuture, new Function<Object, Object>() {
      @Override
      public Object apply(Object o) {
        Tracker tracker = faTracker.getTracker();
        if (tracker != null) {
          HitBuilders.EventBuilder hitBuilder = getEventBuilder(faTracker);
          // Null arguments are left off the hit instead of being set.
          if (category != null) {
            hitBuilder.setCategory(category);
          }
          if (action != null) {
            hitBuilder.setAction(action);
          }
          if (label != null) {
            hitBuilder.setLabel(label);
          }
          if (value != null) {
            hitBuilder.setValue(value);
          }
          // Non-interaction events don't affect bounce rate in Analytics.
          hitBuilder.setNonInteraction(nonInteractive);
          LogF.i(TAG, "trackEvent:" + category + "/" + action + "/" + label + "/" + value);

          synchronized (trackingLock) {
            tracker.send(hitBuilder.build());
          }
        }

        return null;
      }
    });
  }

  public void trackException(final Trackers faTracker, final String description, final boolean isFatal) {
    ListenableFuturePool.transformFuture(initFuture, new Function<Object, Object>() {
      @Override
      public Object apply(Object o) {
        if (faTracker.getTracker() != null) {
          HitBuilders.ExceptionBuilder exceptionBuilder = getExceptionBuilder(faTracker);
          exceptionBuilder.setDescription(description);
          exceptionBuilder.setFatal(isFatal);
          LogF.i(TAG, "trackException: " + description);

          synchronized (trackingLock) {
            faTracker.getTracker().send(exceptionBuilder.build());
          }
        }

        return null;
      }
    });
  }

  /**
   * Each builder factory goes through setGlobalStateOnHitBuilder, so screen, event and exception
   * hits get the same session and dimension handling.
   */
  private HitBuilders.ExceptionBuilder getExceptionBuilder(Trackers faTracker) {
    FAExceptionBuilder builder = new FAExceptionBuilder();
    return setGlobalStateOnHitBuilder(faTracker, builder);
  }

  private HitBuilders.ScreenViewBuilder getScreenViewBuilder(Trackers faTracker) {
    FAScreenViewBuilder builder = new FAScreenViewBuilder();
    return setGlobalStateOnHitBuilder(faTracker, builder);
  }

  private FAEventBuilder getEventBuilder(Trackers faTracker) {
    FAEventBuilder builder = new FAEventBuilder();
    return setGlobalStateOnHitBuilder(faTracker, builder);
  }

  /**
   * Only the first hit built after init for a tracker gets setNewSession. The flag is checked and
   * cleared under a lock on the tracker name, so two concurrent hits can't both start a session.
   * Custom dimensions are then added to every hit, not only the first.
   */
  private <T extends FaBuilder> T setGlobalStateOnHitBuilder(Trackers faTracker, T hitBuilder) {
    synchronized (faTracker.getName()) {
      if (faTracker.startNewSession) {
        LogF.i(TAG, "Starting new Tracker Session: " + faTracker.getName());
        faTracker.startNewSession = false;
        hitBuilder = (T) hitBuilder.setNewSession();
      }
    }
    return (T) faTracker.applyCustomDimension(hitBuilder);
  }

  private void setCampaignParametersOnTracker(Tracker tracker) {
    if (tracker != null) {
      Campaign campaignSettings = Campaign.getInstance(sdk.getContext());
      // The keys are Measurement Protocol campaign parameters: id, name, content, medium, source
      // and keyword.
      tracker.set("&ci", campaignSettings.getUtm_id());
      tracker.set("&cn", campaignSettings.getUtm_campaign());
      tracker.set("&cc", campaignSettings.getUtm_content());
      tracker.set("&cm", campaignSettings.getUtm_medium());
      tracker.set("&cs", campaignSettings.getUtm_source());
      tracker.set("&ck", campaignSettings.getUtm_term());
    }
  }

  /**
   * Sends the install event only while the stored flag is false. The flag is set and persisted
   * before the event is queued, so later trackGamePlay calls find it already tracked.
   */
  private void trackInstall() {
    Campaign campaignSettings = Campaign.getInstance(sdk.getContext());
    if (!campaignSettings.isInstallTracked()) {
      LogF.i(TAG, "Tracking Campaign install event");
      campaignSettings.trackInstall(sdk.getContext());
      // The event label is the app id, and no value is attached.
      trackEvent(Trackers.GLOBAL_TRACKER, "Game", "Install", sdk.getAppId(), null);
    } else {
      LogF.i(TAG, "Campaign install event was already tracked");
    }
  }

  /**
   * Each constant holds mutable state shared by the whole process: its tracker, the new-session
   * flag and its custom dimensions.
   */
  public enum Trackers {

    APP_TRACKER("APP_TRACKER"),
    GLOBAL_TRACKER("GLOBAL_TRACKER"),
    GLOBAL_TRACKER_DEBUG("GLOBAL_TRACKER_DEBUG");

    /**
     * init sets this to true, and the first hit built for this tracker sets it back to false.
     */
    boolean startNewSession = false;
    String name;
    Tracker tracker;
    ArrayList<CustomDimension> customDimensions;

    Trackers(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public Tracker getTracker() {
      return tracker;
    }

    private void setTracker(Tracker tracker) {
      this.tracker = tracker;
    }


    public void setCustomDimensions(ArrayList<CustomDimension> customDimensions) {
      this.customDimensions = customDimensions;
    }

    /**
     * Adds dimensions in list order; a null list leaves the builder unchanged.
     */
    public FaBuilder applyCustomDimension(FaBuilder hitBuilder) {
      if (customDimensions != null) {
        for (CustomDimension dim : customDimensions) {
          hitBuilder.setCustomDimension(dim.index, dim.value);
        }
      }

      return hitBuilder;
    }

  }

  /**
   * An index and value pair that applyCustomDimension sets on each hit of the tracker that holds
   * it.
   */
  public static class CustomDimension {

    public int index;
    public String value;

    CustomDimension(int index, String value) {
      this.index = index;
      this.value = value;
    }
  }

}
