/*
 * Zips every file of a backup on a background thread into a single archive, named after the
 * backup's root folder, in the given directory. onPreExecute shows a dialog with two progress bars
 * and a cancel button. doInBackground streams each file into its own zip entry and publishes the
 * file name, the file percent and the overall percent, which onProgressUpdate writes into the
 * dialog. On cancel or on error the partial zip is deleted.
 */
package com.obnenor.bkrestore.async;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.ext.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressBackupAsync extends AsyncTask<Void, String, Void> {

	private Context c;
	private Backup backup;
	private String path;
	private View v;
	private AlertDialog d;
	
	public CompressBackupAsync(Backup bk, Context c, String path){
		this.backup = bk;
		this.c = c;
		this.path = path;
		// Inflated once, so that onPreExecute and onProgressUpdate work on the same view, which
		// holds both bars.
		this.v = LayoutInflater.from(c).inflate(R.layout.two_progress_layout, null);
	}

	@Override
	protected void onPostExecute(Void result) {
		if (d != null && d.isShowing())
			try {d.dismiss();} catch (Exception e) {}
	}

	@Override
	protected void onPreExecute() {
		AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setTitle(c.getResources().getString(R.string.compressing) + " " + backup.getTitle());
		b.setCancelable(false);
		b.setView(v);
		b.setMessage("");
		d = b.create();
		d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		d.setButton(DialogInterface.BUTTON_NEGATIVE, c.getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel(true) makes isCancelled true, which the copy loop checks after each
				// buffer.
				cancel(true);
			}
		});
		
		d.show();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// values are the file name, the file percent and the overall percent as strings, in the
		// order doInBackground publishes them.
		d.setMessage(values[0]);
		((ProgressBar)v.findViewById(R.id.progressBar1)).setProgress(Integer.parseInt(values[1]));
		((ProgressBar)v.findViewById(R.id.progressBar2)).setProgress(Integer.parseInt(values[2]));
	}

	@Override
	protected Void doInBackground(Void... params) {
		File f = null;
		try{
			long fin = 0;
			long ftotal = 0;
			f = new File(path, backup.getRoot().getName() + ".zip");
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			File[] files = backup.getFiles();
			// A first pass adds up all the sizes, so that the overall bar is scaled over the whole
			// backup.
			for (File file : files){
				ftotal += file.length();
			}
			
			byte[] buffer = new byte[2048];
			
			for (File file : files){
				long total = file.length();
				long rin = 0;
				int newproc = 0;
				int proc = 0;
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				ZipEntry entry = new ZipEntry(file.getName());
				zos.putNextEntry(entry);
		        int read = 0;
		        // Cancellation is checked for each 2048-byte buffer; the stream is still closed,
		        // and the loops for the remaining files end at once.
		        while ((read = in.read(buffer)) != -1 && !isCancelled()) {
		        	zos.write(buffer, 0, read);
		        	rin += read;
		        	fin += read;
		        	// Example: 512 of 2048 bytes read gives 25. A new value is published only when
		        	// the whole-number percent rises, so there are at most 100 updates per file.
		        	newproc = (int)(rin*100L/total);
		        	if (newproc > proc){
		        		proc = (int)(rin*100L/total);
		        		// Overall percent, for example 3000 of 12000 bytes done across all files
		        		// gives 25.
		        		publishProgress(new String[]{file.getName(), "" + proc, "" + ((fin*100L)/ftotal)});
		        	}
		        }
		        in.close();
			}
			zos.close();
			// The zip is closed before it is deleted, so a cancelled run leaves no partial
			// archive.
			if (isCancelled()){
				f.delete();
			}
		} catch (Exception e){
			e.printStackTrace();
			AppLogger.log(e);
			// Any failure deletes the partly written zip after logging the error through
			// AppLogger.
			if (f != null){
				f.delete();
			}
		}
		return null;
	}
}
