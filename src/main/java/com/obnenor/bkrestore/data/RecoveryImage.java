/*
 * Describes a recovery image: its build properties, the partition it targets and its file path.
 */
package com.obnenor.bkrestore.data;

public class RecoveryImage {
	public String	build_date;
	public String	model;
	public String	device;
	public String	android_ver;
	public String	sdk;
	public String	default_prop;
	public String	recovery_type;
	public String	recovery_partition;

	public static class RecoveryPartition{
		public String	realPath;
		public String	type;
		public String	device1;
		public String	device2;
	}

	public RecoveryPartition	part = new RecoveryPartition();
	public String	path;


	public String getName(){
		// Returns the text after the last slash, so "/sdcard/img/rec.img" gives "rec.img". With no
		// slash, lastIndexOf is -1 and the whole path is returned. The path must not be null.
		String name = path.substring(path.lastIndexOf("/")+1,path.length());
		return name;
	}
}
