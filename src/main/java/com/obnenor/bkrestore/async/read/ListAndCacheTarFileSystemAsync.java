/*
 * Lists the entries of a tar backup and either caches them as XML lines in a .nmfs file or passes
 * each one to a listener; the backup can be plain, gzip, split or made of several archives. In
 * execute mode, the background thread runs initCache, loadAndCache and finishCache in that order,
 * skipping all three when the cache file already exists. It then reports the cache path through
 * LoadAndCacheListener, which the dedupe and yaffs listers use as well. loadAndCache picks an
 * input stream from the path's prefix, and read walks the tar headers, turning each kept entry
 * into a BackupItem for writeToCache.
 */
package com.obnenor.bkrestore.async.read;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.TarBackupItem;
import com.obnenor.bkrestore.ext.ConcatInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.xmlpull.v1.XmlSerializer;

public class ListAndCacheTarFileSystemAsync extends AsyncTask<Void, Void, Void> {
	private Context context;
	private LoadAndCacheListener listener;
	private String path;
	private ProgressDialog progressDialog;
	private File cacheFile;
	private StringBuilder error;
	private FileWriter cacheWriter;
	private ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener rdEntryListener;
	boolean showing;
	
	public ListAndCacheTarFileSystemAsync(Context context, String path, LoadAndCacheListener rdLis) {
		this.listener = rdLis;
		this.context = context;
		File f = new File(path);
		// Uses the same cache naming as the other listers: modification time, underscore, file
		// name, then .nmfs.
		cacheFile = new File(Main.nandroid_cache_dir, (f.lastModified() +"_"+f.getName() + ".nmfs"));
		this.path = path;
	}
	
	public ListAndCacheTarFileSystemAsync(ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener rdLis) {
		// Listener mode leaves context, path and cacheFile unset; readTarArchiveForRawListApps
		// supplies the path, and writeToCache forwards each item to the listener.
		rdEntryListener = rdLis;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
		if(showing)
		this.progressDialog.dismiss();
		} catch(Exception e) {
			
		}
		this.listener.onLoad(cacheFile.getAbsolutePath());
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(this.context);
		progressDialog.setTitle("Reading backup...");
		progressDialog.setMessage("Please wait while the backup is read, processed, and cached...");
		progressDialog.setCancelable(false);
		if(!cacheFile.exists())
		progressDialog.show();
		// Lets onPostExecute dismiss only a dialog that was actually shown.
		showing = !cacheFile.exists();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if (!this.isCached()) {
			this.initCache();
			this.loadAndCache();
			this.finishCache();
		}
		return null;
	}

	/**
	 * Called on the UI thread from onPostExecute with the absolute cache file path, whether the
	 * cache was just built or already existed.
	 */
	public interface LoadAndCacheListener {
		public void onLoad(String cacheFilePath);
	}

	public void readTarArchiveForRawListApps(final String path) {
		this.path = path;
		this.loadAndCache();
	}
	
	
	private void loadAndCache() {
		final String archive = this.path;
		try {
			InputStream is;
			if (archive.startsWith("@")) {
				// split archive: parts are read as one continuous stream
				String sr[] = archive.replace("@", "").split("\" \"");
				final ConcatInputStream concatInputStream = new ConcatInputStream();
				for(final String fl : sr)
					concatInputStream.addInputStream(new FileInputStream(fl), new File(fl).length());
					// The for has no braces and covers only the add line, so this call and the
					// next line run once, after all parts are added.
					concatInputStream.lastInputStreamAdded();
					is = new BufferedInputStream(concatInputStream);
			} else if (archive.startsWith("$")) {
				is = new GZIPInputStream(new BufferedInputStream(new FileInputStream(archive.replace("$", ""))));
			} else if (archive.startsWith("||")) {
				// separate archives: each is read on its own, then a root folder entry is added
				String sr[] = archive.replace("||", "").split("\" \"");
				for(final String sr_ : sr) {
					try {
					is = new BufferedInputStream(new FileInputStream(sr_));
					// Each archive is read with its own path, so its entries record that archive
					// as parent_file_path.
					this.read(is, sr_);
					} catch(IOException e) {
						e.printStackTrace();
						// If one archive cannot be read, the method returns before the root folder
						// entry is written.
						return;
					}
				}
				final File f = new File(sr[0]);
				
				
				final BackupItem bk = new BackupItem();
				bk.isDir = true;
				bk.archivePath = "/";
				// The root name is the first archive's name up to its first dot; e.g.
				// /s/data.ext4.tar gives /data.
				bk.path = ("/") + f.getName().substring(0, f.getName().indexOf('.')) ;
				bk.date = "";
				bk.rawSize = "0";
				bk.parent_file_path = "/";
				bk.initLvl();
				writeToCache(bk);
				
				
				
				
				// Returns here so the shared read call below is not reached, since no single
				// stream was built.
				return;
			} else {
				is = new BufferedInputStream(new FileInputStream(archive));
			}

			this.read(is, archive);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}





	/**
	 * Walks tar headers until getNextEntry returns null; one TarBackupItem is reused and is
	 * written or handed on for each entry.
	 */
	private void read(final InputStream is, final String archive) throws IOException {
		TarInputStream tarIn;
		tarIn = new TarInputStream(is);
		TarBackupItem bk = new TarBackupItem();
		tarIn.setDefaultSkip(true);
		do {
			TarEntry entry = tarIn.getNextEntry();
			if (entry == null)
				break;
			if (entry.getHeader().linkFlag == 'L') { // Long-Link checking
				// An L entry carries the following entry's long name as its data. One byte less
				// than its size is read, leaving out the name's terminating NUL. The real entry is
				// then fetched, and its path is replaced by that name.
				byte[] buffer = readLongName(tarIn, entry.getHeader().size - 1);
				entry = tarIn.getNextEntry();
				bk.init(entry);
				bk.parent_file_path = archive;
				bk.updatePath(new String(buffer));
				writeToCache(bk);
			} else if (entry.getHeader().linkFlag != 'x') { // skip extended headers
				bk.init(entry);
				bk.parent_file_path = archive;
				writeToCache(bk);
			}
		} while (true);
		// Reached only at the end of the archive; an IOException from reading a header propagates
		// to the caller instead.
		tarIn.close();
	
	
	}

	/**
	 * Reads up to length bytes in chunks of at most 8192 and stops early at end of stream, so the
	 * result can be shorter; length 0 yields an empty array, and e.g. length 119 takes one request
	 * for 119 bytes.
	 */
	private static byte[] readLongName(final InputStream in, final long length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid long name size: " + length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		long remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, (int) Math.min(chunk.length, remaining));
			if (n < 0)
				break;
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	
	/**
	 * Each item becomes one self-contained element on its own line, between the header from
	 * initCache and the closing tag from finishCache.
	 */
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
			// realpath is optional in the cache; the other attributes are always written.
			if(item.realPath != null)
				serializer.attribute("", "realpath", item.realPath);
			serializer.attribute("", "archivepath", item.archivePath);
			serializer.attribute("", "rawsize", item.rawSize);
			serializer.attribute("", "date", item.date);
			serializer.attribute("", "path", item.path);
			serializer.attribute("", "lvl", item.lvl+"");
			serializer.attribute("", "parentfilepath", item.parent_file_path);
			serializer.endTag("", "item");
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
		try {
			this.cacheWriter.write("</FileSystem>");
			this.cacheWriter.flush();
			this.cacheWriter.close();
		} catch (Exception e) {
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
