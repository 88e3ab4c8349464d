/*
 * Sends uncached GET requests through a Volley request queue that is created lazily from the SDK's
 * application context. The body comes back either as a string or mapped to a given class by
 * JsonRequest. Each get wraps the caller's listeners in a Resolver, whose latch is released once
 * after the callback runs, on success or failure. The caller can then block on the returned
 * Resolver until the response has been handled.
 */
package com.norrara.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norrara.sdk.SDK;
import com.norrara.sdk.log.LogF;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    private static final String TAG = AppTag.getAppTag();

    private RequestQueue requestQueue;

    public ApiClient() {
        requestQueue = getRequestQueue();
    }

    /**
     * Return or create the request queue
     */
    private RequestQueue getRequestQueue() {
        // The queue is built from the application context, so it is not tied to a shorter-lived
        // component, and it is reused on later calls.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(
                    SDK.getInstance().getContext().getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Add the given request to the request queue
     */
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Fire-and-forget GET whose result is only logged. The error path goes through LogF.w, so it
     * is also reported to analytics. The status code is logged only when the server actually
     * answered; networkResponse is null when, for example, the connection failed.
     */
    public void get(final String url) {
        get(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogF.i(TAG, "Response success on get: " + url);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogF.w(TAG, "Response error on get: " + url);

                if (error.networkResponse != null) {
                    LogF.w(TAG, "StatusCode: " + error.networkResponse.statusCode + "\n" + ExceptionUtil
                            .exceptionToString(error));
                }
            }
        });
    }

    public Resolver get(final String url, final Response.Listener<String> onSuccess,
                        final Response.ErrorListener onError) {
        Resolver resolver = new Resolver();

        // Volley receives the Resolver's wrappers, not the caller's listeners, so the latch is
        // counted down only after the caller's callback returns.
        StringRequest request = new StringRequest(Request.Method.GET, url, resolver
                .onSuccess(onSuccess), resolver.onError(onError));
        // Caching is disabled, so each call reaches the server instead of being answered from
        // Volley's disk cache.
        request.setShouldCache(false);

        addToRequestQueue(request);


        // Returned without waiting. Volley delivers callbacks on the main thread by default, so
        // calling await on that thread would block forever.
        return resolver;
    }

    /**
     * Same flow as the string variant, except that JsonRequest converts the body to clazz before
     * onSuccess receives it.
     */
    public <T> Resolver get(final String url, Class<T> clazz, final Response.Listener<T> onSuccess,
                         final Response.ErrorListener onError) {
        Resolver resolver = new Resolver();

        JsonRequest<T> request = new JsonRequest<>(Request.Method.GET, url, clazz, resolver
                .onSuccess(onSuccess), resolver.onError(onError));
        request.setShouldCache(false);

        addToRequestQueue(request);


        return resolver;
    }

    /**
     * One Resolver per request; its latch starts at 1, so the first callback releases every
     * waiter.
     */
    public class Resolver {

        private CountDownLatch latch;

        public Resolver() {
            latch = new CountDownLatch(1);
        }

        public <T> Response.Listener<T> onSuccess(final Response.Listener<T> responseListener) {
            return new Response.Listener<T>() {
                @Override
                public void onResponse(T response) {
                    // responseListener must not be null; only the error path tolerates a missing
                    // listener.
                    responseListener.onResponse(response);
                    latch.countDown();
                }
            };
        }

        public Response.ErrorListener onError(final Response.ErrorListener onError) {
            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (onError != null) {
                        onError.onErrorResponse(error);
                    }

                    // The latch is counted down even without a listener, so waiters are released
                    // on failure as well.
                    latch.countDown();
                }
            };
        }

        public void await() throws InterruptedException {
            latch.await();
        }

        /**
         * Returns false if the timeout runs out before either callback has run.
         */
        public boolean await(long timeout, TimeUnit timeUnit) throws InterruptedException {
            return latch.await(timeout, timeUnit);
        }
    }
}
