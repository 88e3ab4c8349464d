package com.norrara.sdk.config;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Fetches a value anew when TempCache has none to use.
 */
public interface GetFreshValue<C> {
    ListenableFuture<C> get() throws ExecutionException, InterruptedException;
}
