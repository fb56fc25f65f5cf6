/*
 * Reads hardware and system identifiers used to build a device id. Each getter returns null when
 * the platform version hides the value or a lookup fails. Each getter is independent and logs any
 * exception to analytics instead of throwing. Results pass through removeWhitespace so they can be
 * joined with '|' separators without clashing.
 */
package com.torrofen.printhand.purchasing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import app.log.AnalyticsTracker;

class DeviceIdUtils {

    @SuppressLint({"HardwareIds", "MissingPermission"})
    static String getImei(Context context) {
        // From API 23 on, the device id is not read at all and null is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return null;
        }

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei;
            if (tm != null) {
                imei = tm.getDeviceId();
            } else {
                imei = null;
            }
            // Only a non-null id is cleaned, since removeWhitespace would throw on null.
            if (imei != null) {
                imei = removeWhitespace(imei);
            }
            return imei;
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }

        return null;
    }

    @SuppressLint("HardwareIds")
    static String getSerialNumber() {
        if (Build.VERSION.SDK_INT >= 26) {
            return null;
        }

        try {
            // Any throwable, including one from a null serial reaching removeWhitespace, yields
            // null.
            return removeWhitespace(Build.SERIAL);
        } catch (Throwable t) {
            AnalyticsTracker.logError(t);
            return null;
        }
    }

    static String getMacAddress() {
        if (Build.VERSION.SDK_INT >= 29) {
            return null;
        }

        try {
            // TreeMap keeps interfaces sorted by name, so firstEntry below gives the
            // alphabetically first interface when neither wlan0 nor eth0 has an address.
            TreeMap<String, String> interfaces = new TreeMap<>();
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();

                if (mac == null)
                    continue;

                StringBuilder buf = new StringBuilder();
                // Each byte becomes two uppercase hex digits plus a colon, e.g. bytes 0x0A, 0x1B
                // give "0A:1B:"; the trailing colon is removed next.
                for (byte aMac : mac)
                    buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);

                String address = buf.toString();
                // Skip the placeholder address reported when the real one is hidden
                if (!"02:00:00:00:00:00".equalsIgnoreCase(address)) {
                    interfaces.put(networkInterface.getName(), address);
                }
            }

            if (!interfaces.isEmpty()) {
                // Preference order is wlan0, then eth0, then the first name in sorted order.
                String address = interfaces.get("wlan0");
                if (address == null) {
                    address = interfaces.get("eth0");
                }
                if (address == null) {
                    Map.Entry<String, String> entry = interfaces.firstEntry();
                    if (entry != null) {
                        address = entry.getValue();
                    }
                }
                return address;
            }
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }

        return null;
    }

    @SuppressLint("HardwareIds")
    static String getAndroidId(Context context) {
        try {
            // If Settings.Secure.getString returns null, the exception from removeWhitespace is
            // caught and null is returned.
            return removeWhitespace(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Throwable t) {
            AnalyticsTracker.logError(t);
            return null;
        }
    }

    // Removes whitespace, '|' and '\' characters
    private static String removeWhitespace(String id) {
        // Stripping '|' stops a part from adding extra separators to the '|'-joined id built in
        // PurchaseManager.getDeviceId.
        return id.replaceAll("\\s|\\|\\\\", "");
    }
}
