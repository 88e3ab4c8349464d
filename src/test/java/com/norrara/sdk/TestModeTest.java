/*
 * Inits game1 in test mode and checks four things: a test ad unit replaces the database one, a
 * test device is added, the user sees the test-mode toast, and screen views go to the test
 * tracking id.
 */
package com.norrara.sdk;

import static com.norrara.sdk.CordovaHost.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class TestModeTest {

    @Test
    public void testModeUsesTheTestAdUnitAndTrackingIdAndSaysSo() throws Exception {
        CordovaHost.startBackend(CordovaHost.DATABASE);
        CordovaHost host = new CordovaHost();

        // The second argument, true, turns test mode on.
        host.exec("init", "[\"game1\", true]");
        assertTrue(host.passUntil(Duration.ofSeconds(60), "onInitDone").contains("S11 NorraraPlugin1 sonInitDone"));
        host.pass(Duration.ofSeconds(1));

        assertTrue(logged("using ad unit id: /6499/example/interstitial"));
        assertTrue("the test device is added", logged("sdk.getConfigFuture().deviceId(): "));
        // This text is the one that UiThreadHandler shows for message 0.
        assertEquals("Norrara SDK runs in test mode", ShadowToast.getTextOfLatestToast());

        host.exec("trackView", "[\"Menu\"]");
        host.pass(Duration.ofSeconds(1));
        // UA-TEST is the defaults' test_tracking_id, and hits are read from the tracker's log.
        assertTrue(CordovaHost.hits().stream().anyMatch(hit -> hit.contains("&cd=Menu") && hit.contains("&tid=UA-TEST")));
    }
}
