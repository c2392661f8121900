/*
 * Runs the SDK as a host app would and prints what comes back instead of asserting. It initialises
 * with a key and map id, points the location service at the lbs.url system property, listens for
 * the "location" broadcast and starts the service. It then feeds one ranging cycle, waits for a
 * reply, stops the service, opens the map and prints the URL that the map screen loaded.
 */
package com.alveno.websdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example of a host app, run under Robolectric against stubs/LocationServer:
 * mvn -B test -Dtest=HostAppExample -Dlbs.url=http://127.0.0.1:8089
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlveNoWebSDK.init(new AlveNoWebSDK.Configuration.Builder(app).appKey("demo-key").mapId("demo-map").build());
        AlveNoLocationService location = AlveNoLocationService.getInstanceForApplication(app);
        location.setServerURL(System.getProperty("lbs.url"));

        // A one-element array lets the anonymous receiver store the broadcast's data.
        final String[] received = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent.getStringExtra("data");
            }
        }, new IntentFilter("location"));
        location.start();

        // The radio's part: one ranging cycle of three beacons that stubs/beacons.csv lists.
        long now = System.currentTimeMillis();
        AlveNoLocationServiceTest.range(app, Arrays.asList(AlveNoLocationServiceTest.beacon(100, 1, -58, now),
                AlveNoLocationServiceTest.beacon(100, 2, -66, now), AlveNoLocationServiceTest.beacon(100, 3, -71, now)));
        // Waits up to 200 × 50 ms = 10 s, idling the main looper so the broadcast is delivered. If
        // no reply arrives, received[0] stays null and "null" is printed.
        for (int i = 0; i < 200 && received[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("location: " + received[0]);
        // Stopped before the map opens, so the map screen starts its own beacon receiving.
        location.stop();

        // Opened with only an id, so the page URL gets no poi parameter from this call.
        AlveNoWebSDK.openMap(app, "poi-1");
        AlveNoWebMapActivity map = Robolectric.buildActivity(AlveNoWebMapActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView page = (WebView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("map page: " + shadowOf(page).getLastLoadedUrl());
    }
}
