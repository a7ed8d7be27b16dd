/*
 * Downloads a file from a URL on a background thread to recovery.img in Main.cache_dir, reporting
 * percent progress to the listener as it goes. isRunning is true from the start of doInBackground
 * until onPostExecute. onComplete gets the path and the error text, which stays null unless an
 * exception was caught. Once the task is cancelled, the listener gets nothing.
 */
package com.obnenor.bkrestore.async;

import android.os.AsyncTask;
import android.util.Log;

import com.obnenor.bkrestore.Main;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileAsync extends AsyncTask<Void, Double, Boolean> {

	public boolean isRunning;
	private String file_url;
	private String download_path;
	private String error;
	private DownloadFileListener listener;
	
	public interface DownloadFileListener{
		public void updateProgress(int progress);
		public void onComplete(String download_path, String error);
	}
	
	public DownloadFileAsync(String u, DownloadFileListener l){
		this.file_url = u;
		this.listener = l;
		this.download_path = Main.cache_dir + "/recovery.img";
	}
	
	@Override
	protected Boolean doInBackground(Void... f_url) {
	    isRunning = true;
		try {
	        URL url = new URL(file_url);
	        URLConnection connection = url.openConnection();
	        connection.connect();
	        // getContentLength returns -1 when the server sends no length, and then the
	        // percentages below come out negative.
	        double fileLength = connection.getContentLength();
	        InputStream input = new BufferedInputStream(url.openStream());
	        OutputStream output = new FileOutputStream(download_path);
	        byte data[] = new byte[1024];
	        double total = 0;
	        int count;
	        while ((count = input.read(data)) != -1) {
	            total += count;

	            output.write(data, 0, count);
	            // Example: 512000 of 1024000 bytes gives 50.0, which onProgressUpdate truncates to
	            // an int.
	            publishProgress((total*100.0/fileLength));
	        }

	        output.flush();
	        output.close();
	        input.close();
	        return true;
	    } catch (Exception e) {
	        e.printStackTrace();
            Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
            // The Boolean result is not passed to the listener, so this error text is the only
            // sign of failure that onComplete receives.
            error = e.getLocalizedMessage();
            return false;
	    }
	}
	
	@Override
	protected void onProgressUpdate(Double... values) {
		if (!isCancelled())
			listener.updateProgress(values[0].intValue());
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
	    isRunning = false;
		if (!isCancelled()){
			listener.onComplete(download_path, error);
		}
	}
}
