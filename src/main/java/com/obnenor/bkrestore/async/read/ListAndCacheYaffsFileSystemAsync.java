/*
 * Lists a yaffs image by running an external tool through a root shell, then either caches each
 * reported path as an XML line or passes it to a listener. doInBackground writes the header,
 * collects the tool's output and writes the closing tag. It then deletes the cache file if the
 * command could not be run, so a missing cache means the image is listed again next time. Each
 * output line arrives through the Command's output callback and goes straight to writeToCache.
 */
package com.obnenor.bkrestore.async.read;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.YaffsBackupItem;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Generates a cache file ( *.nmfs ) that contains xml representation of
 * the whole backup archive tree in the nandroid cache folder. This
 * is used when the backup is of archive type yaffs.
 *
 */
public class ListAndCacheYaffsFileSystemAsync extends AsyncTask<Void, Void, Void> {

    private ListAndCacheTarFileSystemAsync.LoadAndCacheListener listener;
    private Context con;
    private ProgressDialog progressDialog;
    private File cacheFile;
    private String path;
    private FileWriter cacheWriter;
    private ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener rdEntryListener;
    private boolean showing;
    /**
     * Set only when running the command throws; per-line parse errors do not set it.
     */
    private boolean loadFailed;

    public ListAndCacheYaffsFileSystemAsync(Context context, String path, ListAndCacheTarFileSystemAsync.LoadAndCacheListener rdLis) {
        listener = rdLis;
        con = context;
        File f = new File(path);
        // e.g. system.img modified at 1500 maps to 1500_system.img.nmfs, so a changed image gets a
        // fresh cache.
        cacheFile = new File(Main.nandroid_cache_dir, f.lastModified() + "_" + f.getName() + ".nmfs");
        this.path = path;
    }

    public ListAndCacheYaffsFileSystemAsync(ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener rdLis) {
        // Listener mode leaves context, path and cacheFile unset; readYaffsArchiveForRawListApps
        // supplies the path, and writeToCache forwards each item.
        rdEntryListener = rdLis;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            if (showing)
                progressDialog.dismiss();
        } catch (Exception e) {

        }
        listener.onLoad(cacheFile.getAbsolutePath());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(con);
        progressDialog.setTitle("Reading backup...");
        progressDialog.setMessage("Please wait while the backup is read, processed, and cached...");
        progressDialog.setCancelable(false);
        if (!cacheFile.exists())
            progressDialog.show();
        // Lets onPostExecute dismiss only a dialog that was shown.
        showing = !cacheFile.exists();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!isCached()) {
            initCache();
            loadAndCache();
            finishCache();
            // Deletion happens only after finishCache has closed the writer.
            if (loadFailed)
                cacheFile.delete();
        }
        return null;
    }

    public void readYaffsArchiveForRawListApps(String path) {
        this.path = path;
        this.loadAndCache();
    }

    private void loadAndCache() {
        final String archive = path;
        // escape characters that are special inside double quotes in the shell
        final String quotedArchive = archive.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")
                .replace("`", "\\`");
        try {
            // The path is wrapped in double quotes, so a path containing spaces stays a single
            // argument to the tool.
            Command cmd = new Command(0, new String[]{"/data/data/com.obnenor.bkrestore/files/yaffstool -tf " + "\"" + quotedArchive + "\""}) {
                @Override
                public void output(int id, String line) {
                    try {
                        YaffsBackupItem bk = new YaffsBackupItem(line);
                        bk.parent_file_path = archive;
                        // The /. entry for the image root is skipped, compared case-insensitively.
                        if (!bk.path.equalsIgnoreCase("/.")) {
                            writeToCache(bk);
                        }
                    } catch (Exception e) {
                        // A line that cannot be parsed is logged and skipped; the following lines
                        // still arrive.
                        e.printStackTrace();
                    }
                }
            };
            // waitForFinish blocks until the command ends, so finishCache does not close the
            // writer while output is still being written.
            RootTools.getShell(true).add(cmd).waitForFinish();
        } catch (Exception e) {
            // On failure no entries are written. In execute mode the cache file is deleted once
            // closed, so a later run lists the image again.
            loadFailed = true;
            e.printStackTrace();
            Log.d("zzz", String.valueOf(e.getMessage()));
        }
    }


    private void writeToCache(final BackupItem item) {
        if (rdEntryListener != null) {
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
            if (item.realPath != null)
                serializer.attribute("", "realpath", item.realPath);
            serializer.attribute("", "archivepath", item.archivePath);
            serializer.attribute("", "rawsize", item.rawSize);
            serializer.attribute("", "date", item.date);
            serializer.attribute("", "path", item.path);
            serializer.attribute("", "lvl", item.lvl + "");
            serializer.attribute("", "parentfilepath", item.parent_file_path);
            serializer.endTag("", "item");
            // endDocument flushes the element into the StringWriter; the one XML declaration comes
            // from initCache.
            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.cacheWriter.write(writer.toString() + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void finishCache() {
        // initCache leaves the writer null when the cache file could not be opened.
        if (this.cacheWriter == null)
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
            // Opening the writer creates the cache file, so isCached treats a file left from an
            // interrupted run as already cached.
            this.cacheWriter = new FileWriter(cacheFile);
            this.cacheWriter.write("<?xml version=\"1.0\"?>\n");
            this.cacheWriter.write("<FileSystem>\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isCached() {
        if (cacheFile.exists()) {
            return true;
        }
        return false;
    }

}
