package com.norrara.sdk;

/**
 * Answer of an SDK call: the error text, or "" on success.
 */
public interface SDKCallback {
    /**
     * Called with the outcome of one SDK call; success is the empty string, never null.
     */
    void onDone(String error);
}
