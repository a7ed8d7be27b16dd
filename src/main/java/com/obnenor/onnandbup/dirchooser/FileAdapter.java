/*
 * Lists one directory's subfolders and the files whose names end with one of the given suffixes,
 * for a ListView showing name, path, date and size. The listing comes from a root shell, once, in
 * the constructor, so a new adapter is built for every folder change. Rows run parent first unless
 * at /, then folders, then matching files, with each group sorted by lowercased name.
 */
package com.obnenor.onnandbup.dirchooser;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileAdapter extends BaseAdapter {

    private List<File> data;
    /**
     * Name suffixes to keep, matched case-sensitively; an empty array shows folders only.
     */
    private String[] filter;
    private File cPath;
    private boolean hasParent = false;

    public FileAdapter(File path, String[] filter) {

        this.filter = filter;
        data = new ArrayList<File>();
        cPath = path;

        List<File> ffs = new ArrayList<File>();
        List<File> dirs = new ArrayList<File>();
        File[] fls = listFileSU();
        if (fls != null) {
            for (File f : fls) {
                // Folders are kept whatever the filter; for example, with {".zip"} the files a.zip
                // and b.ZIP give only a.zip.
                if (f.isDirectory()) {
                    dirs.add(f);
                } else {
                    for (String x : filter) {
                        if (f.getName().endsWith(x))
                            ffs.add(f);
                    }
                }
            }
        }
        Collections.sort(ffs, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
            }
        });
        Collections.sort(dirs, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
            }
        });
        // Folders go before files, and the parent inserted below pushes both down by one.
        data.addAll(dirs);
        data.addAll(ffs);

        if (!path.getAbsolutePath().equalsIgnoreCase("/")) {
            data.add(0, cPath.getParentFile());
            hasParent = true;
        }
    }

    private File[] listFileSU() {
        final List<File> data = new ArrayList<File>();
        // the path is single-quoted for the root shell
        final Command command = new Command(0, "busybox ls -1p '" + cPath.getAbsolutePath().replace("'", "'\\''") + "'") {
            @Override
            public void output(int id, final String line) {
                if (line.length() > 0) {
                    data.add(new File(cPath, line));
                }
            }
        };

        // Waits for the root command; a failure leaves whatever names arrived before it.
        try {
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
            v = LayoutInflater.from(arg2.getContext()).inflate(R.layout.backup_explorer_item, null);
        }

        if (position == 0 && hasParent)
            ((TextView) v.findViewById(R.id.title)).setText("<上级目录>");
        else
            ((TextView) v.findViewById(R.id.title)).setText(f.getName());

        ((TextView) v.findViewById(R.id.location)).setText(f.getAbsolutePath());
        // Folder names, the parent row included, are blue and file names purple.
        if (f.isDirectory())
            ((TextView) v.findViewById(R.id.title)).setTextColor(arg2.getContext().getResources().getColor(R.color.ics_blue));
        else
            ((TextView) v.findViewById(R.id.title)).setTextColor(arg2.getContext().getResources().getColor(R.color.ics_purple));
        ((TextView) v.findViewById(R.id.date)).setText(new Date(f.lastModified()).toLocaleString());
        // Folders show a label instead of a size, since File.length is unspecified for
        // directories.
        if (f.isDirectory())
            ((TextView) v.findViewById(R.id.size)).setText("<文件夹>");
        else
            ((TextView) v.findViewById(R.id.size)).setText(Backup.formatBytes(f.length()));

        // Non-focusable rows leave taps to the ListView's item click listener.
        v.setFocusable(false);
        v.setFocusableInTouchMode(false);

        return v;
    }
}
