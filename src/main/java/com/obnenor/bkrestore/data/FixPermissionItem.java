/*
 * Holds one app's row in the fix-permissions list: which app it is, whether the user picked it,
 * and the progress status the fixer sets.
 */
package com.obnenor.bkrestore.data;

import java.io.Serializable;

/**
 * An installed app offered for fixing permissions; path is its APK (ApplicationInfo.sourceDir).
 */
public class FixPermissionItem implements Serializable {

	public String name;
	public String pkg;
	public String path;
	public boolean selected;
	/** 0 waiting, 1 fixed, 2 failed (see error), 3 fixing. */
	public int status;
	public String error;

	/**
	 * An app whose APK lies under /system.
	 */
	public boolean isSystemApp() {
		// A null path counts as not a system app.
		return path != null && path.startsWith("/system");
	}
}
