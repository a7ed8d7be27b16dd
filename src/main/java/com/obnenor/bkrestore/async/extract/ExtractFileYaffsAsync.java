/*
 * Extracts one file from a yaffs image by running the bundled yaffstool through a root shell and
 * redirecting its output to path/fname. Both the task and the static extractFile refuse a name
 * that would climb above path. The task reports failure to its ExtractListener, while extractFile
 * returns the target path even when the shell call throws.
 */
package com.obnenor.bkrestore.async.extract;

import android.os.AsyncTask;

import com.obnenor.bkrestore.interfaces.ExtractListener;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

public class ExtractFileYaffsAsync extends AsyncTask<Void,Void,String>{
	private String path;
	private String yaff;
	private ExtractListener listener;
	private String file;
	private String fname;
	
	public ExtractFileYaffsAsync(String path, String yaff, String file, String fname, ExtractListener listener) {
		this.path = path;
		this.listener = listener;
		this.yaff = yaff;
		this.file = file;
		this.fname = fname;
	}

	@Override
	protected String doInBackground(Void... params) {
		// A rejected name returns the empty string, which is not null and so reaches onError.
		if (!staysInside(fname))
			return "";
		CommandCapture cmd = new CommandCapture(0,"/data/data/com.obnenor.bkrestore/files/yaffstool -f "+quote(yaff)+" -x "+quote(file)+" > "+quote(path+"/"+fname));
		try {
			RootTools.getShell(true).add(cmd).waitForFinish(10000000);
		} catch (Exception e) {e.printStackTrace(); return String.valueOf(e);}	
		return null;
	}
	public static String extractFile(String path, String yaff, String file, String fname){
		if (!staysInside(fname))
			return "";
		CommandCapture cmd = new CommandCapture(0,"/data/data/com.obnenor.bkrestore/files/yaffstool -f "+quote(yaff)+" -x "+quote(file)+" > "+quote(path+"/"+fname));
		try {
			RootTools.getShell(true).add(cmd).waitForFinish(10000000);
		} catch (Exception e) {}
		return path+"/"+fname;
	}
	
	// wraps a value in single quotes so the root shell takes it literally
	private static String quote(String s){
		// Example: it's becomes 'it'\''s', which closes the quote, adds an escaped quote and
		// reopens it.
		return "'"+String.valueOf(s).replace("'", "'\\''")+"'";
	}
	
	// true when a relative name never climbs above the folder it is appended to
	private static boolean staysInside(String name){
		if (name == null)
			return false;
		int depth = 0;
		for (String part : name.split("/")){
			if (part.equals("..")){
				if (--depth < 0)
					return false;
			}else if (part.length() > 0 && !part.equals("."))
				depth++;
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (result!=null)
			listener.onError(result);
		else
			listener.onExtractFinish(path+"/"+fname);
	}
	
}
