/*
 * Owns a single interstitial ad for the app: it builds and loads the ad on the main thread,
 * decides whether a show request may go ahead, and opens LoadingScreenActivity, which then calls
 * reallyShowAd to display it. Listener callbacks update shared state (isShowingAd, lastAdShowed,
 * adCount and the stored callbacks), forward each event to adEvents, and start the next load after
 * every close. Each load request carries targeting values, including a rule key chosen from the
 * configured LSG data or by random sampling. setAdEvents must be called before any ad event
 * arrives, as adEvents is used without a null check.
 */
package com.norrara.sdk.ads;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.norrara.sdk.SDK;
import com.norrara.sdk.SDKCallback;
import com.norrara.sdk.analytics.AnalyticsManager;
import com.norrara.sdk.config.ConfigManager;
import com.norrara.sdk.firebase.models.LSG;
import com.norrara.sdk.firebase.models.LSGRules;
import com.norrara.sdk.firebase.models.LSGSettings;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.norrara.sdk.utils.DeviceInfo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;
import java.util.Random;

/**
 * Lazily created singleton that owns one interstitial, reloads it after each close and hands the
 * show step to LoadingScreenActivity. The ad fields are touched from main-thread callbacks.
 */
public class AdManager {
	private static final String TAG = AppTag.getAppTag();
	
	/**
	 * Created only inside the runnable posted by init, so it stays null until the main thread runs
	 * it; show requests in that window are refused as not loaded.
	 */
	private PublisherInterstitialAd interstitialAd;
	/**
	 * Set by reallyShowAd and cleared on close or by the handle reallyShowAd returns, so
	 * onAdClosed only reaches a loading screen that is still alive.
	 */
	private SDKCallback closeLoadingIndicatorCallback;
	
	private static AdManager instance = null;
	/**
	 * elapsedRealtime in milliseconds when the last ad closed; 0 means no ad has closed yet, which
	 * makes onAdOpened measure from app start instead.
	 */
	private long lastAdShowed = 0;
	/**
	 * True from an accepted showAd until the ad closes, fails to load or cannot be shown; while
	 * true, requestNewInterstitial does nothing.
	 */
	private boolean isShowingAd = false;
	private SDKCallback showAdCallback;
	/**
	 * Ads opened since the last resetAdCount, sent as the adcount targeting value and in the Show
	 * analytics label.
	 */
	private long adCount = 0;
	
	private AdEvents adEvents;
	
	private AdManager() {
		init();
	}
	
	/**
	 * synchronized so two threads calling it at once cannot build two instances, each with its own
	 * ad.
	 */
	public static synchronized AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
		
