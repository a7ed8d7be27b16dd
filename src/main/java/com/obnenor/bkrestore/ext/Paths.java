/*
 * Absolute paths of helper files in the app's private files directory; base_path ends in a slash,
 * so for example busybox becomes /data/data/com.obnenor.bkrestore/files/busybox.
 */
package com.obnenor.bkrestore.ext;

public class Paths {
	
	// paths
	public static final String base_path = "/data/data/com.obnenor.bkrestore/files/";
    public static final String flash_image = base_path + "flash_image";
    public static final String tegra_flash_image = base_path + "tegra_flash_image";
    public static final String fix_permissions = base_path + "fix_permissions";
    public static final String busybox = base_path + "busybox";
    public static final String ungzip = base_path + "ungzip";
    
    public static final String yaffsTool = base_path + "yaffstool";
    public static final String reboot = base_path + "reboot";
	
}
