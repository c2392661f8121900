/*
 * Robolectric tests that drive the map screen the way its page would. openMap starts the screen
 * through AlveNoWebSDK.openMap and builds the activity from the intent that was started. The
 * WebView and the "AlveNoWebSDK" bridge are taken from the shadows, and bridge methods are called
 * directly. Each test checks the last loaded URL, the last evaluated JavaScript, the requests a
 * local HttpServer receives or the listener calls. setUp gives a userId with a space so that URL
 * encoding shows.
 */
package com.alveno.websdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alveno.websdk.data.AlveNoConstants;
import com.alveno.websdk.model.AlveNoLocation;
import com.alveno.websdk.speech.VoiceManager;
import com.alveno.websdk.utils.AlveNoWebAppInterface;
import com.alveno.websdk.utils.GZIP;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AlveNoWebMapActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AlveNoWebMapActivity> screen;

    @Before
    public void setUp() {
        AlveNoWebSDK.init(new AlveNoWebSDK.Configuration.Builder(app).appKey("key1").userId("u 1").build());
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // The full lifecycle runs onDestroy, which stops beacon receiving and clears the SDK's
            // map activity before the next test.
            screen.pause().stop().destroy();
        }
        // Stops the GPS-only mode that readyPageReceivesRangedBeacons starts.
        AlveNoLocationService.getInstanceForApplication(app).stop(AlveNoConstants.LOCATION_MODE_ONLY_GPS);
    }

    private AlveNoWebMapActivity openMap() {
        AlveNoWebSDK.openMap(app, "poi7", "a/b");
        // getNextStartedActivity returns the intent openMap started, and setup() takes the
        // activity through create, start and resume.
        screen = Robolectric.buildActivity(AlveNoWebMapActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return screen.get();
    }

    private ShadowWebView page() {
        // setContentView(webView) makes the WebView the only child of the content frame.
        return shadowOf((WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0));
    }

    private AlveNoWebAppInterface bridge() {
        return (AlveNoWebAppInterface) page().getJavascriptInterface("AlveNoWebSDK");
    }

    @Test
    public void openMapLoadsThePageWithItsParameters() {
        openMap();
        String url = page().getLastLoadedUrl();
        // The default server URL already carries ?forapp=1, so the extras follow after "&".
        assertTrue(url, url.startsWith("https://maps.example/?forapp=1&"));
        assertTrue(url, url.contains("appKey=key1") && url.contains("userId=u%201")
                && url.contains("id=poi7") && url.contains("poi=a%2Fb"));
        assertEquals(screen.get(), AlveNoWebSDK.getMapActivity());
    }

    @Test
    public void openMapWithoutAppKeyStartsNothing() {
        // An empty app key makes openMap start no activity.
        AlveNoWebSDK.init(app, "");
        AlveNoWebSDK.openMap(app, "poi7");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void readyPageReceivesRangedBeacons() {
        // The service is started in GPS-only mode, yet once the map is open and the page is ready,
        // ranged beacons reach the page strongest first: -55 before -70.
        AlveNoLocationService.getInstanceForApplication(app).start(AlveNoConstants.LOCATION_MODE_ONLY_GPS, false);
        openMap();
        bridge().ready();
        long now = System.currentTimeMillis();
        AlveNoLocationServiceTest.range(app, Arrays.asList(
                AlveNoLocationServiceTest.beacon(100, 7, -70, now), AlveNoLocationServiceTest.beacon(100, 8, -55, now)));
        assertEquals("updateBeacons([{\"id\":\"100_8\",\"rssi\":-55},{\"id\":\"100_7\",\"rssi\":-70}])",
                page().getLastEvaluatedJavascript());
    }

    @Test
    public void speekSpeaksAndFloorRepeatWaitsThreeSeconds() {
        openMap();
        VoiceManager.getInstance(app).destroy();
        bridge().speek("turn left", false);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("turn left", tts.getLastSpokenText());

        // The first floor announcement is spoken.
        VoiceManager.getInstance(app).textToVoiceFloor("-1", false);
        assertEquals("负1", tts.getLastSpokenText());
        // A second floor without the force flag, right after the first, is not spoken: the last
        // text is unchanged.
        VoiceManager.getInstance(app).textToVoiceFloor("2", false);
        assertEquals("负1", tts.getLastSpokenText());
        // With true, the floor is spoken at once.
        VoiceManager.getInstance(app).textToVoiceFloor("3", true);
        assertEquals("3", tts.getLastSpokenText());
    }

    @Test
    public void speechRecognizerResultReachesThePage() {
        Activity activity = openMap();
        bridge().speechRecognizer();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hall \"B\"", "ball"))));
        assertEquals("speechRecognizerResult(\"hall \\\"B\\\"\")", page().getLastEvaluatedJavascript());
    }

    @Test
    public void sendLocalBroadcastReachesLocalReceiver() {
        openMap();
        List<String> received = AlveNoLocationServiceTest.receive(app, "share");
        bridge().sendLocalBroadcast("share", "{\"poi\":7}");
        // Local broadcasts are delivered through the main looper, so it must run before the
        // receiver's list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("{\"poi\":7}"), received);
    }

    @Test
    public void updateLocationUploadsOncePerIntervalAndOnlyWithApi() throws Exception {
        final LinkedBlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            uploads.add(GZIP.unCompress(exchange.getRequestBody().readAllBytes(), "utf-8"));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            openMap();
            String location = "{\"lat\":22.5,\"lon\":113.9,\"floor\":\"F2\"}";
            bridge().updateLocation(location);
            // Without an upload API, nothing arrives within 500 ms.
            assertNull(uploads.poll(500, TimeUnit.MILLISECONDS));

            // With an interval of 60 s, the second of the two calls below falls inside the
            // interval and is dropped, as the final poll checks.
            AlveNoWebSDK.setUploadLocationApi("http://127.0.0.1:" + server.getAddress().getPort() + "/upload", 60000);
            bridge().updateLocation(location);
            bridge().updateLocation(location);
            JSONObject body = new JSONObject(uploads.poll(10, TimeUnit.SECONDS));
            assertEquals("u 1", body.getString("userId"));
            // The page's lat and lon arrive as latitude and longitude, next to the userId "u 1"
            // from setUp.
            assertEquals(22.5, body.getDouble("latitude"), 0);
            assertEquals(113.9, body.getDouble("longitude"), 0);
            assertEquals("F2", body.getString("floor"));
            assertNull(uploads.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void didFinishNavigationReachesListenerOnlyWithLatitude() {
        final List<AlveNoLocation> ends = new ArrayList<>();
        AlveNoWebSDK.setNaviNavigationListener(ends::add);
        openMap();
        // A location without lat makes the bridge throw, and the listener is not called.
        // Navigation uses the key lng, where updateLocation uses lon.
        assertThrows(RuntimeException.class, () -> bridge().didFinishNavigation("{\"lng\":113.9}"));
        assertTrue(ends.isEmpty());

        bridge().didFinishNavigation("{\"lat\":22.5,\"lng\":113.9,\"floor\":\"B1\"}");
        assertEquals(1, ends.size());
        assertEquals(22.5, ends.get(0).getLatitude(), 0);
        assertEquals(113.9, ends.get(0).getLongitude(), 0);
        assertEquals("B1", ends.get(0).getFloor());
        // The listener is static SDK state, so it is cleared so that later tests do not receive
        // it.
        AlveNoWebSDK.setNaviNavigationListener(null);
    }

    @Test
    public void compassHeadingReachesThePage() {
        openMap();
        SensorManager sensors = (SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        // The sensor is added after the activity has resumed, so pause and resume run
        // compass.start again to pick it up.
        screen.pause().resume();

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{90f, 10f, 0f}).setTimestamp(1).build());
        assertEquals("updateHeading(90.0)", page().getLastEvaluatedJavascript());
    }
}
