/*
 * Drives AuraPlugin through AuraHost and checks what the page would receive. setUp starts a host
 * and keeps the download manager and the app's files folder. Download tests play the device by
 * changing shadow requests (status, sizes, a zip written to the destination), then call await
 * until the plug-in's event reaches host.events. Other tests cover sharing a file, the plug-in's
 * local web server, and marketing calls reaching Amplitude through a middleware.
 */
package a.u.r.a;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import com.amplitude.api.Amplitude;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class AuraPluginTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own host, event list and
     * plug-in.
     */
    final AuraHost host = new AuraHost();
    DownloadManager dm;
    File files;

    @Before
    public void setUp() {
        host.start();
        dm = (DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        files = host.activity.getFilesDir();
    }

    /**
     * Each file entry holds its own name as content, and an entry ending in "/" is a folder with
     * no content. For example, zip("ext/", "ext/main.js") gives a main.js containing
     * "ext/main.js", which the extension test reads back.
     */
    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) zip.write(name.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The shadow numbers requests from 0 in enqueue order, and the tests count on request(0) and
     * request(1) for that.
     */
    ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    /** Waits, bounded, for the page to get an event starting with the prefix. */
    String await(String prefix) throws Exception {
        // Waits up to 100 rounds of 100 ms. Each round idles the main looper first so posted
        // events reach the WebView. It returns the earliest matching event, so a prefix already
        // met earlier in the test matches that old event again.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            for (String event : host.events) if (event.startsWith(prefix)) return event;
            Thread.sleep(100);
        }
        throw new AssertionError("no event " + prefix + " in " + host.events);
    }

    /** The device finishes the download: the zip lands at its destination. */
    void finish(ShadowDownloadManager.ShadowRequest request, byte[] zip) throws Exception {
        File to = new File(request.getDestination().getPath());
        to.getParentFile().mkdirs();
        // The zip is written before the status turns successful, so the plug-in never sees a
        // finished download without its file.
        Files.write(to.toPath(), zip);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    @Test
    public void initializeTakesUpDownloadFinishedBefore() throws Exception {
        // Enqueued before initialize, in the plug-in's own naming: the description is the path,
        // and the file is "auDownload_" followed by the path with "/" replaced by "_". This shows
        // initialize picking up downloads it did not start in this run.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/a.zip"))
                .setDescription("u/omaps/a.zip")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "auDownload_u_omaps_a.zip"));
        finish(request(id), zip("map.png"));
        assertEquals("resolved", host.call("initialize", "{}"));
        // The detail's JSON escapes "/" as "\/", and an empty error means the unpacking succeeded.
        assertEquals("imgZip {\"fullPath\":\"u\\/omaps\\/a.zip\",\"error\":\"\"}", await("imgZip"));
        // The zip is unpacked into the folder of its path: u/omaps/a.zip puts map.png in
        // files/u/omaps.
        assertTrue(new File(files, "u/omaps/map.png").exists());
        // The plug-in removes a download from the manager once it has handled it.
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    @Test
    public void shareFileWritesItAndOpensViewer() throws Exception {
        host.call("initialize", "{}");
        // The name "my dir/a.txt" is written as temp/mydira.txt: the space and the "/" are
        // dropped, so the name cannot point into another folder.
        assertEquals("resolved", host.call("bgDownloadShareFile", "{'base64': 'aGVsbG8=', 'name': 'my dir/a.txt'}"));
        assertEquals("hello", new String(Files.readAllBytes(new File(files, "temp/mydira.txt").toPath())));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The viewer gets a content URI under the app's file provider authority, not a file path.
        assertEquals("content://a.u.r.a.fileprovider/temp/mydira.txt", intent.getData().toString());
    }

    @Test
    public void extensionDownloadSendsTokenAndUnpacksZip() throws Exception {
        host.call("initialize", "{}");
        assertEquals("resolved", host.call("bgDownloadExtension", "{'fullPath': 'u/apps/e.zip', 'url': 'http://localhost/e', 'token': 'tk'}"));
        ShadowDownloadManager.ShadowRequest request = request(0);
        assertEquals("u/apps/e.zip", request.getDescription().toString());
        // The destination is built from fullPath: u/apps/e.zip becomes auDownload_u_apps_e.zip in
        // the public Downloads folder.
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/auDownload_u_apps_e.zip"));
        // The token is sent as a Bearer Authorization header; the images test shows none is sent
        // without one.
        assertEquals(List.of(Pair.create("Authorization", "Bearer tk")), request.getRequestHeaders());
        finish(request, zip("ext/", "ext/main.js", "../outside.js"));
        assertEquals("extZip {\"fullPath\":\"u\\/apps\\/e.zip\",\"error\":\"\"}", await("extZip"));
        assertEquals("ext/main.js", new String(Files.readAllBytes(new File(files, "u/apps/ext/main.js").toPath())));
        assertFalse(new File(files, "u/outside.js").exists());
    }

    @Test
    public void imagesDownloadReportsProgressAndFailure() throws Exception {
        host.call("initialize", "{}");
        host.call("bgDownloadImages", "{'fullPath': 'u/omaps/i.zip', 'url': 'http://localhost/i'}");
        ShadowDownloadManager.ShadowRequest request = request(0);
        assertTrue(request.getRequestHeaders().isEmpty());
        // Progress is bytes so far divided by total, times 100: 50 / 200 gives "25.0", sent as a
        // string.
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        assertEquals("imgPrg {\"fullPath\":\"u\\/omaps\\/i.zip\",\"progress\":\"25.0\"}", await("imgPrg"));
        request.setStatus(DownloadManager.STATUS_FAILED);
        // A failed download gives imgZip with error "dFailed", and the request is removed just as
        // after a success.
        assertEquals("imgZip {\"fullPath\":\"u\\/omaps\\/i.zip\",\"error\":\"dFailed\"}", await("imgZip"));
        assertEquals(0, shadowOf(dm).getRequestCount());
        // a zip already in Downloads is not asked for again
        Files.createFile(new File(request.getDestination().getPath()).toPath());
        host.call("bgDownloadImages", "{'fullPath': 'u/omaps/i.zip', 'url': 'http://localhost/i'}");
        assertEquals(0, shadowOf(dm).getRequestCount());
        // a folder that is neither apps nor omaps still gets its events
        host.call("bgDownloadImages", "{'fullPath': 'u/maps/o.zip', 'url': 'http://localhost/o'}");
        // The id is 1 because ids are not reused, even though request 0 was removed.
        request = request(1);
        request.setTotalSize(4);
        request.setBytesSoFar(1);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // The longer prefix is needed because the earlier imgPrg for i.zip is still first in
        // host.events and would match "imgPrg" again.
        assertEquals("imgPrg {\"fullPath\":\"u\\/maps\\/o.zip\",\"progress\":\"25.0\"}", await("imgPrg {\"fullPath\":\"u\\/maps"));
    }

    @Test
    public void webServerServesTheSetFolder() throws Exception {
        // Setting a folder before the server runs is rejected.
        assertEquals("rejected: Server is not running", host.call("wsSetDir", "{'dir': 'site'}"));
        File site = new File(files, "site");
        new File(site, "js").mkdirs();
        Files.write(new File(site, "js/app.js").toPath(), "app".getBytes());
        Files.write(new File(site, "aura_loader_v1.html").toPath(), "loader".getBytes());
        Files.write(new File(files, "secret.txt").toPath(), "secret".getBytes());
        host.port = 8765;
        assertEquals("resolved", host.call("wsStart", "{'port': 8765}"));
        // A second start while the server is running is rejected, not restarted.
        assertEquals("rejected: Server is running", host.call("wsStart", "{'port': 8765}"));
        try (Socket other = new Socket()) { // another address of this machine, as a host on the network would use
            // The refusal shows the server listens on one loopback address only; a server bound to
            // all addresses would accept this connection.
            assertThrows(ConnectException.class, () -> other.connect(new InetSocketAddress("127.0.0.2", 8765)));
        }
        assertEquals("resolved", host.call("wsSetDir", "{'dir': 'site'}"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/js/app.js").openConnection();
        assertEquals("http://localhost", c.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("200 app", host.get("/js/app.js"));
        // The loader page is served from the folder's root whatever folders the request puts
        // before it.
        assertEquals("200 loader", host.get("/x/y/aura_loader_v1.html"));
        assertEquals("404 File not found", host.get("/none.js"));
        // The ".." cannot climb out of the set folder: secret.txt sits one level above site and
        // gives 404.
        assertEquals("404 File not found", host.get("/../secret.txt"));
        c = (HttpURLConnection) new URL("http://localhost:8765/js/app.js").openConnection();
        c.setRequestMethod("POST");
        // Only GET is served; a POST gets 400.
        assertEquals(400, c.getResponseCode());
        assertEquals("resolved", host.call("wsStop", "{}"));
        assertEquals("rejected: Server is not running", host.call("wsStop", "{}"));
        try (ServerSocket taken = new ServerSocket(8766)) {
            // With the port already taken, wsStart rejects with "Failed to start: " followed by
            // the cause.
            assertTrue(host.call("wsStart", "{'port': 8766}").startsWith("rejected: Failed to start: "));
        }
    }

    @Test
    public void marketingSendsToAmplitude() throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        // This middleware never calls next, so it only collects events and sends none on.
        Amplitude.getInstance().addEventMiddleware((payload, next) -> sent.add(payload.event));
        assertEquals("resolved", host.call("mktInitAmplitude", "{'key': 'k'}"));
        assertEquals("rejected: id missing", host.call("mktSetUser", "{}"));
        assertEquals("resolved", host.call("mktSetUser", "{'userId': 'u1'}"));
        // Polls up to 5 s, because the user id is not visible at once after the call resolves.
        for (int i = 0; i < 50 && Amplitude.getInstance().getUserId() == null; i++) Thread.sleep(100);
        assertEquals("u1", Amplitude.getInstance().getUserId());
        assertEquals("resolved", host.call("mktUpdateUser", "{'custom': {'plan': 'free'}}"));
        host.tag("{'event_name': 'opened', 'map': 'alps'}");
        // A tag without event_name sends no event, which is why exactly two events are expected.
        host.tag("{'map': 'none'}");
        for (int i = 0; i < 50 && sent.size() < 2; i++) Thread.sleep(100);
        // The extra wait lets a third event arrive if one were sent, so the size check would catch
        // it.
        Thread.sleep(300);
        assertEquals(2, sent.size());
        // The first event is the identify from mktUpdateUser, with custom fields under "$set".
        // mktSetUser itself sends no event.
        assertEquals("free", sent.get(0).getJSONObject("user_properties").getJSONObject("$set").get("plan"));
        assertEquals("opened", sent.get(1).get("event_type"));
        assertEquals("alps", sent.get(1).getJSONObject("event_properties").get("map"));
    }
}
