package com.alveno.websdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtils {

    /**
     * Puts the locale into the context's resources configuration. A null locale, one the host
     * never set, is ignored.
     */
    public static void setLanguage(Context context, Locale locale) {
        if (locale == null) return;
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
