/*
 * Builds an XML cache of a dedupe backup index with one line per entry, or streams the entries to
 * a listener. In execute mode, onPreExecute shows a dialog only when the cache file is missing.
 * doInBackground then writes the header, one item element per index line and the closing tag, in
 * that order. onPostExecute hands the cache path to the listener. The listener-only constructor
 * leaves cacheFile null and is used through readDupArchiveForRawListApps, where writeToCache
 * forwards items instead of writing them.
 */
package com.obnenor.bkrestore.async.read;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.DupBackupItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class ListAndCacheDupFileSystemAsync extends AsyncTask<Void, Void, Void>{

	private ListAndCacheTarFileSystemAsync.LoadAndCacheListener listener;
	private Context con;
	private ProgressDialog progressDialog;
	private File cacheFile;
	private String path;
	private FileWriter cacheWriter;
	private ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener rdEntryListener;
	boolean showing;
	
	public ListAndCacheDupFileSystemAsync(Context context, String path, ListAndCacheTarFileSystemAsync.LoadAndCacheListener rdLis) {
		listener = rdLis;
		con = context;
		File f = new File(path);
		// The source file's modification time is part of the cache name, so a changed backup gets
		// a new cache; e.g. index.txt modified at 1500 maps to 1500_index.txt.nmfs.
		cacheFile = new File(Main.nandroid_cache_dir, f.lastModified() +"_"+f.getName() + ".nmfs");
		this.path = path;
	}
	
	public ListAndCacheDupFileSystemAsync(ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener rdLis) {
		// Listener mode leaves context, path and cacheFile unset; the path arrives through
		// readDupArchiveForRawListApps.
		rdEntryListener = rdLis;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
		if(showing)
		progressDialog.dismiss();
		} catch(Exception e) {
			
		}
		// Runs whether the cache was just built or already existed.
		listener.onLoad(cacheFile.getAbsolutePath());
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(con);
		progressDialog.setTitle("Reading backup...");
		progressDialog.setMessage("Please wait while the backup is read, processed, and cached...");
		progressDialog.setCancelable(false);
		if(!cacheFile.exists())
		progressDialog.show();
		// Records whether the dialog was shown, so onPostExecute dismisses only a shown dialog.
		showing = !cacheFile.exists();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if(!isCached()) {
			initCache();
			loadAndCache();
			finishCache();
		}
		return null;
	}

	public void readDupArchiveForRawListApps(String path) {
		this.path = path;
		this.loadAndCache();
	}
	
	
	private void loadAndCache() {
		// blobs live three levels above the index file
		final String base_path = new File(path).getParentFile().getParentFile().getParent()+"/blobs/";
		try {
			BufferedReader buf = new BufferedReader(new FileReader(path));
			// One item object is reused: each line overwrites it, and it is written or handed on
			// before the next line is read.
			DupBackupItem bk = new DupBackupItem();
			String ln;
			while((ln=buf.readLine()) != null) {
				// The format header line is not an entry.
				if(ln.equalsIgnoreCase("dedupe\t2")) 
					continue;
				try {
					bk.set(ln);
					bk.parent_file_path = path;
					// The relative blob path from the index is made absolute under base_path and
					// becomes both the archive path and the real path.
					bk.archivePath = bk.realPath = base_path + bk.archivePath;
					writeToCache(bk);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			buf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeToCache(final BackupItem item) {
		if(rdEntryListener!=null) {
			rdEntryListener.readEntry(item);
			return;
		}
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startTag("", "item");
			serializer.attribute("", "isdir", item.isDir + "");
			// realpath is written only when set, so the attribute can be absent from some items.
			if(item.realPath != null)
				serializer.attribute("", "realpath", item.realPath);
			serializer.attribute("", "archivepath", item.archivePath);
			serializer.attribute("", "rawsize", item.rawSize);
			serializer.attribute("", "date", item.date);
			serializer.attribute("", "path", item.path);
			serializer.attribute("", "lvl", item.lvl+"");
			serializer.attribute("", "parentfilepath", item.parent_file_path);
			serializer.endTag("", "item");
			// endDocument flushes the element into the StringWriter; no XML declaration is written
			// here because startDocument is never called, and the single declaration comes from
			// initCache.
			serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.cacheWriter.write(writer.toString()+"\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	private void finishCache() {
		// initCache leaves the writer null when the cache file could not be opened.
		if(this.cacheWriter == null)
			return;
		try {
			this.cacheWriter.write("</FileSystem>");
			this.cacheWriter.flush();
			this.cacheWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initCache() {
		try {
			this.cacheWriter = new FileWriter(cacheFile);
			this.cacheWriter.write("<?xml version=\"1.0\"?>\n");
			this.cacheWriter.write("<FileSystem>\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean isCached() {
		if(cacheFile.exists()) {
			return true;
		}
		return false;
	}
}
