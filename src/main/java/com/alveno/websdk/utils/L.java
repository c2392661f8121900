/*
 * Logging gate that passes info, debug and error messages to the Logger library under the given
 * tag. Messages go through only while the static debug flag is on, and the flag starts false.
 */
package com.alveno.websdk.utils;

import com.orhanobut.logger.Logger;

public class L {
    private static boolean isDebug = false;

    public static boolean isDebug() {
        return isDebug;
    }

    public static void setIsDebug(boolean isDebug) {
        L.isDebug = isDebug;
    }

    public static void i(String tag, String msg){
        if(isDebug)
            Logger.t(tag).i(msg);
    }

    public static void d(String tag, String msg){
        if(isDebug)
            Logger.t(tag).d(msg);
    }

    public static void e(String tag, String msg){
        if(isDebug)
            Logger.t(tag).e(msg);
    }

}
