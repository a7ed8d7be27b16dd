/*
 * A plain holder of four public strings; every field stays null until something sets it.
 */
package com.obnenor.bkrestore.data;

/**
 * A recovery image offered for download: file name, MD5 to check it against, its address and the
 * folder it is listed in.
 */
public class DownloadItem {

	public String name;
	public String md5;
	public String url;
	public String folder;
}
