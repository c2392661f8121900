/*
 * Bridge object whose annotated methods the web map page calls from JavaScript. Each method
 * forwards to the hosting map activity, the shared voice manager or a local broadcast. Location
 * messages arrive as JSON strings and are parsed into an AlveNoLocation tagged with the jsBridge
 * provider before reaching the activity. WebView calls these methods on its own background thread,
 * not the UI thread.
 */
package com.alveno.websdk.utils;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alveno.websdk.AlveNoWebMapActivity;
import com.alveno.websdk.model.AlveNoLocation;
import com.alveno.websdk.speech.VoiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AlveNoWebAppInterface {
    private final static String TAG = AlveNoWebAppInterface.class.getSimpleName();
    private AlveNoWebMapActivity _activity ;
    public AlveNoWebAppInterface(AlveNoWebMapActivity activity) {
        this._activity = activity;
    }

    /**
     * method to handle js speech call.
     */
    @JavascriptInterface
    public void speek(String text, boolean reset) {
        // Always passes immediate as true whatever reset holds, so each call flushes anything
        // still queued.
        VoiceManager.getInstance(_activity.getApplicationContext()).textToVoice(text, true);
    }

    /**
     * method to handle js speechRecognition call
     */
    @JavascriptInterface
    public void speechRecognizer() {
        _activity.trySpeechRecognizer();
    }

    /**
     * method to handle js ready call.
     */
    @JavascriptInterface
    public void ready() {
        _activity.ready();
    }

    /**
     * method to handle js sendLocalBroadcast call.
     */
    @JavascriptInterface
    public void sendLocalBroadcast(String action, String msg) {
        // The page's action string is used as given. Receivers registered with
        // LocalBroadcastManager for that action in this app get the intent, with msg under the
        // "data" extra when msg is not null.
        Intent intent = new Intent();
        intent.setAction(action);
        if(msg != null){
            intent.putExtra("data", msg);
        }
        LocalBroadcastManager.getInstance(_activity).sendBroadcast(intent);
    }

    /**
     * method to handle js updateLocation call.
     */
    @JavascriptInterface
    public void updateLocation(String msg) {
        // Malformed JSON, or a missing lat or lon, surfaces as RuntimeException on the bridge
        // thread, and the activity is not called.
        try{
            JSONObject json = new JSONObject(msg);
            AlveNoLocation location = new AlveNoLocation(AlveNoLocation.JS_BRIDGER_PROVIDER);
            location.setJSONObject(json);
            _activity.updateLocation(location);
        }catch (JSONException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * method to handle js didFinishNavigation call.
     */
    @JavascriptInterface
    public void didFinishNavigation(String msg) {
        // Parses exactly as updateLocation does; only the activity method called differs.
        try{
            JSONObject json = new JSONObject(msg);
            AlveNoLocation location = new AlveNoLocation(AlveNoLocation.JS_BRIDGER_PROVIDER);
            location.setJSONObject(json);
            _activity.didFinishNavigation(location);
        }catch (JSONException e){
            throw new RuntimeException(e);
        }
    }

}
