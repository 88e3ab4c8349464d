package com.norrara.sdk.ads;

/**
 * Tells AdManager that the loading screen is gone before the ad closed.
 */
public interface AlreadyGotClosed {
    void call();
}
