package com.norrara.sdk;

import static org.junit.Assert.assertEquals;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/**
 * Init when the database cancels every read and nothing is cached; in its own JVM, as the SDK's
 * singletons keep the first init.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class InitFailureTest {

    @Test
    public void initAnswersWithAnErrorWhenTheDatabaseCancelsItsReads() throws Exception {
        // A path in a fresh directory, so no file exists there.
        File missing = new File(Files.createTempDirectory("database").toFile(), "database.json");
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, missing.getPath());
        CordovaHost host = new CordovaHost();

        host.exec("init", "[\"game1\", false]");
        // F09 is a failure with the callback not kept and status ERROR; the leading s marks a
        // string payload.
        assertEquals(Collections.singletonList("F09 NorraraPlugin1 sFailed To load mandatory api/s"),
                host.passUntil(Duration.ofSeconds(30), "NorraraPlugin1"));
    }
}
