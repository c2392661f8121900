/*
 * Reads a network interface's hardware address as uppercase hex pairs joined by colons. For
 * example, bytes 0x0A and 0xFF give "0A:FF".
 */
package com.alveno.websdk.utils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class AlveNoUtils {

    /**
     * A null name picks the first interface listed. The result is empty when the chosen interface
     * has no hardware address, when none matches, or when any exception is thrown.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        } // exceptions are ignored
        return "";
    }
}
