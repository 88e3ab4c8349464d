/*
 * Checks which analytics hits the SDK sends by counting them in CordovaHost.hits() with the count
 * and hit helpers. Test a starts the backend and a fresh host and follows init from its start,
 * while b and c start from CordovaHost.initialized(). The tests run in name order, so hits and SDK
 * state from one test may still be there for the next.
 */
package com.norrara.sdk.analytics;

import static com.norrara.sdk.CordovaHost.hits;
import static com.norrara.sdk.CordovaHost.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrara.sdk.CordovaHost;
import com.norrara.sdk.SDK;
import com.norrara.sdk.affiliate.Campaign;
import com.norrara.sdk.utils.CacheUtil;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * trackView, trackEvent, the analytics setup and the SDK's sessions, after one init.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackingTest {

    /**
     * Counts the recorded hits that the predicate accepts; each hit is a string of parameters such
     * as "&t=event".
     */
    private static long count(Predicate<String> hit) {
        return hits().stream().filter(hit).count();
    }

    /**
     * Builds a predicate that accepts a hit only if it contains every part as a substring, and
     * with no parts it accepts every hit. For example, hit("&ea=Start", "&ev=5") rejects a hit
     * that has &ea=Start but no value.
     */
    private static Predicate<String> hit(String... parts) {
        return hit -> {
            for (String part : parts) {
                if (!hit.contains(part)) {
                    return false;
                }
            }
            return true;
        };
    }

    @Test
    public void a_initSetsUpTheTrackersAndTracksTheInstallOnce() throws Exception {
        CordovaHost.startBackend(CordovaHost.DATABASE);
        CordovaHost host = new CordovaHost();
        // This trackView comes before init, so the test expects no hit for Menu, only the
        // not-initialized log line.
        host.exec("trackView", "[\"Menu\"]");
        host.exec("init", "[\"game1\", false]");
        // The wait lasts until the first onAdLoaded, plus one more second, before any hit is
        // counted.
        host.passUntil(Duration.ofSeconds(60), "onAdLoaded");
        host.pass(Duration.ofSeconds(1));

        assertEquals("nothing is tracked before init", 0, count(hit("&cd=Menu")));
        assertTrue(logged("[NorraraGameServices] Norrara SDK is not yet initialized"));
        assertEquals(1, count(hit("&t=screenview", "&tid=UA-GLOBAL", "&cd=game1", "&cd1=2.2.1", "&cn=undefined", "&cs=undefined")));
        assertEquals(1, count(hit("&t=event", "&tid=UA-GLOBAL", "&ec=Game", "&ea=Install", "&el=game1")));
        assertEquals("the session starts with the first global hit", 1, count(hit("&tid=UA-GLOBAL", "&sc=start")));
        assertTrue("warnings are sent as exceptions", count(hit("&t=exception", "&tid=UA-GLOBAL", "&exd=[AttributionManager]")) > 0);
        assertTrue(logged("GLOBAL_TRACKER_DEBUG set: UA-DEBUG (100)"));
        Campaign cached = new CacheUtil(SDK.getInstance().getContext()).get(Campaign.class.getName(), Campaign.class);
        assertTrue("install_tracked is kept", cached.isInstallTracked());

        // A second gameplay call adds a screenview for game1 but no second Install hit.
        SDK.getInstance().getAnalytics().trackGamePlay();
        host.pass(Duration.ofSeconds(1));
        assertEquals(2, count(hit("&t=screenview", "&cd=game1")));
        assertEquals("the install is tracked once", 1, count(hit("&ea=Install")));
    }

    @Test
    public void b_viewsAndEventsGoToTheAppTracker() throws Exception {
        CordovaHost host = CordovaHost.initialized();
        ShadowLog.clear();

        assertEquals(Collections.emptyList(), host.exec("trackView", "[\"Menu\"]"));
        host.exec("trackView", "[\"\"]");
        // The four trackEvent forms are value 5, null, no value and the string "6". Only 5 and "6"
        // give an &ev parameter, so two Level 1 events are counted without one below.
        host.exec("trackEvent", "[\"Game\", \"Start\", \"Level 1\", 5]");
        host.exec("trackEvent", "[\"Game\", \"End\", \"Level 1\", null]");
        host.exec("trackEvent", "[\"Game\", \"Quit\", \"Level 1\"]");
        host.exec("trackEvent", "[\"Game\", \"Retry\", \"Level 1\", \"6\"]");
        // An unknown action is answered at once with an error message. The one-second pass yields
        // only that message, so none of the track calls sent one.
        List<String> answers = host.exec("unlockAll", "[]");
        assertEquals(Collections.singletonList("F09 NorraraPlugin8 sunknown action: unlockAll"), answers);
        assertEquals("trackView and trackEvent answer nothing", answers, host.pass(Duration.ofSeconds(1)));

        assertEquals(1, count(hit("&t=screenview", "&tid=UA-GAME1", "&cd=Menu")));
        // The empty trackView sends nothing, so Menu's is the only screenview hit.
        assertEquals("an empty view is dropped", 1, count(hit("&t=screenview")));
        assertEquals(1, count(hit("&t=event", "&tid=UA-GAME1", "&ec=Game", "&ea=Start", "&el=Level 1", "&ev=5")));
        assertEquals("a numeric string is a value", 1, count(hit("&t=event", "&ea=Retry", "&ev=6")));
        assertEquals(2, count(hit("&t=event", "&tid=UA-GAME1", "&el=Level 1").and(h -> !h.contains("&ev="))));
    }

    @Test
    public void c_aNewSessionStartsAfterMoreThan300sInTheBackground() throws Exception {
        CordovaHost host = CordovaHost.initialized();
        ShadowLog.clear();

        // pause().stop() and restart().resume() move the main Activity into the background and
        // back on the main thread; the clock advance between them is the time spent away.
        CordovaHost.onMain(() -> host.main.pause().stop());
        // Exactly 300 seconds is still within the limit: no new session starts and no gameplay hit
        // is sent.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        CordovaHost.onMain(() -> host.main.restart().resume());
        host.pass(Duration.ofSeconds(1));
        assertFalse(logged("Timelimit while Application was in Background got Exceeded"));
        assertEquals(0, count(hit("&cd=game1")));
        assertEquals(0, count(hit("&sc=start")));

        CordovaHost.onMain(() -> host.main.pause().stop());
        // 301 seconds is over the limit, so the SDK logs it, tracks the gameplay again and starts
        // a new session on the global tracker.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
        CordovaHost.onMain(() -> host.main.restart().resume());
        host.pass(Duration.ofSeconds(1));
        assertTrue(logged("Timelimit while Application was in Background got Exceeded"));
        assertEquals("the gameplay is tracked again", 1, count(hit("&t=screenview", "&cd=game1")));
        assertEquals("in a new session", 1, count(hit("&tid=UA-GLOBAL", "&sc=start")));
    }
}
