package com.obnenor.bkrestore;

import android.os.Environment;

/**
 * The app's cache folders on shared storage, fixed when the class loads.
 */
public class Main {
    public static final String cache_dir = Environment.getExternalStorageDirectory().getPath() + "/Nandroid_Manager/cache";
    public static final String nandroid_cache_dir = cache_dir + "/nandroid";
}
