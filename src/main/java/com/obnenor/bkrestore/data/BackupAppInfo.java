/*
 * Serializable record of one backed-up app: its identity, the version now installed and the
 * restore choices the user makes. Its public fields are read and changed directly by the restore
 * dialogs, with no accessors in between.
 */
package com.obnenor.bkrestore.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BackupAppInfo implements Serializable {
	public boolean	restore;
	public String	file;
	public String	path;
	public boolean	isSystem;
	public String	version;
	public String	pkg_name;
	public String	name;
	public int		restore_type;
	public List<RestoreItem>	restore_files;
	public String	installed_version;
	
	
	public boolean isInstalled(){
		// Null counts as installed. Only the text "not installed", in any letter case, marks the
		// app as absent, and the constructor starts every instance in that state.
		return (installed_version == null || !installed_version.equalsIgnoreCase("not installed"));
	}
	
	/**
	 * A new entry starts unselected, with no restore items and restore_type -1, until a dialog
	 * records a choice.
	 */
	public BackupAppInfo(String _pkg,String _version,boolean _isSys,String _name){
		isSystem = _isSys;
		name = _name;
		pkg_name = _pkg;
		version = _version;
		installed_version = "Not Installed";
		restore = false;
		restore_files = new ArrayList<RestoreItem>();
		restore_type = -1;
	}

	public String toString(){
		return name+" "+pkg_name+" "+version;
	}


	public String	  original_path;
}
