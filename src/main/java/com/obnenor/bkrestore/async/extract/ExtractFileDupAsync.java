package com.obnenor.bkrestore.async.extract;

import android.os.AsyncTask;

import com.obnenor.bkrestore.interfaces.ExtractListener;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;

/**
 * Copies one file out of a dup backup with a root cat; the returned path goes to onExtractFinish
 * unchanged.
 */
public class ExtractFileDupAsync extends AsyncTask<Void,Void,String>{
	private String in_file;
	private String out_file;
	private String fname;
	private ExtractListener listener;
	public ExtractFileDupAsync(String in_file, String out_file, String fname, ExtractListener listener) {
		this.in_file = in_file;
		this.out_file = out_file;
		this.fname = fname;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		return extract(in_file,out_file,fname);
	}
	
	public static String extract(String in_file,String out_file, String fname){
		// A name that climbs above out_file is refused before any shell command runs, and the
		// empty string is returned.
		if (!staysInside(fname))
			return "";
		File f = new File(new File(out_file),fname);
		CommandCapture cmd = new CommandCapture(0,"busybox cat "+quote(in_file)+" > "+quote(f.getAbsolutePath()));
		try {
			// On a shell failure the result is the empty string.
			RootTools.getShell(true).add(cmd).waitForFinish(10000000);
		} catch (Exception e) {e.printStackTrace(); return "";}
		return f.getAbsolutePath();
	}
	
	// wraps a value in single quotes so the root shell takes it literally
	private static String quote(String s){
		// Example: it's becomes 'it'\''s'; a null argument becomes 'null'.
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
		if (result.length() == 0)
			listener.onError(result);
		else
			listener.onExtractFinish(result);
	}
	
}
