/*
 * Keeps the LSG rules from one database node up to date through a persistent listener whose setter
 * writes the static lsgRules. The first init call starts a task that attaches the listener and
 * waits up to five seconds. Its future completes with whatever value exists at that moment, while
 * getLSGRules returns the latest value.
 */
package com.norrara.sdk.firebase.globalaccessors;

import com.norrara.sdk.concurrent.ListenableFuturePool;
import com.norrara.sdk.firebase.ValueSetter;
import com.norrara.sdk.firebase.listeners.LSGRuleEventListener;
import com.norrara.sdk.firebase.models.LSGRules;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.database.DatabaseReference;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class LSGRulesAccessor {

    private final static String TAG = AppTag.getAppTag();
    private static ListenableFuture<LSGRules> future;

    private static LSGRules lsgRules;

    /**
     * Synchronized, and only the first call creates the task. Later calls return it and ignore
     * their reference.
     */
    public static synchronized ListenableFuture<LSGRules> init(final DatabaseReference lsgRulesRef) {
        if (future != null) {
            return future;
        }

        future = ListenableFuturePool.get().submit(new Callable<LSGRules>() {
            @Override
            public LSGRules call() throws Exception {
                LSGRuleEventListener lsgRuleEventListener = new LSGRuleEventListener(new ValueSetter<LSGRules>() {
                    @Override
                    public void set(LSGRules value) {
                        LogF.i(TAG, "LSGRules were set");
                        lsgRules = value;
                    }
                });

                // A value listener keeps receiving updates after the future completes, and it is
                // never removed here, so lsgRules can change afterwards.
                lsgRulesRef.addValueEventListener(lsgRuleEventListener);

                // A false result means the five seconds ran out. The task then returns the current
                // lsgRules, which may be null.
                boolean wasWaiting = lsgRuleEventListener.await(5, TimeUnit.SECONDS);

                if (!wasWaiting) {
                    LogF.w(TAG, "Didn't wait for LSGRules Settings");
                }

                return lsgRules;
            }
        });

        return future;
    }

    public static LSGRules getLSGRules(){
        return lsgRules;
    }
}
