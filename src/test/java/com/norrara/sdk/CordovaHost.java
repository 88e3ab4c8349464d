package com.norrara.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.FirebaseDatabase;
import com.norrara.sdk.log.LogF;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginEntry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Plays Cordova's part for NorraraPlugin under Robolectric (LooperMode INSTRUMENTATION_TEST): an
 * activity with the real CordovaWebViewImpl and SystemWebViewEngine, the bridge opened as
 * cordova.js opens it, calls sent through the exposed _cordovaNative bridge from this (the
 * JavaScript) thread, and the loading screen launched for result as Android would.
 */
public class CordovaHost {

    /** The country that the local country endpoint answers with. */
    public static volatile String country = "DE";

    public final ActivityController<Activity> main;
    public final Activity activity;
    private final ExposedJsApi bridge;
    private final int bridgeSecret;
    private static final Duration STEP = Duration.ofMillis(200);
    private int callbackId = 0;
    private final List<String> pending = new ArrayList<>();
    public final List<ActivityController<?>> launched = new ArrayList<>();

    public CordovaHost() throws Exception {
        // A device always has an ANDROID_ID; Robolectric's has none until it is given one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager starts out empty; this gives it an accelerometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // setup() runs create, start and resume, so the activity is in the foreground the way a
        // launched game is.
        main = onMain(() -> Robolectric.buildActivity(Activity.class).setup());
        activity = main.get();
        // Built on the main thread, where the WebView and Cordova objects are created.
        WebView webView = onMain(() -> {
            CordovaPreferences preferences = new CordovaPreferences();
            CordovaWebViewImpl cordovaWebView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences));
            // The only plugin entry is NorraraPlugin, made from its class name and not loaded at
            // startup (onload false).
            cordovaWebView.init(new CordovaInterfaceImpl(activity),
                    new ArrayList<>(Collections.singletonList(new PluginEntry("NorraraPlugin", NorraraPlugin.class.getName(), false))),
                    preferences);
            activity.setContentView(cordovaWebView.getView());
            return (WebView) cordovaWebView.getView();
        });
        // This is the same object that cordova.js calls; the shadow keeps each object passed to
        // addJavascriptInterface.
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // Every bridge call must carry this secret; the prompt returns it as text, hence the
        // parse.
        bridgeSecret = Integer.parseInt(onMain(() -> prompt(webView, "gap_init:0")));
    }

    /** The gap_init prompt that cordova.js sends to learn the bridge secret. */
    private static String prompt(WebView webView, String defaultValue) {
        // An array, so that the anonymous receiver can write the answer back.
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answer[0] = ((JsPromptResult) result).getStringResult();
            }
        });
        shadowOf(webView).getWebChromeClient()
                .onJsPrompt(webView, "file:///android_asset/www/index.html", "", defaultValue, result);
        return answer[0];
    }

    /**
     * Sends one call as cordova.exec does; returns the messages that the call answered with at
     * once, which the next pass returns too.
     */
    public List<String> exec(String action, String jsonArgs) throws Exception {
        // Ids take cordova.js's service-plus-counter form, so the first call's id is
        // NorraraPlugin1.
        String id = "NorraraPlugin" + (++callbackId);
        List<String> answered = decode(bridge.exec(bridgeSecret, "NorraraPlugin", action, id, jsonArgs));
        // Kept so that the next pass reports these too, ahead of newer messages.
        pending.addAll(answered);
        return answered;
    }

    /** The messages Cordova hands to JavaScript, one encoded message each. */
    private List<String> retrieveMessages() throws Exception {
        List<String> messages = new ArrayList<>();
        List<String> batch;
        // Calls the bridge again until a call returns nothing.
        while (!(batch = decode(bridge.retrieveJsMessages(bridgeSecret, false))).isEmpty()) {
            messages.addAll(batch);
        }
        return messages;
    }

    /** Splits the bridge's "LENGTH MESSAGE..." framing; a trailing "*" says that more are queued. */
    private static List<String> decode(String encoded) {
        List<String> messages = new ArrayList<>();
        int at = 0;
        // Stops at the end or at "*". A null answer yields no messages. E.g. "3 abc2 de*" yields
        // abc and de.
        while (encoded != null && at < encoded.length() && encoded.charAt(at) != '*') {
            int space = encoded.indexOf(' ', at);
            int length = Integer.parseInt(encoded.substring(at, space));
            messages.add(encoded.substring(space + 1, space + 1 + length));
            at = space + 1 + length;
        }
        return messages;
    }

    /** Lets the given time pass, see passUntil. */
    public List<String> pass(Duration time) throws Exception {
        return passUntil(time, null);
    }

    /**
     * Lets simulated time pass in steps, at most the given time or until a message holds the
     * expected text; starts the loading screen whenever the plugin starts it for result, ends it
     * once it finishes, and collects the messages meanwhile.
     */
    public List<String> passUntil(Duration time, String expected) throws Exception {
        // Messages answered at exec time come first.
        List<String> messages = new ArrayList<>(pending);
        pending.clear();
        // Steps of 200 ms: 60 s is at most 300 steps, each with a 40 ms real pause.
        for (Duration passed = Duration.ZERO; passed.compareTo(time) < 0; passed = passed.plus(STEP)) {
            // Lets threads outside the simulated clock run between steps, since idling moves only
            // the main looper.
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            onMain(() -> {
                // Launching and ending happen on the main thread, where the activity lifecycle
                // calls run.
                launchStartedForResult();
                for (ActivityController<?> controller : launched) {
                    // The isDestroyed check keeps a finished screen from being torn down twice.
                    if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                        // Pausing the screen, resuming the caller, then stopping and destroying
                        // the screen is the order Android uses when a finished activity returns to
                        // its caller.
                        controller.pause();
                        main.resume();
                        controller.stop().destroy();
                    }
                }
                return null;
            });
            messages.addAll(retrieveMessages());
            // Checks every message collected so far; the first step always runs before any early
            // stop.
            if (expected != null && messages.toString().contains(expected)) {
                break;
            }
        }
        return messages;
    }

    private void launchStartedForResult() throws ClassNotFoundException {
        // Takes one started intent per call; a second one waits for the next step.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            Intent intent = started.intent;
            // The screen's class comes from the intent's component, so any activity that the
            // plugin starts for result is run.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
            // Lets the screen see its caller, as startActivityForResult would.
            shadowOf(controller.get()).setCallingActivity(activity.getComponentName());
            // The caller is paused before the screen comes up, as on a device.
            main.pause();
            launched.add(controller.setup());
        }
    }

    /** The tests' database; {geo} stands for the local country endpoint. */
    public static final String DATABASE = "{\"fgs_android\": {"
            + "\"defaults\": {\"uuid\": \"u-default\", \"aid\": \"7\", \"tracking_id\": \"UA-DEFAULT\", \"test_tracking_id\": \"UA-TEST\","
            + " \"ad_settings\": {\"adunit\": \"/1/{affiliateId}/game\", \"min_s_between\": 30, \"show_initial\": true}},"
            + "\"apps\": {\"game1\": {\"uuid\": \"u-game1\", \"tracking_id\": \"UA-GAME1\"}},"
            + "\"analytics\": {\"global_tracker\": \"UA-GLOBAL\", \"global_tracker_sampling\": 100,"
            + " \"global_tracker_debug\": \"UA-DEBUG\", \"global_tracker_debug_sampling\": 100},"
            + "\"lsg_settings\": {\"endpoint\": \"{geo}\", \"random_all_rules\": 0},"
            + "\"lsg_rules\": {\"r1\": {\"n\": 1}, \"r2\": {\"n\": 2}},"
            + "\"lsg_v1\": {\"DE\": {\"mobile\": {\"r2\": 5}}, \"IT\": {\"mobile\": {\"r1\": 0}}}}}";

    /**
     * Writes the database for the Firebase stand-in, {geo} replaced by a local endpoint that
     * answers with the current country.
     */
    public static void startBackend(String database) throws Exception {
        // Port 0 takes a free port, which the database then names.
        HttpServer server = serveCountry(new InetSocketAddress("127.0.0.1", 0), "/geo");
        File file = File.createTempFile("database", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), database.replace("{geo}", "http://127.0.0.1:" + server.getAddress().getPort() + "/geo")
                .getBytes(StandardCharsets.UTF_8));
        // Points FirebaseDatabase at this file; this must be set before the SDK first reads the
        // database.
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, file.getPath());
    }

    /** A country endpoint that answers with the current country. */
    public static HttpServer serveCountry(InetSocketAddress address, String path) throws Exception {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext(path, exchange -> {
            // Reads country on each request, so it can change between lookups; it is volatile
            // because the server thread reads it.
            byte[] body = ("{\"cc\": \"" + country + "\"}").getBytes(StandardCharsets.UTF_8);
            // The exact byte length gives a fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * A host whose plugin is initialized for game1 out of test mode, with the ad loaded; the first
     * one starts the backend.
     */
    public static CordovaHost initialized() throws Exception {
        // Only the first host in the JVM writes the database; later hosts reuse it.
        if (System.getProperty(FirebaseDatabase.FILE_PROPERTY) == null) {
            startBackend(DATABASE);
        }
        CordovaHost host = new CordovaHost();
        host.exec("init", "[\"game1\", false]");
        // Up to 60 s of simulated time for onInitDone, then 1 s more for the ad to load.
        host.passUntil(Duration.ofSeconds(60), "onInitDone");
        host.pass(Duration.ofSeconds(1));
        return host;
    }

    /** Whether the SDK logged a line that holds the text. */
    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogF.GLOBAL_TAG)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The analytics hits dispatched so far. */
    public static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Tracker.LOG_TAG)) {
            hits.add(item.msg);
        }
        return hits;
    }

    public static <T> T onMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        // Queued on the main looper, which runs on its own thread in INSTRUMENTATION_TEST mode. A
        // call made from that thread blocks it until the timeout.
        new Handler(Looper.getMainLooper()).post(task);
        // An exception in the work surfaces as ExecutionException; a stall fails after 30 s.
        return task.get(30, TimeUnit.SECONDS);
    }
}
