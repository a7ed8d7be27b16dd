/*
 * Reads the same tar layouts as the listing task, but writes each entry as a row in a database
 * table instead of keeping a list. The constructor creates the table before the task runs.
 * doInBackground opens the archive by its path prefix and passes the stream to read, which inserts
 * the items and reports progress. A cancel or failure deletes the table, and success calls onLoad
 * with null because the rows are the result.
 */
package com.obnenor.bkrestore.async;

import android.os.AsyncTask;

import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.TarBackupItem;
import com.obnenor.bkrestore.database.NandroidBackupFileContentsDatabase;
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;
import com.obnenor.bkrestore.ext.ConcatInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class ReadTarFileSystemForCache extends AsyncTask<Void, Void, Void> {
    /**
     * table names the database table this task works on: it is created in the constructor, filled
     * by read and deleted on cancel.
     */
    private String path, table;
    private NandroidBackupFileContentsDatabase database;
    private LoadNandroidFileFilesystemListener listener;
    private long totalSize;
    private long totalRead;

    public ReadTarFileSystemForCache(String path, NandroidBackupFileContentsDatabase database, String table, long totalSize, LoadNandroidFileFilesystemListener listener) {
        this.path = path;
        this.listener = listener;
        this.totalSize = totalSize;
        this.database = database;
        this.table = table;

        // This runs on the constructing thread, so the table exists before any insert made from
        // the background.
        database.createNandroidFileTable(table);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            InputStream fileData;

            if(path.startsWith("@")) { // split tar
                // Parts are separated by quote-space-quote and concatenated into one stream that
                // is read as a single tar.
                String[] parts = path.replace("@", "").split("\" \"");

                ConcatInputStream cis = new ConcatInputStream();
                for(String file : parts) {
                    cis.addInputStream(new FileInputStream(file), new File(file).length());
                }
                cis.lastInputStreamAdded();
                fileData = new BufferedInputStream(cis);

            } else if(path.startsWith("$")) { //gzipped tar
                fileData = new GZIPInputStream(new BufferedInputStream(new FileInputStream(path.replace("$", ""))));

            } else if(path.startsWith("||")) {
                //Backup split over multiple files, each read on its own
                String[] parts = path.replace("||", "").split("\" \"");

                for(String file : parts) {
                    read(new BufferedInputStream(new FileInputStream(file)), file);
                }

                //Top level directory
                File f = new File(parts[0]);
                BackupItem item = new BackupItem();
                item.isDir = true;
                item.archivePath = "/" + f.getName().substring(0, f.getName().indexOf('.'));
                item.path = "/" + f.getName().substring(0, f.getName().indexOf('.'));
                item.date = "";
                item.rawSize = "0";
                item.initLvl();
                database.insertBackupItem(table, item);

                // Each part was already read in the loop, so the shared read below must not run.
                return null; //we are done

            } else fileData = new BufferedInputStream(new FileInputStream(path));

            read(fileData, path);

        } catch(Exception e) {
            e.printStackTrace();
            // This leads to onCancelled, which deletes the partly filled table.
            cancel(false);
        }

        return null;
    }

    private boolean isFound(String path) {
        return false;
    }

    private void read(InputStream fileData, String file) throws IOException {
        if(isCancelled()) return;

        TarInputStream tarInputStream = new TarInputStream(fileData);
        tarInputStream.setDefaultSkip(true);

        TarEntry tarEntry;
        // The loop stops early on cancel; rows already inserted stay until onCancelled deletes the
        // table.
        while((tarEntry = tarInputStream.getNextEntry()) != null && !isCancelled()) {
            if(tarEntry.getHeader().linkFlag == 120) continue; //Skip extended header ('x')

            if(tarEntry.getHeader().linkFlag == 76) { //GNU long names ('L')
                // This task has no filter, so every 'L' header is handled: its data minus the
                // trailing terminator byte is the long name, and the next header gives the entry
                // it names.
                byte[] longName = new byte[(int) tarEntry.getHeader().size - 1];
                tarInputStream.read(longName);
                totalRead += tarEntry.getHeader().size;

                tarEntry = tarInputStream.getNextEntry();
                totalRead += tarEntry.getSize();

                TarBackupItem item = new TarBackupItem(tarEntry);
                item.updatePath(new String(longName));

                if(item.lvl == 1) { //skip .win0 files in the top level
                    if(item.getName().contains(".win0"))
                        continue;
                }

                database.insertBackupItem(table, item);
            } else {
                // The size is counted even for the .win0 entries skipped just below, so later
                // progress reports include them.
                totalRead += tarEntry.getSize();

                TarBackupItem item = new TarBackupItem(tarEntry);

                if(item.lvl == 1) { //skip .win0 files in the top level
                    if(item.getName().contains(".win0"))
                        continue;
                }

                database.insertBackupItem(table, item);
            }

            // For example, 300 of 1200 bytes gives 25; totalSize comes from the caller.
            float percent = ((float) totalRead) / ((float) totalSize);
            listener.onProgress((int) (percent * 100));
        }

        tarInputStream.close();
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        // Deletes the table this task filled before the listener is told about the cancel.
        database.deleteTable(table);
        listener.onCancel();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if(isCancelled()) return;
        // The argument is null because the entries were written to the table rather than returned.
        listener.onLoad(null);
    }
}
