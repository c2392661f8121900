/*
 * Base activity that fixes each screen to the device's stable density and a font scale of 1.0, and
 * applies the SDK-wide locale when one is set, all before the base context is attached.
 */
package com.alveno.websdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

public class BaseActivity extends Activity {
    public boolean fontScaled;

    @Override
    protected void attachBaseContext(Context newBase) {
        Resources res = newBase.getResources();
        Configuration config = res.getConfiguration();

        // fontScaled becomes true if either override changed the configuration.
        int density = DisplayMetrics.DENSITY_DEVICE_STABLE;
        if(config.densityDpi != density){
            config.densityDpi = density;
            fontScaled = true;
        }

        if(config.fontScale != 1.0f){
            config.fontScale = 1.0f ;
            fontScaled = true;
        }

        // Only on API levels above O; this also replaces the process-wide default locale list.
        if(AlveNoWebSDK.locale != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
            config.setLocale(AlveNoWebSDK.locale);

            LocaleList localeList= new LocaleList(AlveNoWebSDK.locale) ;
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
        }

        // The edited configuration takes effect only through this new context handed to super.
        newBase = newBase.createConfigurationContext(config);

        super.attachBaseContext(newBase);
    }
}
