/*
 * Reads a tar backup and turns each entry into a TarBackupItem that records the backup path it
 * came from. The path prefix picks the source: '@' for several part files read back to back, '$'
 * for a gzip-compressed file, otherwise a plain file. As an AsyncTask, it shows a progress dialog
 * that cannot be cancelled, fills the shared data list in the background, then dismisses the
 * dialog and hands the list to the listener. listContents runs the same scan at once, keeping only
 * entries whose path contains one of the given substrings.
 */
package com.obnenor.bkrestore.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.TarBackupItem;
import com.obnenor.bkrestore.ext.ConcatInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class ListDirectoriesTarAsync extends AsyncTask<Void, Void, Void> {
	
	public static interface ReadTarListener {
		public void onFinishReadDir(List<BackupItem> data);
	}
	
	private ProgressDialog progress;
	private ReadTarListener listener;
	private String filePath;
	private List<BackupItem> data;
	private Context context;
	
	public ListDirectoriesTarAsync(Context context, String path, ReadTarListener listener) {
		this.listener = listener;
		filePath = path;
		data = new ArrayList<BackupItem>();
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		progress = new ProgressDialog(context);
		progress.setTitle("正在读取备份...");
		progress.setMessage("请稍等，正在读取并处理备份...");
		progress.setCancelable(false);
		progress.show();
	}
	
	/**
	 * Reads the five bytes at offset 257, where a ustar header keeps its magic, and compares them
	 * to "ustar" ignoring case. Any exception, such as a missing or too-short file, gives false.
	 */
	public static boolean isTar(String path) {
		try {
			byte[] b = new byte[5];
			InputStream in = new FileInputStream(path);
			in.skip(257);
			in.read(b);
			in.close();
			return new String(b).equalsIgnoreCase("ustar");
		} catch (Exception e) {
			//Whatever the case may be, if it failed then its not a tar so what does it matter right! :D
		}
		
		return false;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			InputStream is;
			if (filePath.startsWith("@")) {
				String filename = filePath.replace("@", "");
				// The parts are separated by a quote, space, quote sequence, so @a" "b gives the
				// two paths a and b.
				String files[] = filename.split("\" \"");
				ConcatInputStream cis = new ConcatInputStream();
				for (int i = 0; i < files.length; i++) {
					// Each part's stream is added together with that file's length.
					cis.addInputStream(new FileInputStream(files[i]), new File(files[i]).length());
				}
				cis.lastInputStreamAdded();
				is = new BufferedInputStream(cis);
			} else if (filePath.startsWith("$")) {
				is = new GZIPInputStream(new BufferedInputStream(new FileInputStream(filePath.replace("$", ""))));
			} else {
				is = new BufferedInputStream(new FileInputStream(filePath));
			}
			
			TarInputStream tis = new TarInputStream(is);
			tis.setDefaultSkip(true);
			
			TarEntry entry;
	
			while ((entry = tis.getNextEntry()) != null) {
				// 'L': GNU long name entry, the real name is in its data
				if (entry.getHeader().linkFlag == 76) {
					// The buffer leaves out the last byte of the long name's data, so a size of
					// 120 reads 119 bytes.
					byte[] buf = new byte[(int)entry.getHeader().size-1];
					tis.read(buf);
					// The long-name entry only carries the name. The entry that follows is the
					// real one, and its path is replaced by that name.
					entry = tis.getNextEntry();
					TarBackupItem e = new TarBackupItem(entry);
					e.parent_file_path = filePath;
					e.updatePath(new String(buf));
					data.add(e);
				} else {
					TarBackupItem e = new TarBackupItem(entry);
					e.parent_file_path = filePath;
					data.add(e);
				}
			}
			tis.close();
		} catch (Exception e) {
			// Failures are only printed. Entries added before the failure stay in data, so the
			// listener still gets a partial list.
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static List<BackupItem> listContents(String filePath, String[] findMe) {
		Log.d("zzz", "Listing contents for: "+filePath);
		List<BackupItem> data = new ArrayList<BackupItem>();
		try {
			InputStream is;
			if (filePath.startsWith("@")) {
				String filename = filePath.replace("@", "");
				String files[] = filename.split("\" \"");
				ConcatInputStream cis = new ConcatInputStream();
				for (int i = 0; i < files.length; i++) {
					cis.addInputStream(new FileInputStream(files[i]), new File(files[i]).length());
				}
				cis.lastInputStreamAdded();
				is = new BufferedInputStream(cis);
			} else if (filePath.startsWith("$")) {
				is = new GZIPInputStream(new BufferedInputStream(new FileInputStream(filePath.replace("$", ""))));
			} else {
				is = new BufferedInputStream(new FileInputStream(filePath));
			}
			
			TarInputStream tis = new TarInputStream(is);
			tis.setDefaultSkip(true);
			
			TarEntry entry;
	
			while ((entry = tis.getNextEntry()) != null) {
				// 'L': GNU long name entry, the real name is in its data
				if (entry.getHeader().linkFlag == 76) {
					byte[] buf = new byte[(int)entry.getHeader().size-1];
					tis.read(buf);
					entry = tis.getNextEntry();
					TarBackupItem e = new TarBackupItem(entry);
					e.parent_file_path = filePath;
					e.updatePath(new String(buf));
					
					if (canAdd(findMe, e.path)) {
						data.add(e);
					}
				} else {
					TarBackupItem e = new TarBackupItem(entry);
					e.parent_file_path = filePath;
					if (canAdd(findMe, e.path)) {
						data.add(e);
					}
				}
			}
			tis.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the async path, any failure here returns null rather than the entries read so
			// far.
			return null;
		}
		
		return data;
	}
	
	static boolean canAdd(String findMe[], String path) {
		// A null filter keeps every entry. An empty array keeps none. A path is kept if it
		// contains any one substring.
		if (findMe == null) return true;
		
		for (String CMME : findMe) {
			if (path.contains(CMME)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
    protected void onPostExecute(Void result) {
		if (progress != null && progress.isShowing()) {
			try {
				// Exceptions from dismiss are ignored, so the listener below is still called.
				progress.dismiss();
			} catch (Exception e) {}
		}
		listener.onFinishReadDir(data);
    }
    

}
