/*
 * Wraps a backup file on disk and gives the name, parent path, date, size and path strings a
 * listing shows, plus a mode tag and an optional filesystem label. Subclasses for split, ramdisk,
 * duplicate, checksum, compressed and ADB backups override mode() or the path and size getters.
 * Callers should therefore ask mode() rather than rely on the constructor's mode. getArchiveType
 * classifies an item first by subclass, then by file name suffix or content.
 */
package com.obnenor.bkrestore.data.nandroid_files;

import com.obnenor.bkrestore.data.FileItemFactory;
import com.obnenor.bkrestore.util.FileTypeHelper;
import com.obnenor.bkrestore.util.StringFormatter;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class NandroidFileItem implements Serializable, FileItemFactory.FileItem {
    public static enum ARCHIVE_TYPE {TAR, RAMDISK, DUP, UNKNOWN}
    public static enum Mode {NORMAL, CWM_SPLIT, TWRP_SPLIT, CHECKSUMS, RAMDISK, DUP,ADB_BACKUP}

    /**
     * Holds the mode given to the constructor. Subclasses that override mode() ignore it, and the
     * one-argument constructor sets NORMAL.
     */
    private Mode m;
    protected File file;
    public String fileSystem;

    public NandroidFileItem(File file) {
        this(file,Mode.NORMAL);
    }

    public NandroidFileItem(File file,Mode type) {
        this.file = file;
        m = type;
    }

    public Mode mode() {
        return m;
    }

    public String getName() {
        return file.getName();
    }

    public String getParentPath() {
        return file.getParent();
    }

    public String getDate() {
        Date lastModDate = new Date(file.lastModified());
        return lastModDate.toLocaleString();

    }

    public String getSize() {
        //transform to MB, KB or Bytes
        return StringFormatter.formatBytes(file.length());

    }
    public String getDateRaw(){
        return "" + file.lastModified();
    }

    public void setFileSystem(String fs){
        this.fileSystem = fs;
    }
    public boolean isFileSystemSet(){
        return fileSystem!=null;
    }

    public File getFile(){
        return file;
    }

    public String getPath(){
        return file.getAbsolutePath();
    }

    public long getRawFileSize(){
       return file.length();
    }

    /**
     * Builds a key from the letters and digits of the file name plus its byte length. For example,
     * "boot.emmc.win" of 1024 bytes gives "bootemmcwin_1024".
     */
    public String getDBTable(){
        StringBuilder bl = new StringBuilder();
        for(char c: file.getName().toCharArray()){
            if(Character.isLetterOrDigit(c)) bl.append(c);
        }
            bl.append("_"+file.length());
        return bl.toString();
    }

    /**
     * The subclass checks run before the name checks, so ramdisk and duplicate items never come
     * back as TAR. Because || short-circuits, the FileTypeHelper content check runs only when no
     * suffix matched. Null gives UNKNOWN.
     */
    public static ARCHIVE_TYPE getArchiveType(NandroidFileItem nandroidFileItem) {
        if (nandroidFileItem == null) return ARCHIVE_TYPE.UNKNOWN;
        String name = nandroidFileItem.getFile().getName();
        if (nandroidFileItem instanceof RamdiskFileItem) return ARCHIVE_TYPE.RAMDISK;
        if (nandroidFileItem instanceof DupFileItem) return ARCHIVE_TYPE.DUP;
        if (nandroidFileItem instanceof SplitCWMBackupFileItem
                || name.endsWith(".tar")
                || name.endsWith(".ext4.win")
                || name.endsWith("ext3.win")
                || name.endsWith("ext2.win")
                || name.endsWith("yaffs2.win")
                || name.endsWith("tar.a")
                || FileTypeHelper.isTar(nandroidFileItem.getFile())) return ARCHIVE_TYPE.TAR;


        return ARCHIVE_TYPE.UNKNOWN;
    }

}
