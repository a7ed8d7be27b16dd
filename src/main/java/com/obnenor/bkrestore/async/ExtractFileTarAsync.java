/*
 * Pulls one member out of a tar archive into a file under an output directory, using tar -O in a
 * root shell. In the task form, doInBackground returns null on success or an error text, and
 * onPostExecute routes that to onError or onExtractFinish. extractFile runs the same extraction
 * synchronously but returns the target path without any error check.
 */
package com.obnenor.bkrestore.async;

import android.os.AsyncTask;

import com.obnenor.bkrestore.interfaces.ExtractListener;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

public class ExtractFileTarAsync extends AsyncTask<Void, Void, String> {

	private String output_path;
	private String tar;
	private String file;
	private String fname;
	private ExtractListener listener;
	
	public ExtractFileTarAsync(String output_path, String tar, String file, String fname, ExtractListener listener){
		this.output_path = output_path;
		this.listener = listener;
		this.tar = tar;
		this.file = file;
		this.fname = fname;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// -O writes the member to stdout, which the redirect saves as output_path/fname. The
		// member name must match the archive entry exactly, e.g. "/system/build.prop".
		CommandCapture cmd = new CommandCapture(0, "tar -O --extract --file="+shellQuote(tar)+" "+shellQuote(file)+" > "+shellQuote(output_path+"/"+fname));
		
		try {
			int exit = RootTools.getShell(true).add(cmd).exitCode(10000000);
			if(exit != 0){
				return "tar exited with code "+exit;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
		
		return null;
	}
	
	public static String extractFile(String path, String tar, String file, String fname){
		CommandCapture cmd = new CommandCapture(0, "tar -O --extract --file="+shellQuote(tar)+" "+shellQuote(file)+" > "+shellQuote(path+"/"+fname));
		
		try {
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
		// Any non-null result is an error message, so success is reported only when doInBackground
		// returned null.
		if(result != null){
			listener.onError(result);
			return;
		}
		
		listener.onExtractFinish(output_path+"/"+fname);
	}

}
