/*
 * Exposes the game-facing calls of the SDK. Construction prepares the shared SDK singleton with a
 * context, and init hands over the publisher id and waits for the mandatory APIs. Ad and analytics
 * calls are forwarded only after that. The isInitialized flag is set only once those APIs are
 * ready, and it gates showAd, trackView and trackEvent, which otherwise just log; showAd also
 * reports an error string through its callback. A static call counter lets a later init supersede
 * the pending callback of an earlier one.
 */
package com.norrara.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import com.norrara.sdk.ads.AdEvents;
import com.norrara.sdk.analytics.AnalyticsManager;
import com.norrara.sdk.concurrent.ListenableFuturePool;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

public class NorraraGameServices
{
	/**
	 * Static, so every instance shares it. A pending future callback acts only if its captured
	 * value is still the latest. Example: two init calls before loading finishes capture 1 and 2,
	 * so only the second call's callback fires.
	 */
	private static int callingNumber = 0;

	private static final String TAG = AppTag.getAppTag();

	private SDK sdk;

	private boolean isInitialized;

    public NorraraGameServices(Context context)
    {
	   LogF.i(TAG, "NorraraGameServices constructor");
	   // getInstance returns whatever the SDK constructor recorded, so this needs the app to run
	   // with SDK as its Application.
	   sdk = SDK.getInstance();
	   sdk.init(context);
	   isInitialized = false;
    }
    
    // Initialize the SDK
    public synchronized void init(String publisherId, boolean isTestmode, SDKCallback callback, final AdEvents adEvents)
    {	// Count the calls so that a callback belonging to an earlier, superseded call is ignored.
	   LogF.i(TAG, "Initializing SDK: "+ publisherId);
	   callingNumber++;

	   SDK sdk = SDK.getInstance();
	   sdk.init(publisherId, isTestmode);

	   // When the APIs were loaded earlier, the callback runs synchronously on the caller's
	   // thread; otherwise it runs later on the pool executor.
	   if(sdk.getConfig().mandantoryApisLoaded())
	   {
		   LogF.i(TAG, "MandatoryApis already loaded don't initialize again, just set AdEvents and call Callback");
		   sdk.getAds().setAdEvents(adEvents);
		   isInitialized = true;
		   callback.onDone("");
	   }else{
		   Futures.addCallback(
				   SDK.getInstance().getConfig().getMandatoryApisFuture(),
				   new FutureCallback<Void>() {
					   // Captured when the callback object is created, inside this synchronized
					   // method, right after the increment.
					   private int savedCallingNumber = callingNumber;

					   @Override
					   public void onSuccess(Void nothing) {
						   if (savedCallingNumber == callingNumber) {
							   LogF.i(TAG, "Mandatory apis loaded.");
							   SDK sdk = SDK.getInstance();
							   sdk.getAds().setAdEvents(adEvents);
							   // Only this asynchronous path records a game play; the
							   // already-loaded branch does not.
							   sdk.getAnalytics().trackGamePlay();
							   isInitialized = true;
							   callback.onDone("");

							   // In test mode a message with what 0 goes to the UI thread handler,
							   // after the caller has already been told of success.
							   if (sdk.isTestMode()) {
								   sdk.getUiThreadHandler().sendMessage(
										   Message.obtain(sdk.getUiThreadHandler(), 0));
							   }
						   }
					   }

					   @Override
					   public void onFailure(Throwable t) {
						   if (savedCallingNumber == callingNumber) {
							   // The caller gets the error, and isInitialized stays false.
							   String err = "Failed To load mandatory api/s";
							   LogF.e(TAG, err, t);
							   callback.onDone(err);
						   }
					   }
				   }, ListenableFuturePool.get());
	   }
    }

	// Show ad, forced if force is true
	public void showAd(boolean force, SDKCallback callback, Activity activity) {
		if(!isInitialized)
		{
			String err = "Norrara SDK is not yet initialized";

			LogF.e(TAG, err);
			callback.onDone(err);
		} else {
			sdk.getAds().showAd(force, callback, activity);
		}
	}

	// Show ad
	public void forceAd(SDKCallback callback, Activity activity)
	{
		showAd(true, callback, activity);
	}
	
	// Submit a highscore and maybe display ad
	public void submitHighscore(int level, int score, SDKCallback callback, Activity activity)
	{
		showAd(false, callback, activity);
	}
	
	// Level up and maybe display ad
	public void levelUp(SDKCallback callback, Activity activity)
	{
		showAd(false, callback, activity);
	}

	// Game over and maybe display ad
	public void gameOver(SDKCallback callback, Activity activity)
	{
		showAd(false, callback, activity);
	}

	// Track a views name
	public void trackView(String name)
	{
		// Without a successful init the view is dropped with only a log line, and no error reaches
		// the caller.
		if(!isInitialized)
		{
			LogF.e(TAG, "Norrara SDK is not yet initialized");			
		}
		else
		{
			sdk.getAnalytics().trackView(AnalyticsManager.Trackers.APP_TRACKER, name);
		}
	}

	// Track an event
	public void trackEvent(String category, String action, String label, Long value)
	{
		if(!isInitialized)
		{
			LogF.e(TAG, "Norrara SDK is not yet initialized");			
		}
		else
		{
			sdk.getAnalytics().trackEvent(AnalyticsManager.Trackers.APP_TRACKER, category, action, label, value);
		}
	}
}
