/*
 * Holds one process-wide SDK configuration in static fields, with static getters and setters over
 * it and entry points that open the web map screen. init validates a Configuration made by the
 * nested Builder, then stores it and its context, sets up the logger, obtains the location service
 * and registers an activity lifecycle callback. It starts background location only when the
 * configuration asks for it. The configuration setters change the stored Configuration in place
 * and do nothing until init has stored one; the getters then return null or built-in defaults. The
 * lifecycle callback counts started activities to detect a return from background and reapply the
 * saved locale.
 */
package com.alveno.websdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alveno.websdk.utils.Constants;
import com.alveno.websdk.utils.L;
import com.alveno.websdk.utils.LanguageUtils;
import com.alveno.websdk.utils.AlveNoUtils;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.util.Locale;

import org.altbeacon.beacon.Region;

public class AlveNoWebSDK {

    /**
     * Copied from the configuration by init; both openMap variants read it to decide whether to
     * add a debug extra to the launch intent.
     */
    public static boolean debug = false;
    public static boolean showMap = false;

    /**
     * Lock held by init so that concurrent init calls don't interleave their writes to the static
     * fields.
     */
    protected static final Object monitor = new Object();
    private static Configuration configuration;
    private static AlveNoNavigationListener naviNavigationListener;
    private static AlveNoWebMapActivity mapActivity;
    /**
     * isRunInBackground and appCount are changed only by the lifecycle callback; appCount is the
     * number of this app's activities currently started.
     */
    private static boolean isRunInBackground;
    private static int appCount;
    /**
     * Public, so callers can assign it; the lifecycle callback hands it to LanguageUtils each time
     * the app returns to the foreground.
     */
    public static Locale locale;

    public static Context context;
    public static boolean hasShareListener = false;

    public AlveNoWebSDK() {
    }

    /**
     * Builds a Configuration with only a context and app key, so every other option keeps its
     * Builder default, including the default server URL and UUID list.
     */
    public static void init(Context context, String appKey) {
        init(new Configuration.Builder(context).appKey(appKey).build());
    }

    /**
     * Both checks run before any field is written, so a rejected call leaves earlier state
     * untouched.
     */
    public static void init(Configuration options) {
        synchronized (monitor) {
            if (options.context == null) {
                throw new RuntimeException("context is null");
            }
            if (options.appKey == null) {
                throw new RuntimeException("appKey is null");
            }
            debug = options.debug;
            hasShareListener = options.hasShareListener;
            context = options.context;
            configuration = options;
            initLogger();
            // Called whether or not background location is enabled; start is called only when the
            // flag is set.
            AlveNoLocationService.getInstanceForApplication(context);
            registerLifecycle();
            if (options.isOpenBackGroundLocation) {
                AlveNoLocationService.getInstanceForApplication(context).start();
            }
       }
    }

