/*
 * Pulls one file out of a yaffs2 image into a file under an output directory, using yaffstool in a
 * root shell. The task form returns null or an error text from doInBackground, and onPostExecute
 * sends it to onError or onExtractFinish. extractFile runs the same command synchronously and
 * returns the target path.
 */
package com.obnenor.bkrestore.async;

import android.os.AsyncTask;

import com.obnenor.bkrestore.interfaces.ExtractListener;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

public class ExtractFileYaffsAsync extends AsyncTask<Void, Void, String> {

	private String path;
	private String yaff;
	private String file;
	private String fname;
	private ExtractListener listener;
	
	public ExtractFileYaffsAsync(String path, String yaff, String file, String fname, ExtractListener listener){
		this.path = path;
		this.listener = listener;
		this.yaff = yaff;
		this.file = file;
		this.fname = fname;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// Only what yaffstool writes to stdout ends up in path/fname, through the redirect.
		CommandCapture cmd = new CommandCapture(0, "yaffstool -f "+shellQuote(yaff)+" -x "+shellQuote(file)+" > "+shellQuote(path+"/"+fname));
		
		try {
			int exit = RootTools.getShell(true).add(cmd).exitCode(10000000);
			if (exit != 0) {
				return "yaffstool exited with code " + exit;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
		
		return null;
	}
	
	public static String extractFile(String path, String yaff, String file, String fname){
		CommandCapture cmd = new CommandCapture(0, "yaffstool -f "+shellQuote(yaff)+" -x "+shellQuote(file)+" > "+shellQuote(path+"/"+fname));
		
		try {
			// Exceptions and non-zero exits are both ignored here, so callers get path/fname
			// whether or not it was written.
			RootTools.getShell(true).add(cmd).waitForFinish(10000000);
		} catch (Exception e) {
			
		}
		
		return path+"/"+fname;
	}
	
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(result != null){
			listener.onError(result);
			return;
		}
		
		listener.onExtractFinish(path+"/"+fname);
	}

}
