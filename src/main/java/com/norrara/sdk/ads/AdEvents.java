package com.norrara.sdk.ads;

/**
 * The interstitial's events, handed on to the game.
 */
public interface AdEvents {
    void onAdClosed();

    void onAdFailedToLoad(int errorCode);

    void onAdLeftApplication();

    void onAdOpened();

    void onAdLoaded();
}
