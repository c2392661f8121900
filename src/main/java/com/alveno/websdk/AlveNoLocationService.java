/*
 * Runs one app-wide beacon scanner on the AltBeacon BeaconManager and sends each ranging result to
 * one of two places. An attached, ready AlveNoWebMapActivity gets the processed beacons directly.
 * Otherwise the first 50 processed readings are posted as JSON to the location server, and a 200
 * reply is rebroadcast locally under the action "location". Scanning is driven either by
 * start/stop or by a map view through startReceiveBeacon/stopReceiveBeacon, and the
 * locationStartWithoutView flag decides which of the two owns the scan. Scan timing can be tuned
 * from raw numbers or from a JSON object.
 */
package com.alveno.websdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alveno.websdk.beacon.BeaconAnalysis;
import com.alveno.websdk.data.AlveNoConstants;
import com.alveno.websdk.utils.L;
import com.alveno.websdk.utils.AlveNoNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlveNoLocationService {
    private static final String TAG = "AlveNoLocationService";
    /**
     * Double-checked singleton: volatile makes the instance built inside the lock visible to
     * threads that skip the lock.
     */
    protected static volatile AlveNoLocationService sInstance = null;
    private static final Object SINGLETON_LOCK = new Object();
    private BeaconAnalysis beaconAnalysis;

    private final Context mContext;
    private String lbsURL;

    /**
     * Static and taken from the application-wide BeaconManager, so all users of this class share
     * one scanner and its parser list.
     */
    private static BeaconManager beaconManager;
    /**
     * Boxed flags, set to false in the constructor before any getter unboxes them.
     */
    private Boolean beaconRanging, gpsIng, bDetailLocation;
    /**
     * True when start() began the beacon scan; while set, a map view attaching or detaching leaves
     * the scan running.
     */
    private Boolean locationStartWithoutView = false;
    /**
     * When non-null and ready, ranging results go to this page instead of the server.
     */
    private AlveNoWebMapActivity _activity;

    /**
     * The context of the first call creates the instance; contexts passed on later calls are
     * ignored.
     */
    public static AlveNoLocationService getInstanceForApplication(Context context) {
        if (sInstance == null) {
            synchronized (SINGLETON_LOCK) {
                if (sInstance == null) {
                    sInstance = new AlveNoLocationService(context);
                }
            }
        }
        return sInstance;
    }

    protected AlveNoLocationService(Context context) {
        beaconRanging = false;
        gpsIng = false;
        bDetailLocation = false;

        // Keeps the application context, since the singleton outlives the caller that created it.
        mContext = context.getApplicationContext();

        this.lbsURL = "https://l.alveno.com";

        this.initBeaconManager(context);
    }

    private void initBeaconManager(Context context) {
        beaconAnalysis = new BeaconAnalysis();

        beaconManager = BeaconManager.getInstanceForApplication(context);
        // Clears every parser on the shared manager so only the layout below is matched; that
        // layout defines three identifiers, of which formatScanResults reads the second and third.
        beaconManager.getBeaconParsers().clear();

        BeaconParser beaconParser = (new BeaconParser()).setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        beaconManager.getBeaconParsers().add(beaconParser);
    }

    public void setServerURL(String url) {
        // A null or empty URL restores the default server; requests append "/deviceLocation" to
        // whatever is stored here.
        if (TextUtils.isEmpty(url)) {
            this.lbsURL = "https://l.alveno.com";
        } else {
            this.lbsURL = url;
        }
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        };

        return false;
    }

    public boolean isBeaconRanging() {
        return this.beaconRanging;
    }

    public boolean isGPSStarted() {
        return this.gpsIng;
    }

    public void start() {
        this.start(AlveNoConstants.LOCATION_MODE_AUTO, false);
    }

    public void stop() {
        this.stop(AlveNoConstants.LOCATION_MODE_AUTO);
    }

    /**
     * "only gps" skips beacons, "only beacon" skips GPS, and any other type starts both. A type that
     * starts beacons marks them as running without a view, so attaching or detaching a view later
     * neither starts nor stops the scan.
     */
    public void start(final String type, final boolean detailLocation) {
        // Kept for every later server request until the next start call.
        bDetailLocation = detailLocation;
        if (!type.equals(AlveNoConstants.LOCATION_MODE_ONLY_GPS)) {
            locationStartWithoutView = true;
            this._startBeaconScan();
        };
        if (!type.equals(AlveNoConstants.LOCATION_MODE_ONLY_BEACON)) {
            this._startGPS();
        };
    }

    /**
     * Same type rules as start. A type that stops beacons clears the without-view flag so a later
     * stopReceiveBeacon stops scanning.
     */
    public void stop(final String type) {
        if (!type.equals(AlveNoConstants.LOCATION_MODE_ONLY_GPS)) {
            locationStartWithoutView = false;
            this._stopBeaconScan();
        };
        if (!type.equals(AlveNoConstants.LOCATION_MODE_ONLY_BEACON)) {
            this._stopGPS();
        };
    }

    public void _startBeaconScan() {
        // The early return stops a second call from adding the notifier twice and re-ranging;
        // otherwise each region from AlveNoWebSDK.getUUIDs() is ranged.
        if (beaconRanging)
            return;

        beaconRanging = true;

        L.d(TAG, "_startBeaconScan");
        this.beaconManager.addRangeNotifier(rangeNotifier);

        for (Region region : AlveNoWebSDK.getUUIDs()) {
            beaconManager.startRangingBeacons(region);
        }
    }
    public void _stopBeaconScan() {
        beaconRanging = false;

        L.d(TAG, "_stopBeaconScan");

        for (Region region : AlveNoWebSDK.getUUIDs()) {
            beaconManager.stopRangingBeacons(region);
        }

        // Removes every range notifier on the shared manager, not only the one this class added.
        this.beaconManager.removeAllRangeNotifiers();
    }

    public void startReceiveBeacon(AlveNoWebMapActivity activity) {
        this._activity = activity;

        // If start() already owns the scan it keeps running; otherwise the view starts it and
        // stopReceiveBeacon will stop it.
        if (!this.locationStartWithoutView) {
            this._startBeaconScan();
        }
    }

    public void stopReceiveBeacon() {
        // With no page, later ranging results take the server path.
        this._activity = null;

        if (!this.locationStartWithoutView) {
            this._stopBeaconScan();
        }
    }

    /**
     * Called by the BeaconManager for each ranging cycle of each ranged region.
     */
    RangeNotifier rangeNotifier = new RangeNotifier() {
        public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
            final ArrayList<Beacon> beacons = beaconAnalysis.updateBeacon(collection);

            L.d(TAG, "didRangeBeaconsInRegion called with beacon count:  " + collection.size() + " " + beacons.size());

            // A page that is attached but not yet ready falls through to the server request; with
            // no page and no beacons, nothing is sent.
            if (_activity != null && _activity.isReady) {
                _activity.updateBeacons(beacons);
            } else if (beacons != null && beacons.size() != 0) {
                requestDeviceLocation(beacons);
            }
        }
    };

    private void requestDeviceLocation(ArrayList<Beacon> beacons) {
        // Sends at most the first 50 beacons in the order updateBeacon returned them: 73 readings
        // send 50, 12 send all 12. A null body means the map id was missing or building the JSON
        // failed, and no request is made.
        String postBody = formatRequestParams(beacons.subList(0, Math.min(beacons.size(), 50)));
        if (postBody == null) {
            return;
        }

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG,"请求deviceLocation"+ e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String r = response.body().string();
                L.e(TAG, "deviceLocation响应：" + r);

                // Only a 200 reply is rebroadcast, with the raw body as the "data" extra; other
                // codes are only logged. LocalBroadcastManager keeps the broadcast inside this
                // app.
                if(response.code() == 200) {
                    Intent intent=new Intent();
                    intent.setAction("location");
                    if (r != null) {
                        intent.putExtra("data", r);
                    }
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        };

        AlveNoNetwork.postGzip(this.lbsURL + "/deviceLocation", postBody, callback);
    }

    private String formatRequestParams(final List<Beacon> beacons) {
        try {
            String mapId = AlveNoWebSDK.getMapId();
            // Without a map id the server request is skipped entirely.
            if (mapId == null || TextUtils.isEmpty(mapId)) {
                L.e(TAG, "formatRequestParams 需要指定mapId");
                return null;
            }

            // Body shape: appKey, projectId (the map id), scanResults, and detail:true only when
            // start was given detailLocation.
            JSONObject params = new JSONObject();
            params.put("appKey", AlveNoWebSDK.getAppKey());
            params.put("projectId", AlveNoWebSDK.getMapId());

            params.put("scanResults", formatScanResults(beacons));

            if (bDetailLocation) {
                params.put("detail", true);
            }

            return params.toString();
        } catch (Exception e) {
            L.e(TAG, "formatRequestParams" + e);
            return null;
        }
    }

    /**
     * The readings as the location server and the map page get them.
     */
    static JSONArray formatScanResults(final List<Beacon> beacons) throws JSONException {
        // Each reading becomes {"id": second identifier + "_" + third, "rssi": value}; identifiers
        // 100 and 7 with rssi -70 give {"id":"100_7","rssi":-70}. An empty list gives [].
        JSONArray ranges = new JSONArray();
        for (Beacon beacon : beacons) {
            JSONObject range = new JSONObject();
            range.put("id", beacon.getId2() + "_" + beacon.getId3());
            range.put("rssi", beacon.getRssi());
            ranges.put(range);
        }
        return ranges;
    }

    public void _startGPS() {
        if (gpsIng) {
            return;
        }

        gpsIng = true;
    }

    public void _stopGPS() {
        gpsIng = false;
    }

    public void updateScanPeriods(final long foregroundScanPeriod, final long foregroundBetweenScanPeriod) {
        // Passing -1 for both background values leaves them as they are.
        this.updateScanPeriods(foregroundScanPeriod, foregroundBetweenScanPeriod, -1, -1);
    }

    public void updateScanPeriods(final long foregroundScanPeriod, final long foregroundBetweenScanPeriod, final long backgroundScanPeriod,  final long backgroundBetweenScanPeriod) {
        try {
            boolean bNeedUpdate = false;
            // -1 in any argument leaves that period unchanged, and a value equal to the current
            // one is skipped too; updateScanPeriods runs only when at least one setter ran, so
            // repeating identical values makes no update call.
            if (foregroundScanPeriod != -1 && beaconManager.getForegroundScanPeriod() != foregroundScanPeriod)  {
                beaconManager.setForegroundScanPeriod(foregroundScanPeriod);
                bNeedUpdate = true;
            };

            if (foregroundBetweenScanPeriod != -1 && beaconManager.getForegroundBetweenScanPeriod() != foregroundBetweenScanPeriod)  {
                beaconManager.setForegroundBetweenScanPeriod(foregroundBetweenScanPeriod);
                bNeedUpdate = true;
            };

            if (backgroundScanPeriod != -1 && beaconManager.getBackgroundScanPeriod() != backgroundScanPeriod)  {
                beaconManager.setBackgroundScanPeriod(backgroundScanPeriod);
                bNeedUpdate = true;
            };

            if (backgroundBetweenScanPeriod != -1 && beaconManager.getBackgroundBetweenScanPeriod() != backgroundBetweenScanPeriod)  {
                beaconManager.setBackgroundBetweenScanPeriod(backgroundBetweenScanPeriod);
                bNeedUpdate = true;
            };

            if (bNeedUpdate) {
                beaconManager.updateScanPeriods();
            }

        } catch (Exception e) {
            // Any exception from the manager is only logged, and the caller is not told.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Keys missing from the JSON leave their periods unchanged; values are read with getInt and
     * widened to long, so they must fit in an int.
     */
    public void updateScanPeriods(JSONObject scanPeriods, boolean bSleep) {
        try {
            boolean bNeedUpdate = false;

            if (scanPeriods.has("foregroundBetweenScanPeriod")) {
                long foregroundBetweenScanPeriod = scanPeriods.getInt("foregroundBetweenScanPeriod");
                if (beaconManager.getForegroundBetweenScanPeriod() != foregroundBetweenScanPeriod) {
                    beaconManager.setForegroundBetweenScanPeriod(foregroundBetweenScanPeriod);
                    bNeedUpdate = true;
                };
            }

            if (scanPeriods.has("foregroundScanPeriod")) {
                long foregroundScanPeriod = scanPeriods.getInt("foregroundScanPeriod");
                if (beaconManager.getForegroundScanPeriod() != foregroundScanPeriod)  {
                    beaconManager.setForegroundScanPeriod(foregroundScanPeriod);
                    bNeedUpdate = true;
                };
            }

            if (scanPeriods.has("backgroundScanPeriod")) {
                long backgroundScanPeriod = scanPeriods.getInt("backgroundScanPeriod");
                if (beaconManager.getBackgroundScanPeriod() != backgroundScanPeriod)  {
                    beaconManager.setBackgroundScanPeriod(backgroundScanPeriod);
                    bNeedUpdate = true;
                };
            }

            // bSleep picks which key sets the background wait: sleepBackgroundBetweenScanPeriod
            // when true, backgroundBetweenScanPeriod otherwise, and the other key is ignored. With
            // bSleep true and only backgroundBetweenScanPeriod present, the background wait stays
            // as it was.
            if (bSleep) {
                if (scanPeriods.has("sleepBackgroundBetweenScanPeriod")) {
                    long backgroundBetweenScanPeriod = scanPeriods.getInt("sleepBackgroundBetweenScanPeriod");
                    if (beaconManager.getBackgroundBetweenScanPeriod() != backgroundBetweenScanPeriod)  {
                        beaconManager.setBackgroundBetweenScanPeriod(backgroundBetweenScanPeriod);
                        bNeedUpdate = true;
                    };
                }
            } else {
                if (scanPeriods.has("backgroundBetweenScanPeriod")) {
                long backgroundBetweenScanPeriod = scanPeriods.getInt("backgroundBetweenScanPeriod");
                if (beaconManager.getBackgroundBetweenScanPeriod() != backgroundBetweenScanPeriod)  {
                    beaconManager.setBackgroundBetweenScanPeriod(backgroundBetweenScanPeriod);
                    bNeedUpdate = true;
                };
            }
            }

            if (bNeedUpdate) {
                beaconManager.updateScanPeriods();
            }

        } catch (Exception e) {
            // If getInt cannot read a value, setters that already ran stay applied, but the final
            // updateScanPeriods call is skipped.
            Log.e(TAG, e.getMessage());
        }
    }
}
