package com.norrara.sdk;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * The example host: runs a game's calls through NorraraPlugin as Cordova would, one a line from
 * the calls file ("action [json args]", or "wait SECONDS" to let that much time pass), and prints
 * each call ("> ") and every message that Cordova hands to JavaScript ("< ").
 *
 * mvn -q test -Dtest=ExampleHost [-Dexample.calls=FILE] [-Dfirebase.database.file=FILE] [-Dexample.country=CC]
 *
 * The database is the Firebase stand-in's; when its country endpoint is on this machine, the
 * example serves it, answering with example.country.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("example.calls", "src/test/resources/example/calls.txt");
        String database = System.getProperty(FirebaseDatabase.FILE_PROPERTY, "src/test/resources/example/database.json");
        // Set before the host is built, so the SDK reads this database.
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, database);
        // Served before the first call, so the country lookup has an answer.
        serveCountryEndpoint(database, System.getProperty("example.country", "DE"));

        CordovaHost host = new CordovaHost();
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // Splits only at the first run of whitespace, so the JSON args may contain spaces.
            String[] call = line.trim().split("\\s+", 2);
            // Blank lines and lines starting with # are neither run nor printed.
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (call[0].equals("wait")) {
                print(host.pass(Duration.ofSeconds(Long.parseLong(call[1]))));
            } else {
                // A call without args sends an empty JSON array.
                host.exec(call[0], call.length > 1 ? call[1] : "[]");
                // Two seconds after each call for its answers; longer waits need a wait line.
                print(host.pass(Duration.ofSeconds(2)));
            }
        }
    }

    private static void print(List<String> messages) {
        for (String message : messages) {
            System.out.println("< " + message);
        }
    }

    private static void serveCountryEndpoint(String database, String country) throws Exception {
        JsonObject root;
        try (Reader reader = new FileReader(database)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Throws when the database has no fgs_android/lsg_settings/endpoint.
        URI endpoint = URI.create(root.getAsJsonObject("fgs_android").getAsJsonObject("lsg_settings").get("endpoint").getAsString());
        // Only an endpoint on this machine is served here.
        if (!"localhost".equals(endpoint.getHost()) && !"127.0.0.1".equals(endpoint.getHost())) {
            return;
        }
        CordovaHost.country = country;
        // Binds the endpoint's own port and path, so the database needs no rewriting; that port
        // must be free.
        CordovaHost.serveCountry(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), endpoint.getPath());
    }
}
