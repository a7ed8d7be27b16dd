/*
 * Constant names identifying three caches: app data, compressed backups and ASEC keys.
 */
package com.obnenor.bkrestore.ext;

public class CacheName {
	
    // cache names
    public static final String APPS_DATA_CACHE_NAME = "apps5";
    public static final String COMPRESSED_BACKUP = "compressed_bk5";
    public static final String ASEC_KEY_CACHE_NAME = "ASEC_KEY";
    
}
