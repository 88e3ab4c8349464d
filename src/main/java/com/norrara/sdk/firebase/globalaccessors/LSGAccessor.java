/*
 * Keeps a live LSG value from the "<country>/<category>/" child of the LSG node. The watch moves
 * to a new child when the geo API reports a different country. init stores the references and
 * category, attaches a persistent listener whose setter writes the static lsg, and starts a task
 * that waits up to five seconds for the first value. It also registers the location callback.
 * Later updates keep overwriting lsg, so getLSG gives the latest value, while the future holds
 * whatever was present when the wait ended.
 */
package com.norrara.sdk.firebase.globalaccessors;

import com.norrara.sdk.SDK;
import com.norrara.sdk.concurrent.ListenableFuturePool;
import com.norrara.sdk.firebase.ValueSetter;
import com.norrara.sdk.firebase.listeners.LSGEventListener;
import com.norrara.sdk.firebase.models.LSG;
import com.norrara.sdk.geo.GeoLocationChangeListener;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.database.DatabaseReference;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class LSGAccessor {

    private final static String TAG = AppTag.getAppTag();
    private static ListenableFuture<LSG> _future;

    private static LSGEventListener _lsgEventListener;
    private static DatabaseReference _databaseRef;
    /**
     * The listener is only ever attached to this child reference, and it is detached from the old
     * one before any swap.
     */
    private static DatabaseReference _currentChildRef;

    /**
     * Holds the country used to build the current child. Location changes compare against it.
     */
    private static String _currentCountryCode;
    private static String _deviceCategory;

    private static LSG lsg;

    /**
     * Only the first call does any work. Later calls return the first future and ignore their
     * arguments, and the location callback is also registered only once.
     */
    public static synchronized ListenableFuture<LSG> init(DatabaseReference lsgRef, String deviceCategory) throws ExecutionException, InterruptedException {
        if (_future != null) {
            return _future;
        }

        _databaseRef = lsgRef;
        _deviceCategory = deviceCategory;
        // getLSGReference also updates _currentCountryCode, so it must run after _databaseRef and
        // _deviceCategory are set.
        _currentChildRef = getLSGReference();
        _lsgEventListener = new LSGEventListener(new ValueSetter<LSG>() {

            @Override
            public void set(LSG value) {
                LogF.i(TAG, "lsg values were set");
                lsg = value;
            }
        });
        // Registered here, before the location listener below can move it, so it is never added
        // twice or left on an old country's node.
        _currentChildRef.addValueEventListener(_lsgEventListener);

        _future = ListenableFuturePool.get().submit(new Callable<LSG>() {
            @Override
            public LSG call() throws Exception {
                // When the wait ends, the task returns lsg as it stands. That is null if no value
                // arrived within five seconds, but a later value still lands in lsg.
                boolean didWait = _lsgEventListener.await(5, TimeUnit.SECONDS);

                if (!didWait) {
                    LogF.w(TAG, "Didn't wait for LSG");
                }

                return lsg;
            }
        });

        LogF.i(TAG, "register GEOAPI listener");

        // move the listener to the new country's node when the location changes
        SDK.getInstance().getConfig().getGeoApi().registerListener(new GeoLocationChangeListener() {
            @Override
            public void onLocationChanged() {
                try {
                    // For example, after a change from "DE" to "AT", a reference for
                    // "AT/<category>/" is built, which also records "AT". The listener is then
                    // moved from the old reference to it. If the country is unchanged, nothing
                    // happens.
                    if (!_currentCountryCode.equals(getCountryCode())) {
                        DatabaseReference newRef = LSGAccessor.getLSGReference();
                        _currentChildRef.removeEventListener(_lsgEventListener);
                        _currentChildRef = newRef;
                        _currentChildRef.addValueEventListener(_lsgEventListener);
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });


        return _future;
    }

    private static DatabaseReference getLSGReference() throws ExecutionException, InterruptedException {
        _currentCountryCode = getCountryCode();
        // For example, country "DE" gives the child "DE/<category>/" under the LSG node.
        return _databaseRef.child(String.format("%s/%s/", _currentCountryCode, _deviceCategory));
    }

    private static String getCountryCode() throws ExecutionException, InterruptedException {
        return SDK.getInstance().getConfig().getCountryCode();
    }

    public static LSG getLSG(){
        return lsg;
    }
}
