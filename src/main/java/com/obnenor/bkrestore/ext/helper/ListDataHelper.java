/*
 * Builds one list of restorable items for a backup by listing each data or sd-ext partition file
 * with the reader matching its format. Files come from the backup through FileItemFactory; dup
 * files go to ReadDupAsync, tar-like files to ListDirectoriesTarAsync with fs_mounts, and .img
 * files to the yaffs lister. An empty list results when the backup has no files.
 */
package com.obnenor.bkrestore.ext.helper;

import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.ListDirectoriesYaffsAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.FileItemFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ListDataHelper {

    public static List<BackupItem> listData(Backup bk, String[] fs_mounts){
        File[] files = bk.getFiles();
        List<BackupItem> data = new ArrayList<BackupItem>();
        if(files != null) {
            List<FileItemFactory.FileItem> legacy_files = FileItemFactory.generateFileItems(files);
            for(FileItemFactory.FileItem file: legacy_files){
                String name_lower = file.getName().toLowerCase();
                List<BackupItem> to_add = null;
                // Checksums and logs are skipped; any name ending in "log", e.g. "recovery.log",
                // matches.
                if(name_lower.endsWith(".md5") ||
                        name_lower.endsWith("log")){
                    continue;
                } else if (name_lower.endsWith(".dup")) {
                    // Every format branch lists only partitions whose names start with data or
                    // sd-ext, so "system.ext4.tar" matches the tar test but adds nothing.
                    if (name_lower.startsWith("data") || name_lower.startsWith("sd-ext")) {
                        to_add = ReadDupAsync.list(file.getPath(), fs_mounts);
                    }
                } else if (name_lower.endsWith(".tar") ||
                        (name_lower.endsWith(".win") && name_lower.contains("ext")) ||
                        name_lower.endsWith("yaffs2.win") ||
                        name_lower.endsWith("tar.a") ||
                        ListDirectoriesTarAsync.isTar(file.getPath())) {
                    if (name_lower.startsWith("data") || name_lower.startsWith("sd-ext")) {
                        to_add = ListDirectoriesTarAsync.listContents(file.getPath(), fs_mounts);
                    }
                } else if(name_lower.endsWith(".img")){
                    if(name_lower.startsWith("data") || name_lower.startsWith("sd-ext")){
                        to_add = ListDirectoriesYaffsAsync.list(file.getPath());
                    }
                }
                // A lister returning null contributes nothing.
                if(to_add != null) data.addAll(to_add);
            }
        }
        return data;
    }
}
