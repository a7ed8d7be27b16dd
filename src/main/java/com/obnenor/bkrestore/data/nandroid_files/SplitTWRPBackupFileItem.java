/*
 * Represents a TWRP backup split into numbered files. It collects the sibling parts that share its
 * name prefix and presents them as one .win item whose size is the sum of the parts.
 */
package com.obnenor.bkrestore.data.nandroid_files;

import com.obnenor.bkrestore.util.StringFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SplitTWRPBackupFileItem extends NandroidFileItem {
    private List<File> files;

    public SplitTWRPBackupFileItem(File file,File[] files){
        super(file,Mode.TWRP_SPLIT);
        this.files = new ArrayList<>();
        init(files);
    }
    private void init(File[] dirFiles){
        // Drops the last extension, so "data.ext4.win000" gives the prefix "data.ext4". Files with
        // that prefix ending in .md5 or .sha2 are skipped, and the rest are sorted by path.
        String fileName = file.getName().substring(0,file.getName().lastIndexOf("."));
        for(File f:dirFiles){
            if(!f.getName().startsWith(fileName)) continue;
            if(f.getName().endsWith(".md5") || f.getName().endsWith(".sha2")) continue;
            files.add(f);
        }
        Collections.sort(files);
    }

    @Override
    public Mode mode() {
        return Mode.TWRP_SPLIT;
    }

    @Override
    public String getName() {
        // Replaces the last extension with .win, turning "data.ext4.win000" into "data.ext4.win".
        return this.file.getName().substring(0,this.file.getName().lastIndexOf(".")) + ".win";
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

    @Override
    public String getPath() {
        // Several parts give "||" followed by the paths joined with quote-space-quote, while a
        // single part gives its plain path.
        if(files.size()==1) return files.get(0).getAbsolutePath();
        StringBuilder s = new StringBuilder("||");
        for(int i=0;i<files.size()-1;i++) s.append(files.get(i).getAbsolutePath()+"\" \"");
        if(files.size()!=0) s.append(files.get(files.size()-1).getAbsolutePath());
        return  s.toString();
    }
}
