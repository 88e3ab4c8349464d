package com.norrara.sdk;

import static com.norrara.sdk.CordovaHost.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norrara.sdk.firebase.models.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class InitTest {

    @Test
    public void initAnswersOnceTheConfigIsLoadedThenWithTheAdEvents() throws Exception {
        CordovaHost.startBackend(CordovaHost.DATABASE);
        CordovaHost host = new CordovaHost();

        // The first init answers nothing at once; its result arrives later through the message
        // queue.
        assertEquals(Collections.emptyList(), host.exec("init", "[\"game1\", false]"));
        List<String> messages = host.passUntil(Duration.ofSeconds(60), "onInitDone");
        messages.addAll(host.pass(Duration.ofSeconds(1)));
        // The stand-in loads the ad at once, so its event may come before onInitDone.
        assertEquals(new HashSet<>(Arrays.asList("S11 NorraraPlugin1 sonInitDone", "S11 NorraraPlugin1 sonAdLoaded")),
                new HashSet<>(messages));

        // app settings over the defaults, the aid in the ad unit, the rule of the country's LSG node
        assertTrue(logged("uuid: u-game1"));
        // The defaults' adunit /1/{affiliateId}/game with the default aid 7 gives /1/7/game, as
        // game1 sets no aid.
        assertTrue(logged("using ad unit id: /1/7/game"));
        // DE/mobile holds only r2, with weight 5, so pickRule always draws r2.
        assertTrue(logged("pr: r2"));
        assertTrue(logged("dc: mobile"));
        assertNotNull("the settings are cached", SDK.getInstance().getCache().get(AppSettings.class.getName(), AppSettings.class));

        // The second call gets callback id NorraraPlugin2 and answers within exec, as init is
        // already done.
        assertEquals("a second init answers at once", Collections.singletonList("S11 NorraraPlugin2 sonInitDone"),
                host.exec("init", "[\"game1\", false]"));
    }
}
