/*
 * Finds one named entry in a tar archive, which may be a plain file, a gzip file or several files
 * read as one stream, writes it into the cache folder, then copies it to the target folder with a
 * root shell cp. extractFile does the work and returns the target path, or the empty string on a
 * rejected name, a missing entry or an exception. The task wraps it and reports to an
 * ExtractListener.
 */
package com.obnenor.bkrestore.async.extract;

import android.os.AsyncTask;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.ext.ConcatInputStream;
import com.obnenor.bkrestore.interfaces.ExtractListener;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class ExtractFileTarAsync extends AsyncTask<Void,Void,String>{
	private String output_path;
	private String tar;
	private String file;
	private String fname;
	private boolean isOpen;
	private ExtractListener listener;
	
	public ExtractFileTarAsync(String output_path, String tar, String file, String fname, boolean isOpen, ExtractListener listener) {
		this.output_path = output_path;
		this.listener = listener;
		this.tar = tar;
		this.file = file;
		this.fname = fname;
		this.isOpen = isOpen;
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = extractFile(output_path, tar, file, fname);
		// Success becomes null and failure keeps the empty string, which onPostExecute then passes
		// to onError.
		if (result.length() == 0)
			return result;
		return null;
	}
	
	public static String extractFile(String path,String tar, String file, String fname){
		boolean isOpen = false;
		boolean found = false;
		// When the target is the cache folder itself, the cache copy is the result, so it must not
		// be deleted afterwards.
		if (path.equalsIgnoreCase(Main.cache_dir)){
			isOpen = true;
		}
		if (!staysInside(fname))
			return "";
		try{
			InputStream is;
			if (tar.startsWith("@")){
				// A leading @ lists parts separated by quote, space, quote; for example @a.tar"
				// "b.tar splits into a.tar and b.tar, which are added in that order with their
				// lengths.
				String ss[] = tar.substring(1).split("\" \"");
				ConcatInputStream cin = new ConcatInputStream();
				for(String fl : ss){
					cin.addInputStream(new FileInputStream(fl), new File(fl).length());
				}
				cin.lastInputStreamAdded();
				is = new BufferedInputStream(cin);
			}else if (tar.startsWith("$")){
				is = new GZIPInputStream(new BufferedInputStream(new FileInputStream(tar.replace("$",""))));
			}else
				is = new BufferedInputStream(new FileInputStream(tar));
			TarInputStream tis = new TarInputStream(is);
			tis.setDefaultSkip(true);
			TarEntry entry;
			while((entry = tis.getNextEntry())!=null) {
				// 120 ('x') marks a pax extended header entry
				if (entry.getHeader().linkFlag != 120){
					// Names must match exactly, and the loop stops after the first match, so later
					// entries with the same name are ignored.
					if (entry.getName().equals(file)) {
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(Main.cache_dir+"/"+fname));
						byte[] data = new byte[2048];
						int count;
						while ((count = tis.read(data)) != -1){
							bos.write(data, 0, count);
						}
						bos.flush();
						bos.close();
						Command c = new Command(0,"busybox cp "+quote(Main.cache_dir+"/"+fname)+" "+quote(path+"/"+fname)){
							@Override
							public void output(int id, String line) {}
						};
						// Waits for cp to finish before the cache copy may be deleted.
						RootTools.getShell(true).add(c).waitForFinish();
						if (!isOpen)
							new File(Main.cache_dir+"/"+fname).delete();
						found = true;
						break;
					}
				}
	        }
	        tis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// When no entry matched and nothing was written, the result is the empty string.
		if (!found)
			return "";
		return path+"/"+fname;
	}
	
	// wraps a value in single quotes so the root shell takes it literally
	private static String quote(String s){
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
		// doInBackground returns null on success, so this reports onExtractFinish; otherwise onError.
		if (result!=null)
			listener.onError(result);
		else
			listener.onExtractFinish(output_path+"/"+fname);
	}
}
