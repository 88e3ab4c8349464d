/*
 * Drives the ad actions through CordovaHost's exec and checks the messages sent back, the launched
 * Activity, the log and the analytics hits. The tests run in name order, and three of them start
 * from CordovaHost.initialized(), so state left by one test can reach the next. Timing rests on
 * host.pass and host.passUntil moving the host forward by a Duration. With the stub interstitial a
 * load answers after 100 ms, so each 400 ms wait covers one load.
 */
package com.norrara.sdk.ads;

import static com.norrara.sdk.CordovaHost.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.View;

import com.norrara.sdk.CordovaHost;
import com.norrara.sdk.SDK;
import com.norrara.sdk.android.R;
import com.norrara.sdk.firebase.globalaccessors.LSGSettingsAccessor;
import com.norrara.sdk.firebase.models.LSGSettings;
import com.norrara.sdk.geo.GeoApi;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * showAd and its kin through the plugin, after one init; the SDK's singletons stay for the class.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest {

    @Test
    public void a_aForcedAdShowsBehindTheLoadingScreen() throws Exception {
        CordovaHost host = CordovaHost.initialized();
        // Clearing the log first makes logged() below match only lines written during this show.
        ShadowLog.clear();

        // forceAd launches the loading screen first: after 400 ms exactly one Activity has been
        // launched, and its spinner is still visible.
        host.exec("forceAd", "[]");
        host.pass(Duration.ofMillis(400));
        assertEquals(1, host.launched.size());
        LoadingScreenActivity screen = (LoadingScreenActivity) host.launched.get(0).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mainSpinner1).getVisibility());

        // The expected order follows the stub interstitial: show posts onAdOpened and then
        // onAdClosed, after which the SDK loads a new ad, and that load's onAdLoaded ends the
        // list.
        List<String> messages = host.passUntil(Duration.ofSeconds(5), "onAdLoaded");
        assertEquals(Arrays.asList("S11 NorraraPlugin1 sonAdOpened", "S11 NorraraPlugin1 sonAdClosed",
                "S01 NorraraPlugin2 s", "S11 NorraraPlugin1 sonAdLoaded"), messages);
        assertTrue(screen.isDestroyed());
        assertTrue("the next request counts the ad", logged("adcount: 01"));
        // The show is reported to the global tracker as an AdEvent with the action Show.
        assertTrue(CordovaHost.hits().stream().anyMatch(hit -> hit.contains("&tid=UA-GLOBAL")
                && hit.contains("&ec=AdEvent") && hit.contains("&ea=Show") && hit.contains("&el=Interstitial 00")));
    }

    @Test
    public void b_aShowIsRefusedWithItsReason() throws Exception {
        CordovaHost host = new CordovaHost();
        // A host on which init was never run refuses showAd, and that reason is the only message.
        assertEquals(Arrays.asList("S01 NorraraPlugin1 sNorrara SDK is not yet initialized"), host.exec("showAd", "[true]"));

        host.exec("init", "[\"game1\", false]");
        host.pass(Duration.ofSeconds(1));
        // Two forceAd calls back to back: the second finds the first interstitial still showing
        // and is refused, while the first still completes.
        host.exec("forceAd", "[]");
        host.exec("forceAd", "[]");
        List<String> messages = host.passUntil(Duration.ofSeconds(5), "onAdLoaded");
        assertTrue(messages.toString(), messages.contains("S01 NorraraPlugin4 sAlready showing interstitial."));
        assertTrue(messages.toString(), messages.contains("S01 NorraraPlugin3 s"));

        // Right after a shown ad, each of these four actions is refused for the cooldown, and the
        // refusal is the first message within 400 ms.
        for (String[] call : new String[][]{{"showAd", "[false]"}, {"submitHighscore", "[1, 100]"}, {"levelUp", "[]"}, {"gameOver", "[]"}}) {
            host.exec(call[0], call[1]);
            assertTrue(call[0], host.pass(Duration.ofMillis(400)).get(0).endsWith(" sInterstitial cooldown"));
        }
        // After 30 more seconds the cooldown is over, so the next levelUp shows an ad again.
        host.pass(Duration.ofSeconds(30));
        host.exec("levelUp", "[]");
        assertTrue("shown once min_s_between has passed", host.passUntil(Duration.ofSeconds(5), "onAdClosed").contains("S11 NorraraPlugin2 sonAdOpened"));
    }

    @Test
    public void c_anOrientationChangeReinitsTheAds() throws Exception {
        CordovaHost host = CordovaHost.initialized();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowLog.clear();

        // While the new interstitial is being made, a show finds it not loaded yet.
        CordovaHost.onMain(() -> {
            // Landscape qualifiers plus an accelerometer reading with gravity on the x axis make
            // the SDK see a rotation. showAd runs in the same main-thread task, before the
            // reinit's load can finish.
            RuntimeEnvironment.setQualifiers("+land");
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{9.8f, 0f, 0f}).build());
            return host.exec("showAd", "[true]");
        });
        List<String> messages = host.pass(Duration.ofSeconds(1));
        assertTrue(logged("ORIENTATION CHANGE"));
        assertTrue(logged("using ad unit id: /1/7/game"));
        assertTrue(messages.toString(), messages.get(0).endsWith(" sInterstitial ad not loaded"));
        assertTrue("and a new ad is loaded", messages.get(messages.size() - 1).endsWith(" sonAdLoaded"));
    }

    @Test
    public void d_theRuleTargetedFollowsSamplingAndTheCountrysLsg() throws Exception {
        CordovaHost host = CordovaHost.initialized();
        // The endpoint is read from the current settings so that the maps below, which replace the
        // settings whole, keep pointing at the same geo endpoint.
        String endpoint = SDK.getInstance().getConfig().getLSGSettings().getEndpoint();

        // With the settings from init, the rule comes from the LSG, which picks r2.
        assertEquals("sampling off: the LSG pick", "r2", requestedRule(host));

        HashMap<String, Object> always = new HashMap<>();
        always.put("endpoint", endpoint);
        // As the assertions expect, random_all_rules 100 turns sampling on for every request and 0
        // turns it off; while sampling is on, either rule may be drawn.
        always.put("random_all_rules", 100L);
        LSGSettingsAccessor.setFromCache(LSGSettings.fromFireBase(always));
        assertTrue(Arrays.asList("r1", "r2").contains(requestedRule(host)));
        assertTrue("sampling always: a random rule", logged("For this AdRequest Sampling is activated!!!"));

        always.put("random_all_rules", 0L);
        LSGSettingsAccessor.setFromCache(LSGSettings.fromFireBase(always));
        // IT's node has no weighted rule, FR has no node
        for (String country : new String[]{"IT", "FR"}) {
            CordovaHost.country = country;
            // GeoApi is initialised again so that it reports the new country. get throws if the
            // lookup takes more than 10 seconds, and the 400 ms that follow let the SDK react
            // before the log is cleared.
            GeoApi.getInstance().init(endpoint).get(10, TimeUnit.SECONDS);
            host.pass(Duration.ofMillis(400));
            ShadowLog.clear();
            // Without a weighted LSG rule for the country, the rule is still r1 or r2, and the log
            // line says why.
            assertTrue(country, Arrays.asList("r1", "r2").contains(requestedRule(host)));
            assertTrue(country, logged(country.equals("IT") ? "No LSG entry found for Country/Device" : "LSG isn't loaded"));
        }
    }

    /** Shows an ad and returns the rule that the next ad request targets. */
    private static String requestedRule(CordovaHost host) throws Exception {
        // Clearing first makes the first marker line found belong to this forceAd; without it, an
        // earlier request's line could be returned.
        ShadowLog.clear();
        host.exec("forceAd", "[]");
        host.passUntil(Duration.ofSeconds(5), "onAdLoaded");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA.SDK")) {
            // Only the first matching line is used. null means that no request was logged under
            // the FA.SDK tag.
            if (item.msg.startsWith("[AdManager] pr: ")) {
                return item.msg.substring("[AdManager] pr: ".length());
            }
        }
        return null;
    }
}
