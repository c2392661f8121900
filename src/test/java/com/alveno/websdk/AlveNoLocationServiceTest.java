/*
 * Robolectric tests of AlveNoLocationService. In setUp, a local HttpServer on a free port answers
 * POST /deviceLocation by recording the Content-Encoding header and the unzipped body as one
 * string and replying {"lat":1.5}; the SDK is initialised with an appKey and mapId, and the
 * service is pointed at this server. Ranging is simulated by calling the BeaconManager's
 * registered range notifiers directly. The static helpers beacon, range and receive are reused by
 * the other test classes.
 */
package com.alveno.websdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alveno.websdk.beacon.BeaconAnalysis;
import com.alveno.websdk.data.AlveNoConstants;
import com.alveno.websdk.utils.GZIP;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlveNoLocationServiceTest {
    private Application app;
    private HttpServer server;
    private final LinkedBlockingQueue<String> posted = new LinkedBlockingQueue<>();

    /**
     * major and minor become id2 and id3, which the service reports as ids such as "100_0". seen
     * sets the last detection time, so a test can make a reading look old.
     */
    static Beacon beacon(int major, int minor, int rssi, long seen) {
        Beacon b = new Beacon.Builder().setId1("FDA50693-A4E2-4FB1-AFCF-C6EB07647825")
                .setId2("" + major).setId3("" + minor).setRssi(rssi).build();
        b.setLastCycleDetectionTimestamp(seen);
        return b;
    }

    /**
     * Calls every registered notifier with a null region. The service only sees the beacons if it
     * has already added its notifier, for example after start().
     */
    static void range(Context context, List<Beacon> beacons) {
        for (RangeNotifier n : BeaconManager.getInstanceForApplication(context).getRangingNotifiers()) {
            n.didRangeBeaconsInRegion(beacons, null);
        }
    }

    /**
     * The receiver is never unregistered. LocalBroadcastManager delivers through the main looper,
     * so callers must idle it before reading the list.
     */
    static List<String> receive(Context context, String action) {
        final List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter(action));
        return received;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS choose a free port, which setUp reads back when it sets the service's
        // server URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/deviceLocation", exchange -> {
            posted.add(exchange.getRequestHeaders().getFirst("Content-Encoding") + " "
                    + GZIP.unCompress(exchange.getRequestBody().readAllBytes(), "utf-8"));
            byte[] reply = "{\"lat\":1.5}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        AlveNoWebSDK.init(new AlveNoWebSDK.Configuration.Builder(app).appKey("key1").mapId("map9").build());
        AlveNoLocationService.getInstanceForApplication(app).setServerURL("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        AlveNoLocationService.getInstanceForApplication(app).stop();
        server.stop(0);
    }

    @Test
    public void rangingWithoutViewPostsToServerAndBroadcastsReply() throws Exception {
        List<String> received = receive(app, "location");
        AlveNoLocationService.getInstanceForApplication(app).start();

        List<Beacon> beacons = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // 60 beacons with rssi from -40 to -99. The assertions below expect only the 50
            // strongest to be posted, led by 100_0 at -40.
            beacons.add(beacon(100, i, -40 - i, System.currentTimeMillis()));
        }
        range(app, beacons);

        // The post is made asynchronously, so this waits up to 10 s for it.
        String post = posted.poll(10, TimeUnit.SECONDS);
        assertTrue(post, post.startsWith("gzip "));
        JSONObject body = new JSONObject(post.substring(5));
        assertEquals("key1", body.getString("appKey"));
        assertEquals("map9", body.getString("projectId"));
        JSONArray scan = body.getJSONArray("scanResults");
        assertEquals(50, scan.length());
        assertEquals("100_0", scan.getJSONObject(0).getString("id"));
        assertEquals(-40, scan.getJSONObject(0).getInt("rssi"));

        // Waits up to 100 × 50 ms = 5 s, idling the main looper each round so that a broadcast of
        // the server's reply is delivered.
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("{\"lat\":1.5}"), received);
    }

    @Test
    public void rangingWithoutMapIdPostsNothing() throws Exception {
        // With the mapId cleared, ranging still runs (beacon-only mode, no GPS) but nothing is
        // posted within a second.
        AlveNoWebSDK.setMapId(null);
        AlveNoLocationService.getInstanceForApplication(app).start(AlveNoConstants.LOCATION_MODE_ONLY_BEACON, false);
        assertTrue(AlveNoLocationService.getInstanceForApplication(app).isBeaconRanging());
        assertFalse(AlveNoLocationService.getInstanceForApplication(app).isGPSStarted());

        range(app, Arrays.asList(beacon(1, 2, -50, System.currentTimeMillis())));
        assertNull(posted.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void scanPeriodsAreUpdatedInBothForms() throws Exception {
        AlveNoLocationService service = AlveNoLocationService.getInstanceForApplication(app);
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        long background = manager.getBackgroundScanPeriod();

        // The two-number form changes only the foreground periods; the background scan period
        // keeps its earlier value.
        service.updateScanPeriods(1500, 2500);
        assertEquals(1500, manager.getForegroundScanPeriod());
        assertEquals(2500, manager.getForegroundBetweenScanPeriod());
        assertEquals(background, manager.getBackgroundScanPeriod());

        // With true, the background between-scan period is taken from
        // sleepBackgroundBetweenScanPeriod (9000), not from backgroundBetweenScanPeriod (4000).
        // The foreground period stays 1500 because the JSON has no foreground keys.
        service.updateScanPeriods(new JSONObject("{\"backgroundScanPeriod\":3000,"
                + "\"backgroundBetweenScanPeriod\":4000,\"sleepBackgroundBetweenScanPeriod\":9000}"), true);
        assertEquals(1500, manager.getForegroundScanPeriod());
        assertEquals(3000, manager.getBackgroundScanPeriod());
        assertEquals(9000, manager.getBackgroundBetweenScanPeriod());
    }

    @Test
    public void analysisDropsStaleReadingsAndSortsBySignal() {
        long now = System.currentTimeMillis();
        BeaconAnalysis analysis = new BeaconAnalysis();
        // The analysis keeps readings across calls. This first call holds minor 1, last seen 3500
        // ms ago, and minor 2, which is still fresh.
        analysis.updateBeacon(Arrays.asList(beacon(1, 1, -50, now - 3500), beacon(1, 2, -80, now)));
        ArrayList<Beacon> kept = analysis.updateBeacon(Arrays.asList(beacon(1, 3, -60, now)));

        // The second call adds minor 3. Minor 1 has been dropped as stale, and the rest are
        // ordered by rssi: -60 (minor 3) ahead of -80 (minor 2).
        assertEquals(2, kept.size());
        assertEquals("3", kept.get(0).getId3().toString());
        assertEquals("2", kept.get(1).getId3().toString());
    }
}
