/*
 * Gathers checksum files into one list entry named "Checksums". The first file's extension sets
 * the digest type, which is also shown in place of a size.
 */
package com.obnenor.bkrestore.data.nandroid_files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChecksumFilesItem extends NandroidFileItem {
    private List<File> files;

    public ChecksumFilesItem(File file) {
        super(file,Mode.CHECKSUMS);
        files = new ArrayList<>();
        files.add(file);
    }

    public boolean isMD5(){
        return files.get(0).getName().endsWith("md5");
    }

    public void addFile(File file){
        files.add(file);
    }

    @Override
    public String getName() {
        String name_without_ext = files.get(0).getName();
        return "Checksums";
    }

    /**
     * Upper-cases the first file's last extension and maps SHA2 to SHA-256. For example,
     * "boot.win.sha2" gives "SHA-256" and "boot.win.md5" gives "MD5".
     */
    public String getMessageDigestType(){
        String type = files.get(0).getName();
        type = type.substring(type.lastIndexOf(".")+1).toUpperCase();

        return type.equals("SHA2") ? "SHA-256" : type;
    }

    public List<File> getFiles() {
        return files;
    }

    @Override
    public String getDate() {
        return "";
    }

    @Override
    public String getSize() {
        // Returns the upper-cased extension, such as MD5, where other items show a byte count.
        String path = files.get(0).getName();
        String extension = path.substring(path.lastIndexOf(".")+1).toUpperCase();
        return extension;
    }

    @Override
    public String getPath() {
        return super.getPath();
    }
}
