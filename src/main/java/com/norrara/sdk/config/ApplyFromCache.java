package com.norrara.sdk.config;

/**
 * Puts a value that TempCache read from the cache into effect.
 */
public interface ApplyFromCache<C> {
    void apply(C value);
}
