/*
 * Reads a dedupe index file on a background thread and turns each line into a DupBackupItem whose
 * archivePath points into a blobs folder derived from the index location. The constructor only
 * stores its arguments. doInBackground fills the list, and the listener receives it in onLoad when
 * the task completes, or gets onCancel if the task is cancelled. When a filter list is given, only
 * entries whose path ends with one of its texts are kept. The static list method does the same
 * parsing for the other BackupItem family, without a task or listener.
 */
package com.obnenor.bkrestore.async;

import android.os.AsyncTask;

import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem;
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class ReadDupAsync extends AsyncTask<Void, Void, Void> {
    private String path;
    private List<BackupItem> data;
    private LoadNandroidFileFilesystemListener listener;
    private List<String> filter;

    public ReadDupAsync(String path, List<String> filter, LoadNandroidFileFilesystemListener listener) {
        this.path = path;
        this.data = new ArrayList<>();
        this.listener = listener;
        this.filter = filter;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(isCancelled()) return;

        listener.onLoad(data);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The blobs folder sits three levels above the index. For /x/y/z/w/file the parents step
        // to /x/y/z/w and then /x/y/z, and getParent gives /x/y, so blobs resolve under
        // /x/y/blobs/.
        String pathToBlobs = new File(path).getParentFile().getParentFile().getParent() + "/blobs/";

        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));

            String line;
            // Cancellation is checked before each line, so a cancelled task stops reading early
            // and leaves data partly filled.
            while((line = reader.readLine()) != null && !isCancelled()) {
                DupBackupItem item = new DupBackupItem();

                // The header line is skipped before parsing, so it never reaches set.
                if(line.equalsIgnoreCase("dedupe\t2")) continue;

                // A line that set cannot parse is logged and dropped, and reading goes on with the
                // next line.
                try {
                    item.set(line);
                    item.archivePath = pathToBlobs + item.archivePath;

                    if(filter != null) {
                        // Matching is by suffix, so a filter text must equal the end of the item
                        // path.
                        if(!isFound(item.path)) continue;
                    }

                    data.add(item);

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            reader.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The older screens' lister: the entries of the dedupe index whose path contains one of the
     * filter texts (null keeps all), each with the index as parent_file_path and its blob file,
     * under the blobs folder three levels above the index, as archivePath and realPath.
     */
    public static List<com.obnenor.bkrestore.data.BackupItem> list(String index, String[] filter) {
        String pathToBlobs = new File(index).getParentFile().getParentFile().getParent() + "/blobs/";
        List<com.obnenor.bkrestore.data.BackupItem> items = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(index))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.equalsIgnoreCase("dedupe\t2")) continue;
                com.obnenor.bkrestore.data.DupBackupItem item = new com.obnenor.bkrestore.data.DupBackupItem();
                // Here too an unparsable line is logged and skipped, and the lines after it are
                // still read.
                try {
                    item.set(line);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                item.parent_file_path = index;
                item.archivePath = item.realPath = pathToBlobs + item.archivePath;
                if (ListDirectoriesTarAsync.canAdd(filter, item.path)) items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Returns true on the first filter text that the path ends with, so an empty filter list keeps
     * nothing; doInBackground only calls it when filter is not null.
     */
    public boolean isFound(String path) {
        for(String pF : filter) {
            if(path.endsWith(pF)) return true;
        }

        return false;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        listener.onCancel();
    }
}
