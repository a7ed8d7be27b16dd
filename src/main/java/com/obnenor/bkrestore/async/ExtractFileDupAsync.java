/*
 * Copies a file to a named target inside an output directory by running cat with a redirect in a
 * root shell. extract does this synchronously, and the task form does it in doInBackground and
 * passes the target path to the ExtractListener in onPostExecute.
 */
package com.obnenor.bkrestore.async;

import android.os.AsyncTask;

import com.obnenor.bkrestore.interfaces.ExtractListener;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;

public class ExtractFileDupAsync extends AsyncTask<Void, Void, String> {

	private String in_file;
	private String out_file;
	private String fname;
	private ExtractListener listener;
	
	public ExtractFileDupAsync(String in_file, String out_file, String fname, ExtractListener listener){
		this.in_file = in_file;
		this.out_file = out_file;
		this.fname = fname;
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return extract(in_file, out_file, fname);
	}
	
	public static String extract(String in_file, String out_file, String fname){
		
		// out_file is the destination directory and fname the file name inside it.
		File f = new File(new File(out_file), fname);
		
		CommandCapture cmd = new CommandCapture(0, "cat "+shellQuote(in_file)+" > "+shellQuote(f.getAbsolutePath()));
		
		try {
			RootTools.getShell(true).add(cmd).waitForFinish(10000000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The target path is returned even if the copy failed or timed out; failures are only
		// printed.
		return f.getAbsolutePath();
	}
	
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	@Override
	protected void onPostExecute(String result) {
		listener.onExtractFinish(result);
	}
}
