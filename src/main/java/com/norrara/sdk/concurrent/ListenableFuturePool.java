/*
 * Hands out one shared Guava listening executor, a cached thread pool built lazily on first
 * request, and runs future chaining and bounded waits on it. Transforms and wait listeners all run
 * on this one pool. Because a cached pool adds a thread whenever none is idle, tasks that block on
 * other futures still leave room for the tasks they wait on.
 */
package com.norrara.sdk.concurrent;

import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ListenableFuturePool {
    private static final String TAG = AppTag.getAppTag();
    private static ListenableFuturePool instance = null;
    private static ListeningExecutorService service = null;

    private ListenableFuturePool() {
    }

    /**
     * Synchronized, so that first callers at once share one pool, built before it is handed out.
     */
    public static synchronized ListeningExecutorService get() {
        if (instance == null) {
            instance = new ListenableFuturePool();
            instance.init();
        }

        return instance.getExecutorService();
    }

    public static <I, O> ListenableFuture<O> transformFuture(ListenableFuture<I> input, Function<? super I, ? extends O> function) {
        return Futures.transform(input, function, ListenableFuturePool.get());
    }

    /**
     * Returns true once the future finishes in any way (success, failure or cancellation) and
     * false if the duration runs out first. The future's result or error is never read or
     * rethrown. A listener added to an already finished future runs at once, so a finished future
     * gives true straight away.
     */
    public static <V> boolean await(ListenableFuture<V> future, long duration, TimeUnit timeUnit) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        future.addListener(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        }, ListenableFuturePool.get());
        return latch.await(duration, timeUnit);
    }

    /**
     * The returned future completes normally whether the watched future finished or timed out, so
     * callers can get() it without a timeout. An interrupt logs the error and then also the
     * timeout warning, because the await result stays false.
     */
    public static ListenableFuture<?> asyncWait(final ListenableFuture future, final String name, final long duration, final TimeUnit timeUnit) {
        return get().submit(new Runnable() {
            @Override
            public void run() {
                boolean await = false;
                try {
                    await = ListenableFuturePool.await(future, duration, timeUnit);
                } catch (InterruptedException e) {
                    LogF.e(TAG, "Waiting on future got interrupted: " + name, e);
                }
                if (!await) {
                    LogF.w(TAG, "future took too long, didn't wait for it: " + name);
                }
            }
        });
    }

    private void init() {
        // Stored in the static field, so later calls read it through the singleton that get()
        // creates.
        service = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
    }

    private ListeningExecutorService getExecutorService() {
        return service;
    }
}
