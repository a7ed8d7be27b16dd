/*
 * Builds a directory entry that leads one level up, or back to the backup list from the root.
 */
package com.obnenor.bkrestore.data;

public class RootItem extends BackupItem {

	public RootItem(String path) {
		if (path.equalsIgnoreCase("/")) {
			this.path = "<备份文件列表>";
			this.isDir = true;
		} else {
			// Drops the trailing slash, then the last segment: "/data/app/" becomes "/data".
			path = path.substring(0, path.lastIndexOf("/"));
			this.path = path.substring(0, path.lastIndexOf("/"));
			this.isDir = true;
		}
	}

	@Override
	public String getName() {
		return this.path.equalsIgnoreCase("<备份文件列表>") ? "<返回到备份文件列表>" : "<上级目录>";
	}

}
