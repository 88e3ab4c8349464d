/*
 * Caches Cachable values in the SDK's cache under the class name, with a save time kept under a
 * second key, and reuses them for a fixed duration. getOr either applies the cached value on a
 * pool thread or runs the caller's fresh fetch and saves its result. It can also use any saved
 * value regardless of age, which callers use to install a fallback before refreshing.
 */
package com.norrara.sdk.config;

import com.norrara.sdk.SDK;
import com.norrara.sdk.concurrent.ListenableFuturePool;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class TempCache {
    private static final String TAG = AppTag.getAppTag();
    private long cacheDurationMillis;

    public TempCache(long time, TimeUnit timeunit) {
        cacheDurationMillis = timeunit.toMillis(time);
    }

    public <C extends Cachable> ListenableFuture<C> getOr(final Class<C> clazz,
                                                     GetFreshValue<C> getFreshValue,
                                                     ApplyFromCache<C> applier, boolean
                                                             ignoreExpiration) throws
            ExecutionException, InterruptedException {
        // Each class gets one value slot and one time slot, so there is one cached entry per type.
        final String timeKey = "last_saved_millis" + clazz.getName();
        LogF.i(TAG, "Getting cache for " + clazz.getName());
        boolean wasCached = false;
        // 0 marks "never saved"; any value saved earlier gives a positive time.
        long lastCall = SDK.getInstance().getCache().get(timeKey, long.class, 0L);
        if (lastCall > 0) {
            wasCached = true;
        }
        long diff = System.currentTimeMillis() - lastCall;
        // With lastCall 0, diff is the current epoch time, far above 900,000 ms, so a class never
        // saved always counts as expired.
        boolean cacheExpired = diff >= cacheDurationMillis;

        LogF.i(TAG, "Total configured cache duration (min): " + (cacheDurationMillis / 60d) / 1000d);
        LogF.i(TAG, "Last cached (min): " + (diff / 60d) / 1000d);
        LogF.i(TAG, "CacheExpired: " + cacheExpired);
        // Checked before expiry, so with ignoreExpiration set any saved value wins however old it
        // is.
        if (ignoreExpiration && wasCached) {
            LogF.i(TAG, "IgnoreExpiration");
            return getFromCacheAndApply(clazz, applier);
        } else if (cacheExpired) {
            Function<C, C> afterGetNewFuture = new Function<C, C>() {
                @Override
                public C apply(C input) {
                    LogF.i(TAG, "Cache " + clazz.getName() + "?");
                    // Null or non-cachable results are passed through unsaved, so the old entry
                    // and its time remain.
                    if (input == null) {
                        LogF.i(TAG, "Value to be Cached is null, don't cache");
                    }else if (input.shouldBeCached()) {
                        LogF.i(TAG, "YES");
                        // The value is written before its time, so a saved time always has a value
                        // written before it.
                        SDK.getInstance().getCache().put(clazz.getName(), input);
                        SDK.getInstance().getCache().put(timeKey, System.currentTimeMillis());
                    } else {
                        LogF.i(TAG, "NO");
                    }
                    return input;
                }
            };
            // The fresh fetch's exceptions propagate out of getOr itself; the save step runs on
            // the pool once the value arrives.
            return ListenableFuturePool.transformFuture(getFreshValue.get(), afterGetNewFuture);
        } else {
            return getFromCacheAndApply(clazz, applier);
        }
    }

    private <C extends Cachable> ListenableFuture<C> getFromCacheAndApply(final Class<C> clazz, final ApplyFromCache<C> applier) {

        return ListenableFuturePool.get().submit(new Callable<C>() {
            @Override
            public C call() throws Exception {
                // Read and applied on a pool thread; the applier runs before the future completes
                // with the value.
                C value = SDK.getInstance().getCache().get(clazz.getName(), clazz);
                applier.apply(value);
                return value;
            }
        });
    }

    public <C extends Cachable> ListenableFuture<C> getOr(final Class<C> clazz,
                                                          GetFreshValue<C> getFreshValue,
                                                          ApplyFromCache<C> applier) throws
            ExecutionException, InterruptedException {
        // Standard lookup: the cached value is used only while it is younger than the configured
        // duration.
        return getOr(clazz, getFreshValue, applier, false);
    }

}
