/*
 * Feeds the model listeners from a JSON file that FirebaseDatabase reads, checks the models they
 * build, and then checks the random picks of LSG and LSGRules directly. writeDatabase runs once,
 * before all tests, and points the database at the file. Each listener is attached to a path, and
 * deliver runs the main looper so that the callback fires and the listener's latch opens. Holder
 * takes the place of the ValueSetter a listener is given, keeping the last value and the number of
 * calls.
 */
package com.norrara.sdk.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrara.sdk.firebase.listeners.AbstractEventListener;
import com.norrara.sdk.firebase.listeners.AnalyticsSettingsSingleEventListener;
import com.norrara.sdk.firebase.listeners.LSGEventListener;
import com.norrara.sdk.firebase.listeners.LSGRuleEventListener;
import com.norrara.sdk.firebase.listeners.LSGSettingsSingleEventListener;
import com.norrara.sdk.firebase.models.AnalyticsSettings;
import com.norrara.sdk.firebase.models.LSG;
import com.norrara.sdk.firebase.models.LSGRules;
import com.norrara.sdk.firebase.models.LSGSettings;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The database listeners turning snapshots into models, and the models' rule picks.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseModelsTest {

    @BeforeClass
    public static void writeDatabase() throws Exception {
        File db = File.createTempFile("database", ".json");
        Files.write(db.toPath(), ("{\"fgs_android\": {"
                + "\"analytics\": {\"global_tracker\": \"UA-G\", \"global_tracker_sampling\": 50,"
                + " \"global_tracker_debug\": \"UA-D\", \"global_tracker_debug_sampling\": 5},"
                + "\"lsg_settings\": {\"endpoint\": \"http://localhost/geo\", \"random_all_rules\": 10},"
                + "\"lsg_rules\": {\"r1\": {\"id\": 1}, \"r2\": {\"id\": 2}},"
                + "\"lsg_v1\": {\"DE\": {\"tablet\": {\"a\": 1, \"b\": 0, \"c\": 3}, \"mobile\": {\"z\": 0}}}}}")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, db.getPath());
    }

    /**
     * Idling the main looper runs the queued snapshot callback. await with a zero timeout then
     * passes only if that callback has already released the latch, so the test never waits.
     */
    private static void deliver(AbstractEventListener<?> listener) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the latch is released", listener.await(0, TimeUnit.SECONDS));
    }

    private static class Holder<V> implements ValueSetter<V> {
        V value;
        int calls;

        @Override
        public void set(V value) {
            this.value = value;
            calls++;
        }
    }

    @Test
    public void listenersBuildModelsFromSnapshots() throws Exception {
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        Holder<LSGSettings> settings = new Holder<>();
        LSGSettingsSingleEventListener settingsListener = new LSGSettingsSingleEventListener(settings);
        // A single-value listener fires once; the rules and LSG listeners use
        // addValueEventListener and still need only one deliver for their first value.
        database.getReference("fgs_android/lsg_settings").addListenerForSingleValueEvent(settingsListener);
        deliver(settingsListener);
        assertEquals("http://localhost/geo", settings.value.getEndpoint());
        assertEquals(10, settings.value.getRandom_all_rules());

        Holder<LSGRules> rules = new Holder<>();
        LSGRuleEventListener rulesListener = new LSGRuleEventListener(rules);
        database.getReference("fgs_android/lsg_rules").addValueEventListener(rulesListener);
        deliver(rulesListener);
        assertNotNull(rules.value.pickRandomRule());

        Holder<LSG> lsg = new Holder<>();
        LSGEventListener lsgListener = new LSGEventListener(lsg);
        // The trailing slashes in this path and in the analytics path are expected to reach the
        // same nodes, since the values are read back as written.
        database.getReference("fgs_android/lsg_v1/").child("DE/tablet/").addValueEventListener(lsgListener);
        deliver(lsgListener);
        assertNotNull(lsg.value.pickRule());

        // AnalyticsSettings is filled in place by its listener rather than through a Holder.
        AnalyticsSettings analytics = new AnalyticsSettings();
        AnalyticsSettingsSingleEventListener analyticsListener = new AnalyticsSettingsSingleEventListener(analytics);
        database.getReference("/fgs_android/analytics/").addListenerForSingleValueEvent(analyticsListener);
        deliver(analyticsListener);
        assertEquals("UA-G", analytics.getGlobal_tracker());
        assertEquals(50, analytics.getGlobal_tracker_sampling());
        assertEquals("UA-D", analytics.getGlobal_tracker_debug());
        assertEquals(5, analytics.getGlobal_tracker_debug_sampling());
    }

    @Test
    public void anAbsentNodeGivesANullModelAndStillReleasesTheLatch() throws Exception {
        Holder<LSG> lsg = new Holder<>();
        LSGEventListener listener = new LSGEventListener(lsg);
        // FR has no node under lsg_v1, yet the setter is still called once, with null, and the
        // latch opens anyway.
        FirebaseDatabase.getInstance().getReference("fgs_android/lsg_v1").child("FR/mobile/").addValueEventListener(listener);
        deliver(listener);
        assertEquals(1, lsg.calls);
        assertNull(lsg.value);
    }

    @Test
    public void lsgPicksRulesInProportionToTheirWeights() {
        HashMap<String, Object> weights = new HashMap<>();
        weights.put("a", 1L);
        weights.put("b", 0L);
        weights.put("c", 3L);
        LSG lsg = LSG.fromFireBase(weights);
        Map<String, Integer> counts = new HashMap<>();
        // With weights 1 and 3, 4000 draws give about 1000 a and 3000 c, a ratio near 3, and the
        // test accepts anything between 2.4 and 3.7.
        for (int i = 0; i < 4000; i++) {
            counts.merge(lsg.pickRule(), 1, Integer::sum);
        }
        assertNull("a rule of weight 0 is never drawn", counts.get("b"));
        double ratio = counts.get("c") / (double) counts.get("a");
        assertTrue("c is drawn about three times as often as a: " + counts, ratio > 2.4 && ratio < 3.7);
    }

    @Test
    public void lsgWithoutAWeightedRulePicksNothing() {
        // A node whose only weight is zero and an empty node both give a null pick, while a null
        // map gives no LSG at all.
        HashMap<String, Object> zero = new HashMap<>();
        zero.put("z", 0L);
        assertNull(LSG.fromFireBase(zero).pickRule());
        assertNull(LSG.fromFireBase(new HashMap<String, Object>()).pickRule());
        assertNull(LSG.fromFireBase(null));
    }

    @Test
    public void lsgRulesPickEveryRule() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("r1", 1L);
        map.put("r2", 2L);
        map.put("r3", 3L);
        LSGRules rules = LSGRules.fromFireBase(map);
        Set<String> picked = new HashSet<>();
        // Each of the 300 picks must return an entry of the input map with its value unchanged,
        // and by the end all three keys must have been picked.
        for (int i = 0; i < 300; i++) {
            Map.Entry<String, Object> rule = rules.pickRandomRule();
            assertEquals(map.get(rule.getKey()), rule.getValue());
            picked.add(rule.getKey());
        }
        assertEquals(map.keySet(), picked);
    }
}
