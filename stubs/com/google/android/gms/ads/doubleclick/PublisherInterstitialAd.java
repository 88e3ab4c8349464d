/*
 * Stand-in for the Google Mobile Ads interstitial (not the real library, and no ad server): a load
 * takes LOAD_MILLIS, as a round trip to an ad server would, then answers on the main looper with
 * onAdLoaded when an ad unit is set, else with onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
 * show() of a loaded ad calls onAdOpened, then onAdClosed, and a new load is needed after it. Each
 * request is logged.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public final class PublisherInterstitialAd {

    private static final String TAG = "Ads";
    private static final long LOAD_MILLIS = 100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(PublisherAdRequest request) {
        Log.i(TAG, "loadAd " + adUnitId + ": " + request);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An unset or empty ad unit gives onAdFailedToLoad in this stub, unlike Google
                // Mobile Ads, whose loadAd throws IllegalStateException when no ad unit id is set.
                if (adUnitId == null || adUnitId.isEmpty()) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else {
                    loaded = true;
                    adListener.onAdLoaded();
                }
            }
        }, LOAD_MILLIS);
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "The interstitial wasn't loaded yet.");
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdOpened();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdClosed();
            }
        });
    }
}
