package com.taldalio.mikucare.libs.utils;

/**
 * Super simple utility class to filter out some obviously unwanted characters out of a SSID.
 */
public class WifiFilterUtil {

    /**
     * Null and empty input are returned unchanged. Only one trailing band tag is stripped per
     * suffix, and " 5GHz" is checked before "-5G".
     */
    public static String filter(String ssid) {
        // We only accept ssid if it's not already null and actually has some content.
        if (ssid != null && ssid.length() > 0) {
            // Parse out the quotes around the SSID (example input: "MY_WIFI").
            ssid = ssid.replaceAll("^\"|\"$", "");

            // Filter out the 5G tags.
            ssid = removeTail(ssid, " 5GHz");
            ssid = removeTail(ssid, "-5G");
        }

        // Return the filtered value.
        return ssid;
    }

    /**
     * Removes the suffix once if present; "Home-5G-5G" becomes "Home-5G".
     */
    private static String removeTail(String ssid, String tail) {
        if (ssid.endsWith(tail)) {
            return ssid.substring(0, ssid.length() - tail.length());
        } else {
            return ssid;
        }
    }
}
