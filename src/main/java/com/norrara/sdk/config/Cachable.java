package com.norrara.sdk.config;

/**
 * A value that TempCache may store.
 */
public interface Cachable {
    /**
     * False keeps the value out of TempCache, e.g. LSGSettings without an endpoint.
     */
    boolean shouldBeCached();
}
