/*
 * Robolectric tests of AlveNoWebSDK's static configuration: both forms of init, runtime setters
 * with their fallbacks, and BaseActivity putting back the configured locale. The SDK keeps its
 * state in statics, so each test calls init again, and the state a test changes directly is reset
 * in finally or at the end.
 */
package com.alveno.websdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alveno.websdk.utils.LanguageUtils;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlveNoWebSDKTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initTakesConfigurationAndRefusesNulls() {
        // The key-only init leaves mapId null.
        AlveNoWebSDK.init(app, "key1");
        assertEquals("key1", AlveNoWebSDK.getAppKey());
        assertNull(AlveNoWebSDK.getMapId());

        AlveNoWebSDK.init(new AlveNoWebSDK.Configuration.Builder(app).appKey("key2").mapId("map9")
                .userId("u1").openBackGroundLocationServerce(true).build());
        assertEquals("key2", AlveNoWebSDK.getAppKey());
        assertEquals("map9", AlveNoWebSDK.getMapId());
        assertEquals("u1", AlveNoWebSDK.getUserId());
        assertEquals("https://maps.example/?forapp=1", AlveNoWebSDK.getServerUrl());
        assertEquals(2, AlveNoWebSDK.getUUIDs().length);
        assertTrue(AlveNoLocationService.getInstanceForApplication(app).isBeaconRanging());
        // Stopped so the ranging started by init does not carry into other tests.
        AlveNoLocationService.getInstanceForApplication(app).stop();

        // A null context or a null key throws, and the key from the previous init, key2, stays in
        // place.
        assertThrows(RuntimeException.class, () -> AlveNoWebSDK.init(null, "key1"));
        assertThrows(RuntimeException.class, () -> AlveNoWebSDK.init(app, null));
        assertEquals("key2", AlveNoWebSDK.getAppKey());
    }

    @Test
    public void settersChangeConfigurationAtRunTime() {
        AlveNoWebSDK.init(app, "key1");
        AlveNoWebSDK.setMapId("map3");
        AlveNoWebSDK.setServerUrl("http://127.0.0.1:1/map");
        assertEquals("map3", AlveNoWebSDK.getMapId());
        assertEquals("http://127.0.0.1:1/map", AlveNoWebSDK.getServerUrl());
        // An empty server URL falls back to the default.
        AlveNoWebSDK.setServerUrl("");
        assertEquals("https://maps.example/?forapp=1", AlveNoWebSDK.getServerUrl());
        AlveNoWebSDK.setUUIDs(new String[]{"441651AA-4036-11E6-BEB8-9E71128CAE77"});
        assertEquals("441651AA-4036-11E6-BEB8-9E71128CAE77", AlveNoWebSDK.getUUIDs()[0].getUniqueId());
        assertEquals(1, AlveNoWebSDK.getUUIDs().length);

        // Without a user id, a MAC address (or an empty one where none is found) becomes the id.
        AlveNoWebSDK.setUploadLocationApi("http://127.0.0.1:1/upload", 500);
        assertFalse(AlveNoWebSDK.getUserId() == null);
        assertEquals("http://127.0.0.1:1/upload", AlveNoWebSDK.getUploadApi());
        // An interval of 500 ms is raised to 1000, while 5000 is kept. An empty API is stored as
        // null and sets the interval back to 1000.
        assertEquals(1000, AlveNoWebSDK.getUploadTimeInterval());
        AlveNoWebSDK.setUploadLocationApi("http://127.0.0.1:1/upload", 5000);
        assertEquals(5000, AlveNoWebSDK.getUploadTimeInterval());
        AlveNoWebSDK.setUploadLocationApi("", 5000);
        assertNull(AlveNoWebSDK.getUploadApi());
        assertEquals(1000, AlveNoWebSDK.getUploadTimeInterval());
    }

    @Test
    public void localeIsPutBackWhenTheAppReturnsFromBackground() {
        AlveNoWebSDK.init(app, "key1");
        // A static field read by BaseActivity. The finally block resets it so other tests keep
        // their own locale.
        AlveNoWebSDK.locale = Locale.FRANCE;
        try {
            ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
            // BaseActivity applies the SDK's locale when it is created.
            assertEquals(Locale.FRANCE, screen.get().getResources().getConfiguration().getLocales().get(0));

            screen.pause().stop();
            LanguageUtils.setLanguage(app, Locale.US);
            // The app's locale was switched to US while the screen was stopped, and restarting the
            // screen puts FRANCE back on the app's resources.
            screen.restart();
            assertEquals(Locale.FRANCE, app.getResources().getConfiguration().getLocales().get(0));
            screen.pause().stop().destroy();
        } finally {
            AlveNoWebSDK.locale = null;
        }
    }
}
