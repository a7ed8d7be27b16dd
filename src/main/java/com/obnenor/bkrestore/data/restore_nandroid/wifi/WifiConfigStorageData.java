package com.obnenor.bkrestore.data.restore_nandroid.wifi;

/**
 * Declares no fields or methods, so it carries no state of its own.
 */
public class WifiConfigStorageData {
}
