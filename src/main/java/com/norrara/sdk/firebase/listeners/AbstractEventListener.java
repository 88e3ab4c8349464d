package com.norrara.sdk.firebase.listeners;

import com.norrara.sdk.firebase.ValueSetter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits on a one-shot latch that releases once the first data callback has been processed or the
 * read was cancelled, whose error await then throws; later callbacks cannot re-arm it.
 */
public abstract class AbstractEventListener<V> {

    private CountDownLatch apiResponse = new CountDownLatch(1);
    private V value;
    private ValueSetter<V> valueSetter;
    private DatabaseError dbError;

    public AbstractEventListener(ValueSetter<V> valueSetter) {
        this.valueSetter = valueSetter;
    }

    public AbstractEventListener(V value) {
        this.value = value;
    }

    /**
     * Waits on each listener in turn with no timeout, so this returns only after every listener
     * has seen data, and throws at the first cancelled one.
     */
    public static void await(AbstractEventListener... listeners) throws InterruptedException {
        for (AbstractEventListener l : listeners) {
            l.await();
        }
    }

    protected V getValue() {
        return this.value;
    }

    /**
     * Writes through the ValueSetter, which is set only by the ValueSetter constructor; on a
     * listener built with a plain value this throws NullPointerException.
     */
    protected void setValue(V value) {
        this.valueSetter.set(value);
    }

    public void await() throws InterruptedException {
        this.apiResponse.await();
        throwIfCancelled();
    }

    public boolean await(final long timeout, final TimeUnit unit) throws InterruptedException {
        boolean answered = this.apiResponse.await(timeout, unit);
        throwIfCancelled();
        return answered;
    }

    private void throwIfCancelled() {
        if (this.dbError != null) {
            throw new IllegalStateException("Database read was cancelled: " + this.dbError);
        }
    }

    protected void onDataProcessed(DataSnapshot dataSnapshot) {
        this.apiResponse.countDown();
    }

    /**
     * Records the error and releases the latch, so a waiting thread gets the error from await.
     */
    protected void onError(DatabaseError databaseError) {
        this.dbError = databaseError;
        this.apiResponse.countDown();
    }
}
