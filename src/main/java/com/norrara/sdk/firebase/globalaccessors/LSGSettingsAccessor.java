/*
 * Reads LSG settings once from one database node into the static lsgSettings, through a
 * single-event listener. The first init call starts a task that attaches the listener and waits
 * without a time limit. setFromCache can supply a value for getLSGSettings independently of that
 * read.
 */
package com.norrara.sdk.firebase.globalaccessors;

import com.norrara.sdk.concurrent.ListenableFuturePool;
import com.norrara.sdk.firebase.ValueSetter;
import com.norrara.sdk.firebase.listeners.LSGSettingsSingleEventListener;
import com.norrara.sdk.firebase.models.LSGSettings;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.database.DatabaseReference;

import java.util.concurrent.Callable;

public class LSGSettingsAccessor {

    private final static String TAG = AppTag.getAppTag();
    private static ListenableFuture<LSGSettings> future;

    private static LSGSettings lsgSettings;

    /**
     * Synchronized, and only the first call creates the task. Later calls return it and ignore
     * their reference.
     */
    public static synchronized ListenableFuture<LSGSettings> init(final DatabaseReference ref) {
        if (future != null) {
            return future;
        }

        future = ListenableFuturePool.get().submit(new Callable<LSGSettings>() {
            @Override
            public LSGSettings call() throws Exception {
                final LSGSettingsSingleEventListener lsgSettingsSingleEventListener = new LSGSettingsSingleEventListener(new ValueSetter<LSGSettings>() {
                    @Override
                    public void set(LSGSettings value) {
                        lsgSettings = value;
                    }
                });

                ref.addListenerForSingleValueEvent(lsgSettingsSingleEventListener);
                // There is no timeout here, so this future, and the get() in
                // Firebase.initLSGSettings, do not finish until the listener's await returns.
                lsgSettingsSingleEventListener.await();


                // This returns the static field rather than the listener's value, so a
                // setFromCache call made after the setter ran would be returned instead.
                return lsgSettings;
            }
        });

        return future;
    }

    /**
     * If the read's setter runs after this, it overwrites the cached value.
     */
    public static void setFromCache(LSGSettings settings) {
        lsgSettings = settings;
        LogF.i(TAG, "LSGSettings were set from Cache");
    }

    public static LSGSettings getLSGSettings(){
        return lsgSettings;
    }
}
