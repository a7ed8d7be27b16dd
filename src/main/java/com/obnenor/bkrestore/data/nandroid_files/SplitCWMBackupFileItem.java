/*
 * Groups the lettered parts of a split CWM archive into one item, summing their sizes and joining
 * their paths.
 */
package com.obnenor.bkrestore.data.nandroid_files;

import android.util.Log;

import com.obnenor.bkrestore.util.StringFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SplitCWMBackupFileItem extends NandroidFileItem {
    private List<File> files;

    /**
     * Takes every file whose name starts, ignoring case, with the base name plus a dot. For
     * example, "system.ext4.tar" picks up "system.ext4.tar.a" and ".b", but the base file itself
     * does not match.
     */
    public SplitCWMBackupFileItem(File file,File[] allFiles) {
        super(file);
        files = new ArrayList<>();
        for(File f:allFiles){
            if(!f.getName().toLowerCase().startsWith(file.getName().toLowerCase()+"."))continue;
            files.add(f);
        }
        // listFiles order is unspecified; the parts are read back to back, so .a, .b, ... in order
        Collections.sort(files);
    }

    @Override
    public Mode mode() {
        return Mode.CWM_SPLIT;
    }

    @Override
    public String getSize() {
        long size = 0;
        for(File f:files){
            size +=f.length();
        }

        return StringFormatter.formatBytes(size);
    }

    @Override
    public long getRawFileSize() {
        long size = 0;
        for(File f:files){
            size +=f.length();
        }
        return size;
    }

    public boolean hasOnlyOneFile(){
        return files.size()==1;
    }

    @Override
    public String getPath() {
        // One part gives its plain path. Several parts give "@" followed by the paths joined with
        // quote-space-quote, such as @/x.a" "/x.b, and no parts give just "@".
        if(files.size()==1) return files.get(0).getAbsolutePath();
        StringBuilder s = new StringBuilder("@");
        for(int i=0;i<files.size()-1;i++) s.append(files.get(i).getAbsolutePath()+"\" \"");
        if(files.size()!=0) s.append(files.get(files.size()-1).getAbsolutePath());
        Log.d("zzz", s.toString());
        return  s.toString();
    }
}
