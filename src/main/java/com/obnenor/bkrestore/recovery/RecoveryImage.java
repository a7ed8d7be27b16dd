/*
 * Plain data holder for one recovery image's properties, filled in by callers, with a nested
 * record of its partition.
 */
package com.obnenor.bkrestore.recovery;

public class RecoveryImage {

	public String recovery_partition;
	public String default_prop;
	public String build_date;
	public String recovery_type;
	public String device;
	public String model;
	public String android_ver;
	public String sdk;

	public String path;

	public RecoveryPartition part = new RecoveryPartition();

	public String getName() {
		// Gives the text after the last slash, or the whole path when it has none; path must be
		// set first.
		String name = path.substring(path.lastIndexOf("/") + 1, path.length());
		return name;
	}

	public static class RecoveryPartition {
		public String realPath;
		public String type;
		public String device1;
		public String device2;
	}
}