		return instance;
	}

	public void init() {
		LogF.i(TAG, "init ads");
		
		// The ad object is created and its listener set on the main looper, so listener callbacks
		// and these fields are handled on one thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				interstitialAd = new PublisherInterstitialAd(SDK.getInstance().getContext());
				
				String adUnitId;
				// Test mode uses a fixed ad unit id in place of the one from app settings.
				if (SDK.getInstance().isTestMode()) {
					adUnitId = "/6499/example/interstitial";
				} else {
					adUnitId = SDK.getInstance().getConfig().getAppSettings().getAdUnit();
				}
				
				LogF.i(TAG, "using ad unit id: " + adUnitId);
				
				interstitialAd.setAdUnitId(adUnitId);
				interstitialAd.setAdListener(new AdListener() {
				    @Override
				    public void onAdClosed() {
				      super.onAdClosed();
				      LogF.i(TAG, "onAdClosed");
				      // Closing the loading screen first and then clearing the field means a later
				      // close can't call a screen that has already finished.
				      if (closeLoadingIndicatorCallback != null) {
				    	  closeLoadingIndicatorCallback.onDone("");
				      }
				      closeLoadingIndicatorCallback = null;
				      lastAdShowed = SystemClock.elapsedRealtime();

				      adEvents.onAdClosed();
				      if (showAdCallback != null) {
				    	  showAdCallback.onDone("");
				      }

				      // Must be cleared before requestNewInterstitial, which returns early while
				      // an ad is showing.
				      isShowingAd = false;

					  requestNewInterstitial();
				    }

				    @Override
				    public void onAdFailedToLoad(int errorCode) {
				      super.onAdFailedToLoad(errorCode);
				      String error = "UNKNOWN_ERROR";
				      // Maps the error code to a name only for logging; codes outside these four
				      // are logged as UNKNOWN_ERROR.
				      switch (errorCode) {
						  case AdRequest.ERROR_CODE_INTERNAL_ERROR:
							  error = "ERROR_CODE_INTERNAL_ERROR";
							  break;
						  case AdRequest.ERROR_CODE_INVALID_REQUEST:
							  error = "ERROR_CODE_INVALID_REQUEST";
							  break;
						  case AdRequest.ERROR_CODE_NETWORK_ERROR:
							  error = "ERROR_CODE_NETWORK_ERROR";
							  break;
						  case AdRequest.ERROR_CODE_NO_FILL:
						  	  error = "ERROR_CODE_NO_FILL";
						  	  break;
					  }

					  LogF.i(TAG, "onAdFailedToLoad: errorCode: " + errorCode + " (" + error + ")");
				      adEvents.onAdFailedToLoad(errorCode);
					  // A failed load also ends any pending show, so the next showAd is not
					  // refused as already showing.
					  isShowingAd = false;
				    }

				    @Override
				    public void onAdLeftApplication() {
				      super.onAdLeftApplication();
				      LogF.i(TAG, "onAdLeftApplication");
				      adEvents.onAdLeftApplication();
				    }

				    @Override
				    public void onAdOpened() {
				      super.onAdOpened();
				      LogF.i(TAG, "onAdOpened");
				      adEvents.onAdOpened();

					  // Holds a millisecond timestamp until the division below: the app start
					  // time, or the last close once an ad has closed; for example lastAdShowed
					  // 120000 and elapsedRealtime 185500 give (185500 - 120000) / 1000 = 65
					  // seconds.
					  long secondsSinceAppStartedOrAdWasShown = SDK.getMillisWhenAppStarted();
					  if (lastAdShowed != 0) {
						  secondsSinceAppStartedOrAdWasShown = lastAdShowed;
					  }

					  LogF.i(TAG, String.valueOf(SystemClock.elapsedRealtime()));
					  LogF.i(TAG, String.valueOf(secondsSinceAppStartedOrAdWasShown));
					  secondsSinceAppStartedOrAdWasShown = (SystemClock.elapsedRealtime() - secondsSinceAppStartedOrAdWasShown) / 1000;

					  SDK.getInstance().getAnalytics().trackEvent(
						  	AnalyticsManager.Trackers.GLOBAL_TRACKER,
							"AdEvent",
							"Show",
							"Interstitial " + formatAdCount(adCount),
							Long.valueOf(secondsSinceAppStartedOrAdWasShown)
					  );

					  // Incremented after tracking, so the first opened ad is labelled "00".
					  adCount++;
				    }

				    @Override
				    public void onAdLoaded() {
				      super.onAdLoaded();
				      LogF.i(TAG, "onAdLoaded");
				      adEvents.onAdLoaded();
				    }
				});
				
				requestNewInterstitial();
			}
		});
	}

	public void setAdEvents(AdEvents events) {
		this.adEvents = events;
	}
	
	public void showAd(final boolean force, SDKCallback callback, final Activity activity) {
		LogF.i(TAG, "showAd");
		
		// A refused call answers its own caller; only the show that goes ahead keeps its callback
		// for onAdClosed, so a refusal can't take the answer of the ad that is showing.
		final SDKCallback showAdCallback = callback;
		Handler mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				String err;
				// Checks run in this order: ad object missing, ad not loaded, cooldown (skipped
				// when force is true), a show already in progress, then the activity's state; the
				// first that applies answers the callback with its message.
				if (interstitialAd == null) {
					err = "Interstitial ad not loaded";
					LogF.i(TAG, err);
					if (showAdCallback != null) {
						showAdCallback.onDone(err);
					}
				} else if (!interstitialAd.isLoaded()) {
					err = "Interstitial ad not loaded";
					LogF.i(TAG, err);
					if (showAdCallback != null) {
						showAdCallback.onDone(err);
					}
					// An unloaded ad also triggers a fresh load so a later call can succeed.
					requestNewInterstitial();
				} else if (!hasCooledDown() && !force) {
					err = "Interstitial cooldown";
					LogF.i(TAG, err);
					if (showAdCallback != null) {
						showAdCallback.onDone(err);
					}
				} else if (isShowingAd) {
					err = "Already showing interstitial.";
					LogF.i(TAG, err);
					if (showAdCallback != null) {
						showAdCallback.onDone(err);
					}
				} else {

					// When the activity is gone the caller is told so, and isShowingAd
					// stays false.
					if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
						err = "Provided Activity on which an ad would have been shown has been closed.";
						LogF.w(TAG, err);
						if (showAdCallback != null) {
							showAdCallback.onDone(err);
						}
						return;
					}

					// Set before the loading screen starts, so a second showAd arriving meanwhile
					// is refused.
					isShowingAd = true;
					AdManager.this.showAdCallback = showAdCallback;

					final SDK sdk = SDK.getInstance();

					Intent intent = new Intent(sdk.getContext(), LoadingScreenActivity.class);
					// On API 16 and above the loading screen fades in and out; older versions
					// start it without custom animation.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						activity.startActivityForResult(intent, 0,
								ActivityOptions.makeCustomAnimation(sdk.getContext(), android.R.anim.fade_in, android.R.anim.fade_out).toBundle());
					} else {
						activity.startActivityForResult(intent, 0);
					}
				}
			}
		});
	}
	
	/**
	 * Called by LoadingScreenActivity once its spinner is up. Returns null when there is no ad or
	 * show throws, telling the caller to close itself; otherwise returns a handle whose call drops
	 * the close callback, for when the loading screen is destroyed before the ad closes.
	 */
	AlreadyGotClosed reallyShowAd(SDKCallback closeLoadingIndicator) {
		if (interstitialAd == null) {
			isShowingAd = false;
			return null;
		}

		this.closeLoadingIndicatorCallback = closeLoadingIndicator;

		LogF.i(TAG, "interstitialAd.show()");

		try {
			interstitialAd.show();
		} catch (Exception e) {
			LogF.e(TAG, "show() on interstitial threw internal error.", e);
			isShowingAd = false;
			closeLoadingIndicatorCallback = null;
			// A show failure is reported to adEvents as an internal-error load failure, and
			// isShowingAd is cleared above so a new show can be accepted.
			adEvents.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			return null;
		}

		return new AlreadyGotClosed() {
			@Override
			public void call() {
				closeLoadingIndicatorCallback = null;
			}
		};
	}
	
	/**
	 * Builds and loads the next ad request; skipped before init has created the ad and while an ad
	 * is showing.
	 */
	private void requestNewInterstitial() {
		if (interstitialAd == null || isShowingAd) {
			LogF.w(TAG, "Can't requestNewInterstitial, Ad is already showing");
			return;
		}
		
		LogF.i(TAG, " -- Request Interstitial -- ");
		
		final SDK sdk = SDK.getInstance();
		final ConfigManager config = sdk.getConfig();
		
		String pr = null;
		
		LSG lsg = config.getLSG();
		
		if (lsg == null) {
			LogF.w(TAG, "LSG isn't loaded for current AdRequest");
		} else {
			// A null result means no LSG entry matched, which forces a random rule below.
			pr = lsg.pickRule();
		}
		
		if (lsg != null && pr == null) {
			LogF.i(TAG, "No LSG entry found for Country/Device");
		}
		
		// Sampling (random rule) stays on unless the settings say otherwise
		boolean rand = true;
		
		LSGSettings lsgSettings = config.getLSGSettings();
		if (lsgSettings != null) {
			// randValue runs from 0 to 99, so getRandom_all_rules acts as a percentage: a setting
			// of 30 samples about 30 of every 100 requests, 0 never samples and 100 always does.
			int randValue = new Random().nextInt(100);
			rand = randValue < lsgSettings.getRandom_all_rules();
			LogF.i(TAG, "Random Sampling Result: " +
					  randValue + " (randomValue) < " +
					  lsgSettings.getRandom_all_rules() + " (randomSetting) ?");
		} else {
			LogF.w(TAG, "LSGSettings aren't loaded for current AdRequest");
		}
		
		if (rand) {
			LogF.i(TAG, "For this AdRequest Sampling is activated!!!");
		}
		
		// A random rule replaces the LSG rule when sampling is on or no LSG rule was found;
		// without LSGRules, pr is left null.
		if (rand || pr == null) {
			LogF.i(TAG, "Picking Random Rule");
			
			LSGRules lsgRules = config.getLSGRules();
			if (lsgRules != null) {
				pr = lsgRules.pickRandomRule().getKey();
			} else {
				LogF.w(TAG, "LSGRules aren't loaded for current AdRequest");
				pr = null;
			}
		} else {
			LogF.i(TAG, "Picking rule from LSG");
		}
		
		LogF.i(TAG, "Requesting AD: ");
		LogF.i(TAG, "AffId: " + config.getAppSettings().getAid());
		LogF.i(TAG, "uuid: " + config.getAppSettings().getUuid());
		LogF.i(TAG, "game: " + sdk.getAppId());
		LogF.i(TAG, "gametype: android-app");
		LogF.i(TAG, "pr: " + pr);
		LogF.i(TAG, "adcount: " + formatAdCount(adCount));
		LogF.i(TAG, "dc: " + DeviceInfo.getDeviceCategory(sdk.getContext()));
		LogF.i(TAG, "ContentUrl: https://api.games.example/sda/description/" + sdk.getAppId());
		
		PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder()
				.addCustomTargeting("a", config.getAppSettings().getAid())
				.addCustomTargeting("uuid", config.getAppSettings().getUuid())
				.addCustomTargeting("game", sdk.getAppId())
				.addCustomTargeting("gametype", "android-app")
				.addCustomTargeting("pr", pr)
				.addCustomTargeting("adcount", formatAdCount(adCount))
				.addCustomTargeting("dc", DeviceInfo.getDeviceCategory(sdk.getContext()))
				.setContentUrl("https://api.games.example/sda/description/" + sdk.getAppId());

		LogF.i(TAG, "sdk.getConfigFuture().isTestmode(): " + sdk.isTestMode());
		if (sdk.isTestMode()) {
			String android_id = Settings.Secure.getString(sdk.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			// In test mode the device is registered as a test device using the uppercase hex MD5
			// of ANDROID_ID.
			String deviceId = Hashing.md5().newHasher().putString(android_id, Charset.defaultCharset()).hash().toString().toUpperCase();
			LogF.i(TAG, "sdk.getConfigFuture().deviceId(): " + deviceId);
			adRequestBuilder.addTestDevice(deviceId);
		}
		interstitialAd.loadAd(adRequestBuilder.build());
	}
	
	private boolean hasCooledDown() {
		// While lastAdShowed is still 0 this is the time since boot.
		long timeSinceLastAd = SystemClock.elapsedRealtime() - lastAdShowed;
		int timeoutSeconds = SDK.getInstance().getConfig().getAppSettings().getMin_s_between();
		// Strictly greater: with min_s_between 60, lastAdShowed 100000 and now 160000, 60000 >
		// 60000 is false and the ad waits.
		boolean hasCooled = timeSinceLastAd > timeoutSeconds * 1000;
		
		LogF.i(TAG, "timeoutSeconds: " + timeoutSeconds);
		LogF.i(TAG, "timeSinceLastAd: " + timeSinceLastAd);
		LogF.i(TAG, "hasCooled: " + hasCooled);
		return hasCooled;
	}
	
	private String formatAdCount(long adCount) {
		// Counts up to 20 are padded to two digits (5 gives "05", 20 gives "20"); 21 and above
		// become "gt20".
		return (this.adCount > 20) ? "gt20" : Strings.padStart(Long.toString(this.adCount), 2, '0');
	}

	/**
	 * After a reset the next opened ad is labelled "00" again.
	 */
	public void resetAdCount() {
		this.adCount = 0;
	}
}
