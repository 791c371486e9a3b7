/*
 * Robolectric tests for ArLorbenor's viewed-content lists, marker download, cache cleanup,
 * web-view parameters, offline marker loading and StatisticsManager session uploads. setUp gives
 * each test a fresh core: it starts a LicenceServer, points the backend property at it, replaces
 * the ArLorbenor singleton and clears StatisticsManager's static state. Callbacks append strings
 * to events or booleans to result lists. await polls a condition while idling the main looper;
 * settle idles for a fixed time when there is no signal to wait on. Marker archives and an asset
 * package are built as in-memory zips, some nested inside others.
 */
package sdk.blinkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.UtilFiles;
import sdk.blinkar.models.Marker;
import sdk.blinkar.models.Session;
import sdk.blinkar.models.Startup;
import sdk.blinkar.server.LicenceServer;

/**
 * The SDK core against the refusing licence server, and behind it: tests that need a licensed
 * state set it up (endpoint, app id, keys, startup list) after a refused init, and point the
 * backend setting at a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class ArLorbenorTest {
    /**
     * Name of the system property the tests set to choose which server the backend calls go to.
     */
    private static final String BACKEND = "sdk.blinkar.backend";

    private LicenceServer licence;
    private MockWebServer server;
    private Activity activity;
    private ArLorbenor ar;
    /**
     * Filled by the listeners from recorder and loadOffline; cleared before each call whose
     * callbacks are checked.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Assigning a new ArLorbenor to the static arLorbenor field makes getInstance return an
     * instance with no state from an earlier test. StatisticsManager is also a singleton, so its
     * persisted and loading lists and the static currentSession are reset by hand.
     */
    @Before
    public void setUp() throws IOException {
        licence = LicenceServer.start();
        System.setProperty(BACKEND, licence.getUrl());
        ArLorbenor.arLorbenor = new ArLorbenor();
        ar = ArLorbenor.getInstance();
        StatisticsManager.getInstance().persistedSessionList.clear();
        StatisticsManager.getInstance().loadingSessions.clear();
        StatisticsManager.currentSession = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The property is cleared so later tests do not inherit a stopped server's URL. server is only
     * non-null when licensed ran.
     */
    @After
    public void tearDown() throws IOException {
        System.clearProperty(BACKEND);
        licence.stop();
        if (server != null)
            server.shutdown();
    }

    /**
     * Makes up to 1000 rounds of main-looper idling plus 5 ms sleeps, about 5 s in all, then
     * asserts the condition, so a condition that never holds fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * 60 rounds of idling and 10 ms sleeps, about 0.6 s. It is used where no flag shows that
     * background work ended, such as a file write, or to check that no further events arrive.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Each callback appends a tagged string, so a test compares the whole sequence, for example
     * "error " plus the message. onReady records only the loaded list.
     */
    private ArInitLorbenorInterface recorder() {
        return new ArInitLorbenorInterface() {
            public void onReady(ArrayList<String> loaded, ArrayList<String> errors) { events.add("ready " + loaded); }
            public void onLoadingPercent(int percent) { events.add("percent " + percent); }
            public void onError(String error) { events.add("error " + error); }
            public void onRequestPermissionsFailed() { events.add("permissions"); }
        };
    }

    /**
     * Only the completion result is kept; progress percentages are ignored.
     */
    private ArLorbenorDownloadMarkerInterface download(final List<Boolean> results) {
        return new ArLorbenorDownloadMarkerInterface() {
            public void onLoadingPercent(int percent) { }
            public void onCompleted(boolean success) { results.add(success); }
        };
    }

    /** Runs initOnline against the licence stand-in and waits for its refusal. */
    private void refusedInit() throws InterruptedException {
        events.clear();
        ar.initOnline("client-key", activity, recorder());
        await(() -> !events.isEmpty());
    }

    /** The state a licensed init leaves, with the backend setting pointed at a local server. */
    private void licensed(Dispatcher dispatcher) throws Exception {
        // The refused init runs first and prepares the core's state; the fields below are then
        // filled by hand.
        refusedInit();
        ar.licenseType = Finals.LicenseType.ONLINE;
        ar.initParams.setEndpoint("https://backend.example");
        ar.initParams.setIdApp(12);
        ar.initParams.setClientKey("client-key");
        ar.initParams.setClientSecret("secret");
        ar.initParams.setMarkersLimit(5);
        server = new MockWebServer();
        server.setDispatcher(dispatcher);
        // Port 0 lets the server pick a free local port. The backend property is then moved from
        // the licence server to this server.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty(BACKEND, "http://127.0.0.1:" + server.getPort());
    }

    /** A zip of name, content pairs; a content is a String or a byte[]. */
    private static byte[] zip(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments are read in pairs. An odd count makes namesAndContents[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object content = namesAndContents[i + 1];
                // Accepting a byte[] lets one zip be stored inside another, as offlineAssets does
                // for MEDIA.zip and the marker archives.
                zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Builds a marker from JSON with target name n, title mt "Title " plus the name, and
     * firstReadingDate. The name is concatenated without escaping, so it must not contain quotes.
     */
    private static Marker marker(String name, long firstReadingDate) {
        return new Gson().fromJson("{\"target\":{\"n\":\"" + name + "\",\"mt\":\"Title " + name + "\"},\"firstReadingDate\":" + firstReadingDate + "}", Marker.class);
    }

    /**
     * A refused online init reports exactly LicenceServer.MESSAGE and leaves the endpoint null,
     * and initHybrid is refused the same way. For initOffline the error is asserted without
     * waiting, so it is delivered before initOffline returns.
     */
    @Test
    public void initOnlineAndHybridAreRefusedAndOfflineHasNoConfig() throws Exception {
        refusedInit();
        settle();
        assertEquals(Collections.singletonList("error " + LicenceServer.MESSAGE), events);
        assertNull(ar.initParams.getEndpoint());

        events.clear();
        ar.initHybrid("client-key", "offline", null, activity, recorder());
        await(() -> !events.isEmpty());
        settle();
        assertEquals(Collections.singletonList("error " + LicenceServer.MESSAGE), events);

        events.clear();
        ar.initOffline("client-key", "config.json", "offline", null, activity, recorder());
        assertEquals(Collections.singletonList("error Error to read configFile"), events);
    }

    /**
     * Markers are dated one day back (86400000 ms), one day ahead and one hour back (3600000 ms).
     * The asserted order puts the past markers oldest first, then the barcodes in insertion order,
     * then the future marker. Removals and a title change must then be saved and reloaded by a new
     * instance.
     */
    @Test
    public void viewedContentsAreSortedChangedAndPersistedEncrypted() throws Exception {
        refusedInit();
        long now = System.currentTimeMillis();
        ar.arrayMarkerFound.add(marker("12_old", now - 86400000L));
        ar.arrayMarkerFound.add(marker("12_new", now + 86400000L));
        ar.arrayMarkerFound.add(marker("12_gone", now - 3600000L));
        ar.arrayBarcodeFound.add(new BLKBarcode("https://a.example"));
        BLKBarcode barcode = new BLKBarcode("https://b.example");
        ar.arrayBarcodeFound.add(barcode);

        List<String> order = new ArrayList<>();
        for (Object o : ar.getViewedContents())
            order.add(o instanceof BLKMarker ? ((BLKMarker) o).getMarkerId() : ((BLKBarcode) o).getUrl());
        assertEquals(Arrays.asList("12_old", "12_gone", "https://a.example", "https://b.example", "12_new"), order);

        ar.removeBarcode(new BLKBarcode("https://a.example"));
        // The title is changed while this barcode stays listed, but the saved file must not
        // contain b.example, so the saved form does not hold the URL as plain text.
        ar.updateBlkBarcodeTitle(barcode, "B page");
        BLKMarker gone = new BLKMarker();
        gone.setMarkerId("12_gone");
        ar.removeMarker(gone);
        settle();
        String stored = UtilFiles.readFromFile(activity, "persister", LorbenorUtils.getDataFolder(activity).getAbsolutePath());
        assertFalse(stored.contains("b.example"));

        // restart: a new instance loads what the first one saved
        ArLorbenor.arLorbenor = new ArLorbenor();
        ar = ArLorbenor.getInstance();
        // After the refused init, the new instance lists what the old one saved: the remaining
        // barcode with its new title, and the markers without the removed 12_gone.
        refusedInit();
        ArrayList<BLKBarcode> barcodes = ar.getViewedBarcodes();
        assertEquals(1, barcodes.size());
        assertEquals("https://b.example", barcodes.get(0).getUrl());
        assertEquals("B page", barcodes.get(0).getTitle());
        List<String> markers = new ArrayList<>();
        for (BLKMarker m : ar.getViewedMarkers())
            markers.add(m.getMarkerId());
        assertEquals(Arrays.asList("12_old", "12_new"), markers);
    }

    /**
     * The marker finder answers status 1 with a package URL, and the zip path serves an archive
     * holding video.mp4. The first download must succeed, unzip the video into the target folder
     * and put the marker first in the viewed list. A concurrent call and a repeat call both answer
     * without new work.
     */
    @Test
    public void downloadMarkerFetchesUnzipsAndLists() throws Exception {
        final byte[] zip = zip("video.mp4", "not really a video");
        licensed(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/v3/markerfinder"))
                    return new MockResponse().setBody("{\"status\":1,\"target\":{\"n\":\"12_shoe\",\"mt\":\"Shoe\",\"t\":2,\"vp\":\"video.mp4\",\"pk\":\"https://cdn.example/files/12_shoe.zip\"}}");
                if (request.getPath().equals("/files/12_shoe.zip"))
                    return new MockResponse().setBody(new Buffer().write(zip));
                return new MockResponse().setResponseCode(404);
            }
        });
        List<Boolean> first = new ArrayList<>(), during = new ArrayList<>(), again = new ArrayList<>();
        ar.downloadMarker("12_shoe", false, download(first));
        // Asserted without waiting: a call made while the first download runs completes at once
        // with false.
        ar.downloadMarker("12_shoe", false, download(during));
        assertEquals(Collections.singletonList(false), during);
        await(() -> !first.isEmpty());
        assertEquals(Collections.singletonList(true), first);
        assertTrue(new File(LorbenorUtils.getTargetFolder("12_shoe", activity), "video.mp4").isFile());
        assertEquals("12_shoe", ar.getViewedMarkers().get(0).getMarkerId());
        // The first request received was the marker-finder lookup.
        assertEquals("/v3/markerfinder", server.takeRequest().getPath());

        // Asserted without waiting: a download of a marker already fetched reports true at once,
        // and the request count stays at 2, one lookup plus one zip.
        ar.downloadMarker("12_shoe", false, download(again));
        assertEquals(Collections.singletonList(true), again);
        assertEquals(2, server.getRequestCount());
    }

    /**
     * A marker folder with a 4000-byte texture and the viewed lists are set up, then the folder
     * size is checked before and after cleanArCache. The cleanup must delete the folder and empty
     * the viewed contents.
     */
    @Test
    public void cleanArCacheEmptiesDataFolderAndLists() throws Exception {
        refusedInit();
        ar.arrayMarkerFound.add(marker("12_shoe", 0));
        ar.arrayBarcodeFound.add(new BLKBarcode("https://a.example"));
        File target = LorbenorUtils.getTargetFolder("12_shoe", activity);
        target.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(target, "texture.png"))) {
            out.write(new byte[4000]);
        }
        settle();
        long size = 0;
        // The expected total adds top-level file lengths and counts each subfolder as 4000 bytes,
        // which matches only while the marker folder holding the 4000-byte texture is the sole
        // subfolder.
        for (File file : LorbenorUtils.getDataFolder(activity).listFiles())
            size += file.isDirectory() ? 4000 : file.length();
        assertEquals(size, ar.getArFolderSize(activity));

        ar.cleanArCache(activity);
        assertFalse(target.exists());
        assertTrue(ar.getViewedContents().isEmpty());
        // A size below 4000 shows the texture is gone while allowing small files to remain in the
        // data folder.
        assertTrue(ar.getArFolderSize(activity) < 4000);
    }

    /**
     * Five keys are written, but only user and shop are read back; token, latitude and longitude
     * are not kept. Applying the parameters to a URL replaces {user} with anna and {token} with
     * the device id, not the written value.
     */
    @Test
    public void webViewParametersKeepAppKeysOnly() throws Exception {
        refusedInit();
        ar.writeWebViewParameter("user", "anna");
        ar.writeWebViewParameter("shop", "12");
        ar.writeWebViewParameter("token", "forged");
        ar.writeWebViewParameter("latitude", "1.0");
        ar.writeWebViewParameter("longitude", "2.0");
        HashMap<String, String> expected = new HashMap<>();
        expected.put("user", "anna");
        expected.put("shop", "12");
        assertEquals(expected, ar.readHashMapWebViewParameters());
        assertEquals("anna", ar.getWebViewParameterFromKey("user"));

        final List<Object> url = new ArrayList<>();
        LorbenorUtils.applyWebViewParameters("https://shop.example/?u={user}&t={token}", ar, activity, (ok, result) -> url.add(result));
        assertEquals(Collections.singletonList("https://shop.example/?u=anna&t=" + ar.getDeviceId()), url);

        ar.removeWebViewParameter("shop");
        assertEquals(Collections.singletonList("user"), ar.getWebViewParametersKeys());
        ar.clearWebViewParameters(activity);
        assertTrue(ar.getWebViewParametersKeys().isEmpty());
    }

    /**
     * Two sessions are stopped at the current epoch plus 1 and plus 3. Only the second is queued,
     * and while the server drops connections its upload fails and it stays queued. Once the server
     * answers, sendToServer empties the queue, and the uploaded body must name 12_shoe with one
     * action at time 0.
     */
    @Test
    public void statisticsSessionsAreQueuedAndUploaded() throws Exception {
        final boolean[] up = {false};
        final List<String> uploaded = new ArrayList<>();
        licensed(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Closing the connection after each request makes every upload fail until up[0] is
                // set.
                if (!up[0])
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                uploaded.add(request.getPath() + " " + request.getBody().readUtf8());
                return new MockResponse().setBody("{}");
            }
        });
        StatisticsManager stats = StatisticsManager.getInstance();
        Marker marker = marker("12_shoe", 0);
        stats.startSession(Finals.SessionType.AR, marker, ar);
        stats.stopSession(LorbenorUtils.getEpoch() + 1);
        assertTrue(stats.arraySessions.isEmpty());

        stats.startSession(Finals.SessionType.AR, marker, ar);
        stats.startAction(new Gson().fromJson("{\"att\":10}", Marker.TargetBean.ActBean.class));
        // hasAction is false right after startAction with att 10.
        assertFalse(stats.hasAction());
        stats.stopSession(LorbenorUtils.getEpoch() + 3);
        // Waits until the failed upload has ended: the server saw a request and no session is
        // still loading.
        await(() -> server.getRequestCount() > 0 && stats.loadingSessions.isEmpty());
        assertEquals(1, stats.arraySessions.size());

        up[0] = true;
        stats.sendToServer();
        await(() -> stats.arraySessions.isEmpty());
        assertEquals(1, uploaded.size());
        // Splitting at the first space separates the path from the JSON body, which may itself
        // contain spaces.
        String[] pathAndBody = uploaded.get(0).split(" ", 2);
        assertEquals("/v3/session", pathAndBody[0]);
        Session sent = new Gson().fromJson(pathAndBody[1], Session.class);
        assertEquals("12_shoe", sent.getTarget_name());
        assertEquals(1, sent.getActions().size());
        assertEquals(0, sent.getActions().get(0).getTime());
    }

    /** A context whose assets folder "offline" holds the offline marker 12_demo (its target expiring at exp) and another app's marker. */
    private Context offlineAssets(long exp) throws IOException {
        // Each marker archive holds info.json with name and expiry, a nested MEDIA.zip with
        // texture.png, and a nested marker zip with the XML.
        byte[] demo = zip("12_demo/info.json", "{\"n\":\"12_demo\",\"exp\":" + exp + "}",
                "12_demo/MEDIA.zip", zip("texture.png", "png"),
                "12_demo/12_demo_marker.zip", zip("12_demo_marker.xml", "<xml/>"));
        File apk = new File(activity.getCacheDir(), "assets.zip");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Entries under assets/ in this zip become the assets folder "offline", with
            // 12_demo.zip and 99_other.zip holding the same bytes.
            out.write(zip("assets/offline/12_demo.zip", demo, "assets/offline/99_other.zip", demo));
        }
        // The wrapper returns this AssetManager from getAssets, so loadOfflineMarkers reads the
        // zip's entries as app assets while every other call goes to the activity.
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getAbsolutePath());
        return new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /**
     * onReady records the loaded and error lists side by side, for example "ready
     * [12_demo.zip][]".
     */
    private void loadOffline(Context context) throws InterruptedException {
        events.clear();
        ar.loadOfflineMarkers(context, "offline", null, new LoadOfflineMarkersInterface() {
            public void onReady(ArrayList<String> loaded, ArrayList<String> errors) { events.add("ready " + loaded + errors); }
            public void onError(String error) { events.add("error " + error); }
            public void onRequestPermissionsFailed() { events.add("permissions"); }
        });
        await(() -> !events.isEmpty());
    }

    /**
     * With app id 12 and an expiry above the current epoch, 12_demo.zip is loaded while
     * 99_other.zip appears in neither list. Its texture is unzipped into the target folder, and
     * 12_demo becomes the one offline marker with offline files present.
     */
    @Test
    public void offlineMarkersInAssetsAreUnzippedAndListed() throws Exception {
        refusedInit();
        ar.licenseType = Finals.LicenseType.OFFLINE;
        ar.initParams.setIdApp(12);
        ar.initParams.setMarkersLimit(5);
        loadOffline(offlineAssets(2000000000L));
        assertEquals(Collections.singletonList("ready [12_demo.zip][]"), events);
        assertTrue(new File(LorbenorUtils.getTargetFolder("12_demo", activity), "texture.png").isFile());
        assertEquals(Collections.singletonList(new Startup.MarkersBean("12_demo")), ar.offlineMarkers.getMarkers());
        assertTrue(ar.offlineMarkers.getMarkers().get(0).hasOfflineFiles(activity));
    }

    /**
     * The expiry is 60 below the current epoch, so 12_demo.zip is reported in the error list. Its
     * target folder and marker XML must be deleted, and the offline list stays empty.
     */
    @Test
    public void expiredOfflineMarkerIsDeletedAndReportedAsError() throws Exception {
        refusedInit();
        ar.licenseType = Finals.LicenseType.OFFLINE;
        ar.initParams.setIdApp(12);
        ar.initParams.setMarkersLimit(5);
        loadOffline(offlineAssets(LorbenorUtils.getEpoch() - 60));
        assertEquals(Collections.singletonList("ready [][12_demo.zip]"), events);
        assertFalse(LorbenorUtils.getTargetFolder("12_demo", activity).exists());
        assertFalse(LorbenorUtils.getMarkerXmlFile("12_demo", activity).exists());
        assertTrue(ar.offlineMarkers.getMarkers().isEmpty());
    }

    /**
     * In hybrid mode the server's list for app 12 names only 12_other, so the unexpired 12_demo is
     * reported as an error and its files deleted. 12_other becomes the only available marker.
     */
    @Test
    public void hybridDropsOfflineMarkersTheServerNoLongerLists() throws Exception {
        licensed(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/v3/markers/12"))
                    return new MockResponse().setBody("{\"active_markers\":[\"12_other\"]}");
                return new MockResponse().setResponseCode(404);
            }
        });
        ar.licenseType = Finals.LicenseType.HYBRID;
        loadOffline(offlineAssets(2000000000L));
        assertEquals(Collections.singletonList("ready [][12_demo.zip]"), events);
        assertFalse(LorbenorUtils.getTargetFolder("12_demo", activity).exists());
        assertTrue(ar.offlineMarkers.getMarkers().isEmpty());
        assertEquals(Collections.singletonList("12_other"), ar.arrayStringMarkerAvailable);
    }

    /**
     * While the server answers 500, the stopped session stays queued. After switching to 200,
     * sendToServer must empty the queue.
     */
    @Test
    public void sessionAnsweredWithAnErrorIsSentAgain() throws Exception {
        final int[] code = {500};
        licensed(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(code[0]).setBody("{}");
            }
        });
        StatisticsManager stats = StatisticsManager.getInstance();
        stats.startSession(Finals.SessionType.AR, marker("12_shoe", 0), ar);
        stats.stopSession(LorbenorUtils.getEpoch() + 3);
        await(() -> server.getRequestCount() > 0 && stats.loadingSessions.isEmpty());
        code[0] = 200;
        stats.sendToServer();
        await(() -> stats.arraySessions.isEmpty());
    }

    @Test
    public void sessionStoppedWithStatisticsOffIsKept() {
        // No init runs in this test, so the context is set directly.
        ar.context = activity;
        ar.statisticsAreEnabled = false;
        StatisticsManager stats = StatisticsManager.getInstance();
        stats.arraySessions = null; // no init has made the list yet
        stats.startSession(Finals.SessionType.AR, marker("12_shoe", 0), ar);
        stats.stopSession(LorbenorUtils.getEpoch() + 3);
        assertEquals(1, stats.arraySessions.size());
    }

    /**
     * The asset folder "empty" has no entries, so markers come from the storage folder passed as
     * the last argument, for which read permission is granted. The archive there has no marker zip
     * and is still reported as loaded.
     */
    @Test
    public void storageMarkersLoadWhenTheAssetFolderIsEmpty() throws Exception {
        refusedInit();
        ar.licenseType = Finals.LicenseType.OFFLINE;
        ar.initParams.setIdApp(12);
        ar.initParams.setMarkersLimit(5);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = new File(activity.getCacheDir(), "public");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "12_demo.zip"))) {
            out.write(zip("12_demo/info.json", "{\"n\":\"12_demo\",\"exp\":2000000000}", "12_demo/MEDIA.zip", zip("texture.png", "png")));
        }
        events.clear();
        ar.loadOfflineMarkers(activity, "empty", folder.getAbsolutePath(), new LoadOfflineMarkersInterface() {
            public void onReady(ArrayList<String> loaded, ArrayList<String> errors) { events.add("ready " + loaded + errors); }
            public void onError(String error) { events.add("error " + error); }
            public void onRequestPermissionsFailed() { events.add("permissions"); }
        });
        await(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("ready [12_demo.zip][]"), events);
    }

    @Test
    public void markerWhoseInfoCannotBeCopiedIsReportedAsError() throws Exception {
        refusedInit();
        ar.licenseType = Finals.LicenseType.OFFLINE;
        ar.initParams.setIdApp(12);
        ar.initParams.setMarkersLimit(5);
        // a stale file where the marker's target folder goes
        new FileOutputStream(LorbenorUtils.getTargetFolder("12_demo", activity)).close();
        // The file sitting at the target folder path makes the marker's copy fail, so 12_demo.zip
        // is reported in the error list.
        loadOffline(offlineAssets(2000000000L));
        assertEquals(Collections.singletonList("ready [][12_demo.zip]"), events);
    }

    /**
     * Every request gets a 404, so each download ends with false. A request count of 2 shows that
     * the second call reached the server.
     */
    @Test
    public void markerFinderErrorStatusEndsTheDownload() throws Exception {
        licensed(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        List<Boolean> results = new ArrayList<>();
        ar.downloadMarker("12_shoe", false, download(results));
        await(() -> !results.isEmpty());
        // The next download is not refused as one still running
        ar.downloadMarker("12_shoe", false, download(results));
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(false, false), results);
        assertEquals(2, server.getRequestCount());
    }
}