    /**
     * Registers on the Application behind context, so the callback sees every activity of the app,
     * not only SDK screens; returns early if init has not set context.
     */
    private static void registerLifecycle() {
        if (context == null) return;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // A start that follows the count reaching zero marks a return to the foreground:
                // e.g. count 0 with the flag set, start gives 1, the flag is cleared and the
                // locale is reapplied.
                appCount++;
                if (isRunInBackground) {
                    L.e("XJMapSDK", "从后台进入前台");
                    isRunInBackground = false;
                    setLanguage(locale);
                }
            }


            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Moving between two activities keeps the count above zero because Android starts
                // the new activity before stopping the old one; only leaving the app brings it to
                // zero.
                appCount--;
                if (appCount == 0) {
                    isRunInBackground = true;
                    L.e("XJMapSDK", "进入了后台");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static String getAppKey() {
        if(configuration != null){
            return configuration.appKey;
        }
        return null;
    }

    /**
     * Stores the value in the public locale field before applying it to the saved context, so the
     * next foreground transition reuses it.
     */
    private static void setLanguage(Locale value) {
        AlveNoWebSDK.locale = value;
        LanguageUtils.setLanguage(AlveNoWebSDK.context, value);
    }

    public static void setUserId(String val) {
        if(configuration != null){
            configuration.userId = val;
        }
    }

    public static String getUserId() {
        if(configuration != null){
            return configuration.userId;
        }
        return null;
    }

    /**
     * A null or empty value resets to the built-in default map URL rather than clearing it.
     */
    public static void setServerUrl(String val) {

        if(configuration != null){
            if (TextUtils.isEmpty(val)) {
                configuration.serverUrl = "https://maps.example/?forapp=1";
            } else {
                configuration.serverUrl = val;
            }
        }

    }

    /**
     * Returns the default URL both before init and when the stored value is empty, so the result
     * is never empty.
     */
    public static String getServerUrl() {
        if(configuration != null && !TextUtils.isEmpty(configuration.serverUrl)) {
            return configuration.serverUrl;
        }else{
            return "https://maps.example/?forapp=1";
        }
    }

    /**
     * Without a user id, it uses the eth0 MAC address, or the wlan0 one if eth0 reports unknown or
     * empty. An empty api turns uploading off by clearing the api and zeroing the interval;
     * otherwise the interval is raised to at least 1000, e.g. 250 becomes 1000 and 5000 stays
     * 5000.
     */
    public static void setUploadLocationApi(String api, int timeInterval) {
        if (configuration != null) {
            if (configuration.userId == null) {
                String mac = AlveNoUtils.getMACAddress("eth0");
                if (mac.equals("unknown") || mac.equals("")) {
                    mac = AlveNoUtils.getMACAddress("wlan0");
                }
                setUserId(mac);
            }
            if (TextUtils.isEmpty(api)) {
                configuration.uploadApi = null;
                configuration.uploadTimeInterval = 0;
            } else {
                configuration.uploadApi = api;
                configuration.uploadTimeInterval = Math.max(timeInterval, 1000);
            }
        }

    }

    public static String getUploadApi() {
        if(configuration != null){
            return configuration.uploadApi;
        }
        return null;
    }

    /**
     * Clamps again when read, because Builder.uploadInterval stores its value unchecked; a stored
     * 0 reads as 1000.
     */
    public static int getUploadTimeInterval() {
        if(configuration != null){
            return Math.max(1000, configuration.uploadTimeInterval);
        }
        return 1000;
    }

    public static Region[] getUUIDs() {
        if(configuration != null){
            return configuration.uuids;
        }
        return null;
    }

    /**
     * Null selects the Constants default list; each string becomes the unique id of an AltBeacon
     * Region whose three identifiers are null, matching Builder.uuids.
     */
    public static void setUUIDs(String[] strUuids) {
        if (configuration != null) {
            if (strUuids == null) {
                strUuids = Constants.IBEACON_UUIDS;
            }
            Region[] uuids = new Region[strUuids.length];
            for (int i = 0; i < strUuids.length; i++) {
                uuids[i] = new Region(strUuids[i], null, null, null);
            }
            configuration.uuids = uuids;
        }

    }

    public static String getMapId() {
        if(configuration != null){
            return configuration.mapId;
        }
        return null;
    }

    public static void setMapId(String mapId) {
        if(configuration != null){
            configuration.mapId = mapId;
        }
    }

    public static AlveNoNavigationListener getNaviNavigationListener() {
        return naviNavigationListener;
    }

    public static void setNaviNavigationListener(AlveNoNavigationListener listener) {
        naviNavigationListener = listener;
    }

    public static AlveNoWebMapActivity getMapActivity() {
        return mapActivity;
    }

    public static void setMapActivity(AlveNoWebMapActivity activity) {
        mapActivity = activity;
    }

    /**
     * Clears existing adapters first, so repeated init calls don't stack duplicate log output; the
     * format hides thread info and method lines.
     */
    private static void initLogger() {
        Logger.clearLogAdapters();
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .methodCount(0)
                .build();
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));
    }

    /**
     * Opens the map with no POI id and no path extra.
     */
    public static void openMapList(Context fromContext) {
        openMap(fromContext, null, null);
    }
    public static void openMap(Context fromContext, String poiId) {
        openMap(fromContext, poiId, null);
    }

    /**
     * Without a stored non-empty appKey it logs and returns instead of throwing. The POI id
     * travels under "id" and the path under "poi"; NEW_TASK lets a non-activity context such as
     * the application start the activity.
     */
    public static void openMap(Context fromContext, String poiId, String path) {
        if (configuration == null || TextUtils.isEmpty(configuration.appKey)) {
            Log.e("locanvi openMap", "appKey is null");
            return;
        }
        Intent intent = new Intent(fromContext, AlveNoWebMapActivity.class);
        intent.putExtra("id", poiId);
        intent.putExtra("appKey", configuration.appKey);
        intent.putExtra("userId", configuration.userId);
        intent.putExtra("poi", path);
        intent.putExtra("Fullscreen", true);
        if(debug){
            intent.putExtra("debug", true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fromContext.startActivity(intent);
    }


    /**
     * Same launch as openMap, except that the third argument is sent under the "parmas" extra key
     * instead of "poi".
     */
    public static void openMapWithParmas(Context fromContext, String poiId, String path) {
        if (configuration == null || TextUtils.isEmpty(configuration.appKey)) {
            Log.e("locanvi openMap", "appKey is null");
            return;
        }
        Intent intent = new Intent(fromContext, AlveNoWebMapActivity.class);
        intent.putExtra("id", poiId);
        intent.putExtra("appKey", configuration.appKey);
        intent.putExtra("userId", configuration.userId);
        intent.putExtra("parmas", path);
        intent.putExtra("Fullscreen", true);
        if(debug){
            intent.putExtra("debug", true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fromContext.startActivity(intent);
    }

    /**
     * Built once, then changed in place by the static setters on AlveNoWebSDK.
     */
    public static class Configuration {
        private Context context;
        private String appKey;
        private String mapId;
        private String userId;
        private String serverUrl;
        private String uploadApi;
        /**
         * Stored as given; the 1000 minimum is applied only by setUploadLocationApi and
         * getUploadTimeInterval.
         */
        private int uploadTimeInterval;
        private Region[] uuids;
        private boolean debug;
        private boolean hasShareListener;
        private boolean isOpenBackGroundLocation = false;

        /**
         * 私有构造方法，使用Builder生成
         *
         */
        private Configuration(Builder builder) {
            context = builder.context;
            appKey = builder.appKey;
            mapId = builder.mapId;
            userId = builder.userId;
            debug = builder.debug;
            hasShareListener = builder.hasShareListener;
            isOpenBackGroundLocation = builder.isOpenBackGroundLocation;
            // A null or empty builder URL falls back to the same default that the SDK setters use.
            serverUrl = TextUtils.isEmpty(builder.serverUrl) ? "https://maps.example/?forapp=1" : builder.serverUrl;
            uploadApi = builder.uploadApi;
            uploadTimeInterval = builder.uploadTimeInterval;
            // Fills a missing list through the builder's own uuids method, which writes the
            // default regions back into the builder before they are copied here.
            if (builder.uuids == null) {
                builder.uuids(Constants.IBEACON_UUIDS);
            }
            uuids = builder.uuids;
        }

        public static final class Builder {
            private Context context;
            private String appKey;
            private String mapId;
            private String userId;
            private String serverUrl;
            private String uploadApi;
            private int uploadTimeInterval;
            private Region[] uuids;
            private boolean debug;
            private boolean hasShareListener;
            private boolean isOpenBackGroundLocation = false;



            /**
             * Only the context is taken here; a null context or appKey is rejected later by init,
             * not by build.
             */
            public Builder(Context context) {
                this.context = context;

            }

            public Builder appKey(String val) {
                this.appKey = val;
                return this;
            }

            public Builder mapId(String val) {
                this.mapId = val;
                return this;
            }

            public Builder userId(String val) {
                this.userId = val;
                return this;
            }

            public Builder serverUrl(String val) {
                this.serverUrl = val;
                return this;
            }

            public Builder uploadApi(String val) {
                this.uploadApi = val;
                return this;
            }

            public Builder uploadInterval(int val) {
                this.uploadTimeInterval = val;
                return this;
            }

            /**
             * Converts strings to Regions at once, so the builder holds Regions; null selects the
             * Constants defaults.
             */
            public Builder uuids(String[] val) {
                if (val == null) {
                    val = Constants.IBEACON_UUIDS;
                }
                this.uuids = new Region[val.length];
                for (int i = 0; i < val.length; i++) {
                    this.uuids[i] = new Region(val[i], null, null, null);
                }
                return this;
            }

            /**
             * Also pushes the flag to L right away, so logging changes even if the built
             * configuration never reaches init.
             */
            public Builder debug(boolean val) {
                this.debug = val;
                L.setIsDebug(val);
                return this;
            }

            public Builder hasShareListener(boolean val) {
                this.hasShareListener = val;
                return this;
            }

            public Builder openBackGroundLocationServerce(boolean val) {
                this.isOpenBackGroundLocation = val;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }


        }
    }
}
