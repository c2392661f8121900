/*
 * Shows the map page in a WebView and links it with the SDK and the device. onCreate loads the
 * server URL with the intent's extras, exposes an AlveNoWebAppInterface to page scripts, registers
 * this activity with AlveNoWebSDK and starts beacon receiving; onDestroy undoes the last two. The
 * compass runs only between onResume and onPause and reports through updateHeading. Beacon lists,
 * speech results and headings reach the page by calling its global functions through
 * evaluateJavascript. Page locations are uploaded, throttled, through AlveNoNetwork, and
 * navigation ends are passed on to the host's listener.
 */
package com.alveno.websdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import com.alveno.websdk.compass.Compass;
import com.alveno.websdk.compass.CompassListener;
import com.alveno.websdk.model.AlveNoLocation;
import com.alveno.websdk.utils.AlveNoNetwork;
import com.alveno.websdk.utils.AlveNoWebAppInterface;
import com.alveno.websdk.utils.L;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.altbeacon.beacon.Beacon;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web map screen: a WebView on the map server's page, which talks back through
 * AlveNoWebAppInterface under the name "AlveNoWebSDK".
 */
public class AlveNoWebMapActivity extends BaseActivity implements CompassListener {
    private static final String TAG = "AlveNoWebMapActivity";
    /**
     * Request code that onActivityResult matches, so results of any other activity started for a
     * result are ignored.
     */
    private static final int SPEECH_REQUEST = 1;

    /**
     * Only ready() writes this field, and nothing in this class sets it back to false.
     */
    public boolean isReady = false;
    private WebView webView;
    private Compass compass;
    /**
     * Time of the last upload attempt in epoch milliseconds. Starting at 0 lets the first
     * updateLocation pass the interval check.
     */
    private long lastUploadTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("Fullscreen", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (intent.getBooleanExtra("debug", false)) {
            // This switch is static and process-wide, so it covers every WebView in the app, and
            // nothing here turns it off again.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl because Android injects an interface object only when a page
        // loads, so adding it later would not reach the page already shown.
        webView.addJavascriptInterface(new AlveNoWebAppInterface(this), "AlveNoWebSDK");
        setContentView(webView);

        // Each extra that is set (id, appKey, userId, poi or parmas, Fullscreen, debug) goes to
        // the page as a query parameter.
        Uri.Builder url = Uri.parse(AlveNoWebSDK.getServerUrl()).buildUpon();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    // appendQueryParameter percent-encodes values: a userId of "u 1" becomes
                    // userId=u%201 and a poi of "a/b" becomes poi=a%2Fb. A server URL that already
                    // has a query, such as ?forapp=1, gets these appended after "&".
                    url.appendQueryParameter(key, String.valueOf(value));
                }
            }
        }
        webView.loadUrl(url.build().toString());

        // Built here but only started in onResume, once this activity can receive updateHeading as
        // its listener.
        compass = new Compass(this);
        // Makes this instance the one AlveNoWebSDK hands out. onDestroy clears it again, so a
        // finished screen is not kept.
        AlveNoWebSDK.setMapActivity(this);
        AlveNoLocationService.getInstanceForApplication(this).startReceiveBeacon(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        compass.start(this);
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause, paired with the start in onResume, so the sensor does not
        // run while the screen is paused.
        compass.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registrations in reverse order: beacon delivery stops first, then the
        // SDK's reference to this activity is cleared.
        AlveNoLocationService.getInstanceForApplication(this).stopReceiveBeacon();
        AlveNoWebSDK.setMapActivity(null);
        super.onDestroy();
    }

    /**
     * The page is loaded: from now on ranged beacons come here instead of the location server.
     */
    public void ready() {
        isReady = true;
    }

    /**
     * Called off the UI thread by the ranging notifier.
     */
    public void updateBeacons(ArrayList<Beacon> beacons) {
        try {
            // The JSON array text is built on the calling thread and pasted in as a JavaScript
            // literal. For beacons 100_8 at -55 and 100_7 at -70 the call is
            // updateBeacons([{"id":"100_8","rssi":-55},{"id":"100_7","rssi":-70}]), strongest
            // first. Only the WebView call is posted to the UI thread, which WebView requires.
            final String scanResults = AlveNoLocationService.formatScanResults(beacons).toString();
            runOnUiThread(() -> webView.evaluateJavascript("updateBeacons(" + scanResults + ")", null));
        } catch (JSONException e) {
            // A list that cannot be formatted is logged and dropped, so the page misses that
            // ranging cycle.
            L.e(TAG, "updateBeacons" + e);
        }
    }

    public void trySpeechRecognizer() {
        // startActivityForResult runs on the UI thread. The recognizer's answer comes back in
        // onActivityResult under SPEECH_REQUEST.
        runOnUiThread(() -> {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            startActivityForResult(intent, SPEECH_REQUEST);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recognition, another request code or a missing data intent sends nothing to
        // the page.
        if (requestCode != SPEECH_REQUEST || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results != null && !results.isEmpty()) {
            // Only the top hypothesis is sent. JSONObject.quote escapes it into a string literal,
            // so hall "B" becomes speechRecognizerResult("hall \"B\"").
            webView.evaluateJavascript("speechRecognizerResult(" + JSONObject.quote(results.get(0)) + ")", null);
        }
    }

    /**
     * Posts the page's location with userId to the upload API, at most once per upload interval.
     * Nothing is posted without an upload API.
     */
    public void updateLocation(AlveNoLocation location) {
        String api = AlveNoWebSDK.getUploadApi();
        long now = System.currentTimeMillis();
        // With an interval of 60000 ms, a call at time t uploads and a second call 10 ms later
        // returns here. An empty or null API returns before lastUploadTime changes, so the first
        // call after an API is set uploads at once.
        if (TextUtils.isEmpty(api) || now - lastUploadTime < AlveNoWebSDK.getUploadTimeInterval()) {
            return;
        }
        // Stamped before posting, so a failed post still holds back the next one for a full
        // interval.
        lastUploadTime = now;
        try {
            JSONObject json = location.toJSON();
            json.put("userId", AlveNoWebSDK.getUserId());
            // The callback runs on OkHttp's threads, and both outcomes are only logged.
            AlveNoNetwork.postGzip(api, json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    L.e(TAG, "uploadLocation" + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    L.d(TAG, "uploadLocation " + response.code());
                    // Closing the response releases the OkHttp connection even though its body is
                    // not read.
                    response.close();
                }
            });
        } catch (JSONException e) {
            L.e(TAG, "uploadLocation" + e);
        }
    }

    public void didFinishNavigation(AlveNoLocation location) {
        // The listener is optional; with none set, the finished navigation is dropped.
        AlveNoNavigationListener listener = AlveNoWebSDK.getNaviNavigationListener();
        if (listener != null) {
            listener.didFinishNavigation(location);
        }
    }

    @Override
    public void updateHeading(float bearing) {
        // The float is printed with Java's default formatting, so a bearing of 90 becomes
        // updateHeading(90.0).
        webView.evaluateJavascript("updateHeading(" + bearing + ")", null);
    }
}
