/*
 * Fixed URLs for the web map and the location service, plus two iBeacon UUID strings.
 */
package com.alveno.websdk.utils;

public class Constants {
    public static final String WEB_MAP_URL = "https://webmap.example/?forapp=1";
    public static final String LBS_URL = "https://lbs.example";
    public static final String[] IBEACON_UUIDS = new String[]{
        "FDA50693-A4E2-4FB1-AFCF-C6EB07647825",
        "441651AA-4036-11E6-BEB8-9E71128CAE77"
    };


}
