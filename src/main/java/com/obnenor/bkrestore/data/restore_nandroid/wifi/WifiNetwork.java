/*
 * The common view of a saved network, whichever file it came from; the backup WiFi list shows only
 * its SSID.
 */
package com.obnenor.bkrestore.data.restore_nandroid.wifi;

/**
 * One saved network of a backup, read from wpa_supplicant.conf (WPASupplicantData) or from
 * WifiConfigStore.xml (WifiConfigStorageData).
 */
public interface WifiNetwork {
    String getSSID();
}
