/*
 * Lists the subdirectories of one directory for a ListView, reading them through a root shell so
 * that folders the app cannot read itself still appear. The constructor runs the listing once,
 * keeps only directories, sorts them and puts the parent directory first. The adapter never
 * reloads, so callers build a new one to change folder. Rows are read back through getFile, since
 * getItem and getItemId carry no data.
 */
package com.obnenor.onnandbup.dirchooser;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirAdapter extends BaseAdapter {

    /**
     * Row order is the optional parent at index 0, then subdirectories sorted by lowercased name.
     */
    private List<File> data = new ArrayList<File>();
    private boolean hasParent = false;
    private File cPath;

    public DirAdapter(File path) {

        cPath = path;

        File[] fls = listFileSU();
        if (fls != null) {
            for (File f : fls) {
                if (f.isDirectory()) {
                    data.add(f);
                }
            }
        }
        Collections.sort(data, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
            }
        });

        // The parent row is inserted after sorting so it stays at index 0; for example /mnt/sdcard
        // gets /mnt first, while / has no parent and gets no extra row.
        if (!path.getAbsolutePath().equalsIgnoreCase("/")) {
            data.add(0, cPath.getParentFile());
            hasParent = true;
        }
    }

    private File[] listFileSU() {
        final List<File> data = new ArrayList<File>();
        // the path is single-quoted for the root shell; the glob stays outside the quotes
        final Command command = new Command(0, "busybox ls -1dp '" + cPath.getAbsolutePath().replace("'", "'\\''") + "'/*") {
            @Override
            public void output(int id, final String line) {
                // With -d and -p each match prints as its own full path and folders end in a
                // slash, so this keeps only folders; File drops the trailing slash.
                if (line.length() > 0 && line.endsWith("/")) {
                    data.add(new File(line));
                }
            }
        };

        try {
            // Blocks the caller until the root command finishes; on any failure the lines gathered
            // so far are returned, possibly none.
            RootTools.getShell(true).add(command).waitForFinish();
        } catch (final Exception e) {
            e.printStackTrace();
            Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
        }

        File[] items = new File[data.size()];
        return data.toArray(items);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public String getCurrentDir() {
        return cPath.getAbsolutePath();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    public File getFile(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup arg2) {
        File f = data.get(position);

        if (v == null) {
            v = LayoutInflater.from(arg2.getContext()).inflate(R.layout.backup_list_item, null);
        }

        // Row 0 is the parent only when hasParent is set, so at / the first subdirectory keeps its
        // own name.
        if (position == 0 && hasParent)
            ((TextView) v.findViewById(R.id.name)).setText("<上级目录>");
        else
            ((TextView) v.findViewById(R.id.name)).setText(f.getName());
        ((TextView) v.findViewById(R.id.size)).setText(f.getAbsolutePath());

        // Non-focusable rows leave taps to the ListView's item click listener.
        v.setFocusable(false);
        v.setFocusableInTouchMode(false);

        return v;
    }

}
