/*
 * Shared constants: names for the location modes, the beacon ID schemes and their integer mode
 * codes, and the event names.
 */
package com.alveno.websdk.data;

public class AlveNoConstants {
    /**
     * Mode strings are lower case and contain spaces, so a String.equals comparison must match
     * them exactly.
     */
    public static final String LOCATION_MODE_AUTO = "auto";
    public static final String LOCATION_MODE_ONLY_BEACON = "only beacon";
    public static final String LOCATION_MODE_ONLY_GPS = "only gps";
    public static final String LOCATION_MODE_GPS_AND_BEACON = "gps and beacon";

    public static final String BEACON_MODE_ID_IBEACON = "major_minor";
    public static final String BEACON_MODE_ID_BEACON = "mac_last2byte";

    public static final Integer BEACON_MODE_IBEACON = 0;
    public static final Integer BEACON_MODE_BEACON = 1;

    public static final String EVENT_START_DELIVERY = "Start Delivery";
    public static final String EVENT_END_DELIVERY = "End Delivery";
    public static final String EVENT_CANCEL_DELIVERY = "Cancel Delivery";
    public static final String EVENT_SDK_INIT = "SDK Init";
    public static final String EVENT_LOGIN_IN = "Login In";
    public static final String EVENT_LOGIN_OUT = "Login Out";
}
