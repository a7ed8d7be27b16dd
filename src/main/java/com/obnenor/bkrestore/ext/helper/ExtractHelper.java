/*
 * Extracts a single entry from a backup archive by choosing the tar, yaffs image or dup extractor
 * from the parent file's name, returning the extracted file's path, or null when no format
 * matches. Variants exist for raw archive and parent paths into the cache, for a BackupItem into
 * the cache, and for a BackupItem into a chosen directory and name. extractToLocation extracts
 * into the cache, copies the result to a destination and deletes the cached copy.
 */
package com.obnenor.bkrestore.ext.helper;

import android.util.Log;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileDupAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileYaffsAsync;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.TarBackupItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ExtractHelper {
    public static String extractToCache(String archive_path, String parent_file, String name){
        String result = null;
        String pf_lower = parent_file.toLowerCase();
        // Tar is tested first, so "data.ext4.win" (ext), "system.yaffs2.win", split parts like
        // "data.ext4.win000" and "data.tar.gz" all go to the tar extractor; only names failing
        // every tar test reach the .img and .dup checks.
        if (pf_lower.endsWith(".tar") ||
                (pf_lower.endsWith(".win") && pf_lower.contains("ext")) ||
                pf_lower.endsWith("yaffs2.win") ||
                pf_lower.endsWith("tar.a") ||
                pf_lower.contains(".tar.") || pf_lower.contains(".win00") ||
                ListDirectoriesTarAsync.isTar(parent_file)) {
            result = ExtractFileTarAsync.extractFile(Main.cache_dir, parent_file, archive_path, name);
        } else if(pf_lower.endsWith(".img")){
            result = ExtractFileYaffsAsync.extractFile(Main.cache_dir, parent_file, archive_path, name);
        } else if(pf_lower.endsWith(".dup")) {
            // For dup backups the archive path itself is passed as the file to read.
            result = ExtractFileDupAsync.extract(archive_path, Main.cache_dir, name);
        }
        return result;
    }


    public static String extract(BackupItem item){
        String result = null;
        String pf_lower = item.parent_file_path.toLowerCase();
        if (pf_lower.endsWith(".tar") ||
                (pf_lower.endsWith(".win") && pf_lower.contains("ext")) ||
                pf_lower.endsWith("yaffs2.win") ||
                pf_lower.endsWith("tar.a") ||
                (item instanceof TarBackupItem) ||
                ListDirectoriesTarAsync.isTar(item.parent_file_path)) {
            result = ExtractFileTarAsync.extractFile(Main.cache_dir, item.parent_file_path, item.archivePath, item.getName());
        } else if(pf_lower.endsWith(".img")){
            result = ExtractFileYaffsAsync.extractFile(Main.cache_dir, item.parent_file_path, item.archivePath, item.getName());
        } else if(pf_lower.endsWith(".dup")) {
            // Dup extraction reads from realPath instead of archivePath.
            result = ExtractFileDupAsync.extract(item.realPath, Main.cache_dir, item.getName());
        }
        return result;
    }


    /**
     * Same dispatch as extract(item), but writes into output_path under fname instead of the
     * cache.
     */
    public static String extract(BackupItem item, String output_path, String fname){
        String result = null;
        String pf_lower = item.parent_file_path.toLowerCase();
        if (pf_lower.endsWith(".tar") ||
                (pf_lower.endsWith(".win") && pf_lower.contains("ext")) ||
                pf_lower.endsWith("yaffs2.win") ||
                pf_lower.endsWith("tar.a") ||
                (item instanceof TarBackupItem) ||
                ListDirectoriesTarAsync.isTar(item.parent_file_path)) {
            result = ExtractFileTarAsync.extractFile(output_path, item.parent_file_path, item.archivePath, fname);
        } else if(pf_lower.endsWith(".img")){
            result = ExtractFileYaffsAsync.extractFile(output_path, item.parent_file_path, item.archivePath, fname);
        } else if(pf_lower.endsWith(".dup")) {
            result = ExtractFileDupAsync.extract(item.realPath, output_path, fname);
        }
        return result;
    }

    /**
     * Copies in 1 KB chunks; copy errors are logged and the cached extraction is deleted
     * afterward.
     */
    public static void extractToLocation(String archive_path, String parent_file, String name, String path){
        String file = extractToCache(archive_path, parent_file, name);
        try{
            FileInputStream in = new FileInputStream(file);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path));
            byte[] buffer = new byte[1024];
            int len = 0;
            while((len = in.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e){
            e.printStackTrace();
            Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
        }
        new File(file).delete();
    }
}
