/*
 * Runs each line of the calls file against AuraPlugin and prints what comes back, so a run shows
 * what the page would see. start() must run first: it sets up the activity, the WebView and the
 * plug-in that every other method uses. Each line goes to call, get or tag according to its first
 * word. After each line, the loop reports any activity the plug-in started and calls settle().
 * settle() plays the download service through the shadow DownloadManager and drains the main
 * looper, so events the bridge posts reach the WebView override, which prints them and records
 * them in events.
 */
package a.u.r.a;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.amplitude.api.Amplitude;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.android.gms.tagmanager.CustomTagProvider;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Example host: does Capacitor's part for AuraPlugin under Robolectric and runs a file of calls,
 * one a line: {@code <method> <json options>}, {@code GET <path>} or {@code tag <json>}.
 * Run: mvn -q test -Dtest=AuraHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class AuraHost {

    /**
     * Each entry is an event name, a space and its detail as JSON. The WebView override appends to
     * it on the main looper, and AuraPluginTest reads it.
     */
    final List<String> events = new ArrayList<>();
    Activity activity;
    AuraPlugin plugin;
    /**
     * This is the port get() connects to. call() overwrites it from the options of every wsStart,
     * and the default matches the one call() falls back to.
     */
    int port = 8080;

    @Test
    public void run() throws Exception {
        start();
        // Prints each Amplitude event, then passes it on with next.run, so a run logs what the
        // plug-in sends without stopping it.
        Amplitude.getInstance().addEventMiddleware((payload, next) -> {
            JSONObject e = payload.event;
            System.out.println("amplitude " + e.optString("event_type") + " user " + e.optString("user_id")
                    + " " + e.optJSONObject("event_properties") + " " + e.optJSONObject("user_properties"));
            next.run(payload);
        });
        // The "calls" system property must name the file; without it, Paths.get receives null and
        // throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splitting at the first space only keeps the JSON intact even when it contains
            // spaces: "wsStart {'port': 8765}" gives "wsStart" and "{'port': 8765}".
            String[] parts = line.trim().split(" ", 2);
            // A line with only a method name gets empty options "{}". A blank line trims to "", so
            // parts[0] is empty and the next check skips it.
            String options = parts.length > 1 ? parts[1] : "{}";
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
            if (parts[0].equals("GET")) System.out.println("GET " + options + ": " + get(options));
            else if (parts[0].equals("tag")) tag(options);
            else System.out.println(parts[0] + ": " + call(parts[0], options));
            // Picks up an activity the plug-in started during this line, such as a viewer for a
            // shared file, and takes it off the queue.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) System.out.println("started " + started);
            // Settling after every line lets downloads this call enqueued finish and their events
            // print before the next line runs.
            settle();
        }
    }

    /** Builds the activity, its WebView and the bridge, and hands the bridge to the plug-in. */
    void start() {
        // Keeps the Amplitude SDK from uploading events; the middleware still sees them.
        Amplitude.getInstance().setOffline(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Stands in for the page: it never runs the script, it only parses the event that
        // triggerWindowJSEvent builds.
        WebView webView = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                String event;
                try {
                    // Expects the form window.dispatchEvent(new CustomEvent('imgZip',
                    // {"detail":{...}})). The text between the first two quotes gives the name,
                    // and parsing from just after the first ", " reads the leading object and
                    // leaves the trailing "))". Result: "imgZip {...detail...}". A name containing
                    // a quote or ", " would parse wrongly.
                    event = script.split("'")[1] + " " + new JSONObject(script.substring(script.indexOf(", ") + 2)).get("detail");
                } catch (JSONException e) {
                    // An event without a "detail" key fails here, on the main looper, during the
                    // looper idle.
                    throw new IllegalStateException(e);
                }
                events.add(event);
                System.out.println("event " + event);
            }
        };
        plugin = new AuraPlugin();
        // The plug-in must have its bridge before the first call, because events and the context
        // come through it.
        plugin.setBridge(new Bridge(activity, webView));
    }

    /** Calls the plug-in's method as the page does; gives "resolved" or "rejected: <message>". */
    String call(String method, String options) throws Exception {
        Method m = null;
        // Only methods marked @PluginMethod can be called, as the page could; other public methods
        // of the plug-in give "no such method".
        for (Method candidate : AuraPlugin.class.getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(PluginMethod.class)) m = candidate;
        }
        if (m == null) return "no such method";
        // The port is recorded before invoking, so later GET lines reach the server this call
        // starts; an unparsable options string throws here.
        if (method.equals("wsStart")) port = new JSONObject(options).optInt("port", 8080);
        // This is a one-element array so the lambda can write to it. If the method settles the
        // call later, on another thread, this still reads "no outcome".
        String[] outcome = {"no outcome"};
        // The options are parsed as JSON, and the single quotes used in the calls file are
        // accepted. A null error means resolve(); any message means reject.
        m.invoke(plugin, new PluginCall(new JSObject(options), error -> outcome[0] = error == null ? "resolved" : "rejected: " + error));
        return outcome[0];
    }

    /** Plays the page asking the plug-in's web server for a path. */
    String get(String path) throws Exception {
        // The path must start with "/", because it is appended directly after the port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        int status = c.getResponseCode();
        // For statuses of 400 and above, getInputStream throws, so the body is read from the error
        // stream instead: "404 File not found".
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Plays Tag Manager: creates the custom tag's class by name and hands it the tag's fields. */
    void tag(String json) throws Exception {
        JSONObject fields = new JSONObject(json);
        Map<String, Object> map = new HashMap<>();
        // Copies every field into a plain map, as Tag Manager hands a tag's fields over.
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fields.get(key));
        }
        ((CustomTagProvider) Class.forName("a.u.r.a.Marketing").getDeclaredConstructor().newInstance()).execute(map);
        System.out.println("tag: executed");
    }

    /** Plays the device's download service: fetches each pending request into its destination. */
    int serveDownloads() {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        // Walks every request the shadow holds, including ones already finished or failed.
        Cursor c = dm.query(new DownloadManager.Query());
        while (c.moveToNext()) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))));
            // Only requests with status 0 (never set) or pending are served; running, successful
            // and failed ones are left for the plug-in to handle.
            if (request.getStatus() != 0 && request.getStatus() != DownloadManager.STATUS_PENDING) continue;
            // Fetches the URI from this JVM over the real network, so a run needs the server the
            // calls point at.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Path to = Paths.get(request.getDestination().getPath());
                Files.createDirectories(to.getParent());
                // Files.copy returns the byte count, which becomes the total size the plug-in can
                // read for progress.
                request.setTotalSize(Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING));
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                // Any error while fetching or writing marks the request failed, so the plug-in
                // reports it to the page rather than the run stopping.
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
        }
        c.close();
        // settle() counts the run as idle only when this returns 0, meaning no requests are left
        // in the shadow.
        return shadow.getRequestCount();
    }

    /** Waits, at most 15 s, until no download is left and the events it sends have reached the page. */
    void settle() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        int idleRounds = 0;
        // Stops after two rounds in a row with no requests, or at the deadline. For counts 1, 0, 0
        // it stops after the third round; any nonzero count resets the tally. The second empty
        // round gives events posted after the last download time to reach the page.
        while (idleRounds < 2 && System.currentTimeMillis() < end) {
            idleRounds = serveDownloads() == 0 ? idleRounds + 1 : 0;
            Thread.sleep(300);
            // Runs the tasks posted to the main looper, which includes each evaluateJavascript the
            // bridge posts.
            shadowOf(getMainLooper()).idle();
        }
    }
}
