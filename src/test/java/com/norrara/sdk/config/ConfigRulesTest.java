/*
 * Tests the pieces init rests on, and none of them creates a CordovaHost. AppSettings merges one
 * settings map over another, TempCache chooses between a fresh fetch and a cached copy, CacheUtil
 * moves an old preferences file into the current one, and GeoApi looks up the country against a
 * closed port and against a local server. GeoApi is reached through getInstance and its default
 * country is set statically, so that state can carry from one test to another. This class fixes no
 * test order.
 */
package com.norrara.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.util.concurrent.Futures;
import com.norrara.sdk.CordovaHost;
import com.norrara.sdk.SDK;
import com.norrara.sdk.firebase.models.AppSettings;
import com.norrara.sdk.firebase.models.LSGSettings;
import com.norrara.sdk.geo.GeoApi;
import com.norrara.sdk.utils.CacheUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The rules that init rests on: the settings merge, TempCache, CacheUtil's move of the old prefs,
 * and the country lookup.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ConfigRulesTest {

    /**
     * Builds a map from alternating keys and values, so map("aid", "7") gives {aid=7}. An odd
     * number of arguments throws ArrayIndexOutOfBoundsException, and a key that is not a String
     * throws ClassCastException.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void appSettingsOverTheDefaultsKeepWhatTheAppLacks() {
        AppSettings settings = new AppSettings();
        // The first merge acts as the defaults, and the second lays the app's own settings over
        // them.
        AppSettings.setAppSettingsFromFireBase(settings, map("uuid", "u-default", "aid", "7", "tracking_id", "UA-D",
                "ad_settings", map("adunit", "/1/{affiliateId}/x", "min_s_between", 30L, "show_initial", true)));
        AppSettings.setAppSettingsFromFireBase(settings, map("uuid", "u-app", "tracking_id", "",
                "ad_settings", map("min_s_between", 60L)));
        assertEquals("u-app", settings.getUuid());
        assertEquals("an empty value keeps the default", "UA-D", settings.getTracking_id());
        assertEquals(Integer.valueOf(60), settings.getMin_s_between());
        // The adunit keeps its {affiliateId} placeholder and fills it from aid, so with aid 7 it
        // reads /1/7/x.
        assertEquals("/1/7/x", settings.getAdUnit());

        // A later aid of 8 turns the ad unit into /1/8/x, which needs the placeholder to be kept
        // beside the filled value.
        AppSettings.setAppSettingsFromFireBase(settings, map("aid", "8"));
        assertEquals("without ad_settings the ad settings stay", Integer.valueOf(60), settings.getMin_s_between());
        assertEquals("/1/8/x", settings.getAdUnit());

        // defaults are copies: one without an aid yet, one whose aid the attribution replaces
        AppSettings noAid = new AppSettings();
        AppSettings.setAppSettingsFromFireBase(noAid, map("ad_settings", map("adunit", "/1/{affiliateId}/x", "min_s_between", 30L)));
        // The copy constructor followed by setAid("9") fills the placeholder with 9, whether the
        // source had no aid or had 8.
        assertEquals("/1/9/x", new AppSettings(noAid).setAid("9").getAdUnit());
        assertEquals("the copy keeps the placeholder", "/1/9/x", new AppSettings(settings).setAid("9").getAdUnit());
    }

    @Test
    public void tempCacheFetchesFreshThenServesTheCacheUntilItExpires() throws Exception {
        final AtomicInteger fetches = new AtomicInteger();
        final List<LSGSettings> applied = new ArrayList<>();
        // Each call counts one fetch and returns settings that have an endpoint and
        // random_all_rules 5.
        GetFreshValue<LSGSettings> fresh = () -> {
            fetches.incrementAndGet();
            return Futures.immediateFuture(LSGSettings.fromFireBase(map("endpoint", "http://localhost/geo", "random_all_rules", 5L)));
        };
        ApplyFromCache<LSGSettings> apply = applied::add;
        TempCache cache = new TempCache(15, TimeUnit.MINUTES);

        assertEquals("http://localhost/geo", cache.getOr(LSGSettings.class, fresh, apply).get().getEndpoint());
        assertEquals(1, fetches.get());

        // The second call does not fetch: the cached instance is handed to apply and also
        // returned, hence assertSame.
        LSGSettings cached = cache.getOr(LSGSettings.class, fresh, apply).get();
        assertEquals("within its time the cached copy is applied", 1, fetches.get());
        assertEquals(1, applied.size());
        assertSame(cached, applied.get(0));
        assertEquals(5, cached.getRandom_all_rules());

        TempCache expiring = new TempCache(1, TimeUnit.MILLISECONDS);
        Thread.sleep(5);
        // After the 5 ms sleep the 1 ms lifetime is over, so this plain call fetches, and fetches
        // becomes 2.
        expiring.getOr(LSGSettings.class, fresh, apply).get();
        assertEquals("an expired cache fetches again", 2, fetches.get());
        Thread.sleep(5);
        // The fourth argument, true, ignores expiry, so the expired copy is applied without a
        // fetch, and applied grows to 2.
        expiring.getOr(LSGSettings.class, fresh, apply, true).get();
        assertEquals("ignoring expiry applies the cached copy", 2, fetches.get());
        assertEquals(2, applied.size());
    }

    @Test
    public void tempCacheStoresNoValueThatShouldNotBeCached() throws Exception {
        final AtomicInteger fetches = new AtomicInteger();
        GetFreshValue<LSGSettings> fresh = () -> {
            fetches.incrementAndGet();
            return Futures.immediateFuture(LSGSettings.fromFireBase(map("random_all_rules", 5L)));
        };
        TempCache cache = new TempCache(15, TimeUnit.MINUTES);
        // Unlike the previous test's map, this one has no endpoint, and the two fetches show that
        // the first call's value was not kept.
        cache.getOr(LSGSettings.class, fresh, value -> { }).get();
        cache.getOr(LSGSettings.class, fresh, value -> { }).get();
        assertEquals(2, fetches.get());
    }

    @Test
    public void cacheUtilMovesTheOldPrefsIntoTheCurrentOnes() {
        Context context = SDK.getInstance().getContext();
        SharedPreferences old = context.getSharedPreferences("com.famob.sdk.cache", Context.MODE_PRIVATE);
        // The old file holds a JSON-quoted string and a long, and constructing CacheUtil moves
        // both.
        old.edit().putString("attributionId", "\"42\"").putLong("count", 3L).apply();

        CacheUtil cache = new CacheUtil(context);

        // get decodes the quoted "42" into the plain string 42, the long keeps its type in the
        // current file, and the old file ends up empty.
        assertEquals("42", cache.get("attributionId", String.class));
        assertEquals(3L, context.getSharedPreferences("com.norrara.sdk.cache", Context.MODE_PRIVATE).getLong("count", 0));
        assertTrue(old.getAll().isEmpty());
    }

    @Test
    public void geoApiFallsBackToTheDefaultCountryWhenTheEndpointFails() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the lookup fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The default is set before init, so the failed lookup reports RoW with status OFFLINE,
        // and shouldBeCached is false.
        GeoApi.setDefaultCountryCode("RoW");
        GeoApi geoApi = GeoApi.getInstance().init("http://127.0.0.1:" + closedPort + "/geo").get(10, TimeUnit.SECONDS);
        assertEquals("RoW", geoApi.getCountryCode());
        assertEquals(GeoApi.Status.OFFLINE, geoApi.getAPIStatus());
        assertFalse(geoApi.shouldBeCached());
    }

    @Test
    public void geoApiTellsItsListenersTheCountryFromTheEndpoint() throws Exception {
        CordovaHost.country = "FR";
        // The server, on a free loopback port, is expected to report CordovaHost.country, so FR is
        // set first.
        HttpServer server = CordovaHost.serveCountry(new InetSocketAddress("127.0.0.1", 0), "/geo");
        final List<String> told = new ArrayList<>();
        // The listener is registered before init. told then holds a single FR, so it ran exactly
        // once, after the country was known.
        GeoApi.getInstance().registerListener(() -> told.add(GeoApi.getInstance().getCountryCode()));

        GeoApi geoApi = GeoApi.getInstance().init("http://127.0.0.1:" + server.getAddress().getPort() + "/geo").get(10, TimeUnit.SECONDS);
        // The server stops only after get has returned the result.
        server.stop(0);

        assertEquals("FR", geoApi.getCountryCode());
        assertEquals(GeoApi.Status.ONLINE, geoApi.getAPIStatus());
        assertTrue(geoApi.shouldBeCached());
        assertEquals(java.util.Collections.singletonList("FR"), told);
    }
}
