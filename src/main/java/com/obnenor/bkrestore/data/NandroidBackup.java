/*
 * Wraps one recovery backup folder and reports on it. The constructor scans the folder's top-level
 * files into typed items, and the other methods read the folder's name, path, timestamp and sizes
 * to report type, format, date and size. initFiles sorts each file into a compressed, ramdisk,
 * duplicate, split CWM, split TWRP, checksum or plain item, and gathers all checksum files into
 * one item that it adds last. The type checks look only at substrings of the folder path. rename
 * moves the folder through a root shell and rescans it, and clearCache deletes cache files whose
 * names are derived from the folder's timestamp and total size.
 */
package com.obnenor.bkrestore.data;

import android.content.Context;

import com.obnenor.bkrestore.data.nandroid_files.ChecksumFilesItem;
import com.obnenor.bkrestore.data.nandroid_files.CompressedBackupFileItem;
import com.obnenor.bkrestore.data.nandroid_files.DupFileItem;
import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;
import com.obnenor.bkrestore.data.nandroid_files.RamdiskFileItem;
import com.obnenor.bkrestore.data.nandroid_files.SplitCWMBackupFileItem;
import com.obnenor.bkrestore.data.nandroid_files.SplitTWRPBackupFileItem;
import com.obnenor.bkrestore.ext.CacheName;
import com.obnenor.bkrestore.ext.MD5;
import com.obnenor.bkrestore.util.FileTypeHelper;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Nandroid Backup Wrapper Object
 */
public class NandroidBackup implements Serializable {
    public static final String TYPE_CWM = "Clockworkmod";
    public static final String TYPE_TWRP = "TWRP";
    public static final String TYPE_UNKNOWN = "Unknown";
    /**
     * initFiles checks these lowercased suffixes only for files that match none of its earlier
     * rules. A match drops the file from the list entirely, for example any name ending in .log or
     * .db-journal.
     */
    private static final String[] ignoredFileExt = {".info", ".log", ".a", ".b", ".c", ".d", ".e", ".f", ".g", ".h", ".i", ".j", ".k", ".l", ".m", ".n", ".o", ".p", ".q", ".db", ".db-journal"};
    /**
     * Parsed items for the current root, replaced by a new list on every initFiles call; when
     * checksum files exist, their combined item is the last entry.
     */
    public List<NandroidFileItem> files;
    protected File root;
    /**
     * Null unless at least one .md5 or .sha2 file was found; one item then collects every such
     * file.
     */
    private ChecksumFilesItem checksums;

    /**
     * root must be assigned before initFiles runs, since it lists root and also reads it through
     * isCWMType.
     */
    public NandroidBackup(File root) {
        this.root = root;
        initFiles();
    }

    /**
     * Checks the parsed items rather than the disk, using a case-sensitive "data" prefix, so a
     * data file that initFiles left out does not count.
     */
    public boolean hasDataPartition() {
        for (NandroidFileItem i : files) {
            if (i.getName().startsWith("data")) {
                return true;
            }
        }
        return false;
    }

    public ChecksumFilesItem getChecksumData() {
        return checksums;
    }

    public NandroidFileItem getDataPartitionFile() {
        for (NandroidFileItem i : files) {
            if (i.getName().startsWith("data")) {
                return i;
            }
        }
        return null;
    }

    public boolean hasDupFiles() {
        for (NandroidFileItem i : files) {
            if (i instanceof DupFileItem) {
                return true;
            }
        }
        return false;
    }

    public boolean isBackupCompressed() {
        for (NandroidFileItem i : files) {
            if (i instanceof CompressedBackupFileItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the root shell moved the folder; otherwise the backup keeps its old path.
     */
    public boolean rename(String newName) {
        // The target keeps the same parent folder; only the last path component changes.
        File newPath = new File(root.getParent(), newName);
        try {
            // A nonzero exit status or any exception leaves root and files untouched, so the
            // object still points at the old folder.
            if (Shell.Pool.SU_2.run("mv " + shellQuote(root.getAbsolutePath()) + " " + shellQuote(newPath.getAbsolutePath())) != 0)
                return false;
        } catch (Exception ex) {
            return false;
        }
        // Updated only after the move succeeded, then rescanned so every item refers to files
        // under the new path.
        root = newPath;
        initFiles();
        return true;
    }

    // Wraps a path in single quotes so the shell takes it literally
    private static String shellQuote(String s) {
        // Each embedded quote closes the quoted string, adds an escaped quote and reopens it: a'b
        // becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private void initFiles() {
        // listFiles returns null when root is not a readable directory; files then stays empty and
        // checksums stays null.
        File[] allFiles = root.listFiles();
        files = new ArrayList<>();
        checksums = null;
        if (allFiles != null) {
            for (File f : allFiles) {
                if (f.isDirectory())
                    continue;
                // Rules are tried in order and the first match wins, so files detected by content
                // as compressed tars or ramdisks take precedence over every name-based rule.
                if (FileTypeHelper.isCompressedTar(f)) {
                    files.add(new CompressedBackupFileItem(f));
                } else if (FileTypeHelper.isAndroidRamdisk(f)) {
                    files.add(new RamdiskFileItem(f));
                } else if (f.getName().toLowerCase().endsWith(".dup")) {
                    files.add(new DupFileItem(f));
                } else if (f.getName().toLowerCase().endsWith(".tar") && f.length() == 0 && this.isCWMType()) {
                    files.add(new SplitCWMBackupFileItem(f, allFiles));
                } else if (f.getName().toLowerCase().contains(".win0")) {
                    if (f.getName().toLowerCase().endsWith(".win00") || f.getName().toLowerCase().endsWith(".win000")) {
                        files.add(new SplitTWRPBackupFileItem(f, allFiles));
                    } else if (f.getName().toLowerCase().endsWith(".md5") || f.getName().toLowerCase().endsWith(".sha2")) {
                        if (checksums == null) {
                            checksums = new ChecksumFilesItem(f);
                        } else {
                            checksums.addFile(f);
                        }
                    }
                } else if (f.getName().toLowerCase().endsWith(".md5") || f.getName().toLowerCase().endsWith(".sha2")) {
                    if (checksums == null) {
                        checksums = new ChecksumFilesItem(f);
                    } else {
                        checksums.addFile(f);
                    }
                } else {
                    // Remaining files are kept as plain items unless their lowercased name ends
                    // with one of ignoredFileExt.
                    boolean ignore = false;
                    for (String s : ignoredFileExt) {
                        if (f.getName().toLowerCase().endsWith(s)) {
                            ignore = true;
                            break;
                        }
                    }
                    if (!ignore) {
                        files.add(new NandroidFileItem(f));
                    }
                }
            }
            // Added after the loop so the checksum item appears once, at the end, whatever order
            // the files were listed in.
            if (checksums != null) {
                files.add(checksums);
            }
        }
    }

    public String getTitle() {
        return root.getName();
    }

    public String location() {
        return root.getParent();
    }

    /**
     * Looks at the raw listing, not at files, and matches a case-sensitive .a suffix, which
     * initFiles itself ignores; any exception yields false.
     */
    public boolean isCWMSplitBackup() {
        try {
            File[] files = root.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".a"))
                        return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Exact, case-sensitive match on the top-level entries; null when the name is absent or the
     * folder cannot be listed.
     */
    public File getFileForName(String name) {
        File[] files = root.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().equals(name))
                    return f;
            }
        }
        return null;
    }

    public String getDate() {
        // Folder modification time; File.lastModified gives 0 for a missing folder, which shows as
        // the epoch.
        return new Date(root.lastModified()).toLocaleString();

    }

    public boolean isCWMType() {
        // The clockworkmod test lowercases the absolute path, while the cotrecovery test is
        // case-sensitive on the path as given.
        return root.getAbsolutePath().toLowerCase().contains("/clockworkmod/") || root.getPath().contains("/cotrecovery/");
    }


    public boolean isFoxType() {
        return root.getAbsolutePath().toLowerCase().contains("fox/backups");
    }

    public boolean isTWRPType() {
        return root.getAbsolutePath().toLowerCase().contains("twrp/backups");
    }

    /**
     * Uses the same tests as the is*Type methods, checked CWM first, then TWRP, then OrangeFox, so
     * a path that matches several gets the earliest.
     */
    public String getBackupType() {
        if (root.getAbsolutePath().toLowerCase().contains("/clockworkmod/") || root.getPath().contains("/cotrecovery/")) {
            return TYPE_CWM;
        }
        if (root.getAbsolutePath().toLowerCase().contains("twrp/backups")) {
            return TYPE_TWRP;
        }
        if (root.getAbsolutePath().toLowerCase().contains("fox/backups")) {
            return "OrangeFox";
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Returns the second dot-separated part of the first top-level name that starts with data, in
     * listing order: data.ext4.win gives ext4, and a name with no dot is skipped.
     */
    public String getFormat() {
        File bkpFiles[] = root.listFiles();
        if (bkpFiles == null) {
            return "Unknown";
        }
        for (File f : bkpFiles) {
            if (f.getName().startsWith("data")) {
                String split[] = f.getName().split("\\.");
                if (split.length > 1)
                    return split[1];
            }
        }
        return "Unknown";
    }

    /**
     * Deletes a file in the app's private files directory if it is present; the delete result is
     * ignored.
     */
    private void clear(String fileName, Context c) {
        File file = new File(c.getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Drops this backup's cached app lists (the ObjectFile files RestoreAppsOptionsAdapter looks
     * up), one per user/system choice.
     */
    public void clearCache(Context c) {
        for (String flags : new String[]{"truefalse", "falsetrue", "truetrue"}) {
            // Each cache name depends on the folder's current timestamp and total size, so this
            // must run before the folder's contents change or it is deleted, or the computed names
            // will no longer match.
            clear(MD5.generateMD5(CacheName.APPS_DATA_CACHE_NAME + getDateRaw() + totalSizeRaw() + flags), c);
        }
    }

    public String getDateRaw() {
        return root.lastModified() + "";
    }

    /**
     * Sums the lengths of the top-level entries only; a subfolder contributes the length of its
     * own directory entry, not the size of its contents.
     */
    public String totalSize() {
        if (root == null) {
            return "0";
        } else {
            File[] files = root.listFiles();
            long size = 0;

            if (files == null) {
                return "0";
            } else {
                for (File f : files) {
                    size += f.length();
                }
                return formatBytes(size);
            }
        }
    }


    /**
     * Same sum as totalSize but as a plain decimal byte count, which clearCache feeds into its
     * cache names.
     */
    public String totalSizeRaw() {
        if (root == null) {
            return "0";
        } else {
            File[] files = root.listFiles();
            long size = 0;

            if (files == null) {
                return "0";
            } else {
                for (File f : files) {
                    size += f.length();
                }
                return size + "";
            }
        }
    }

    public File[] getFiles() {
        return root.listFiles();
    }

    /**
     * Depth-first: children are removed before their parent, since a directory can only be deleted
     * once it is empty; failed deletes are not reported.
     */
    private void deleteFolder(File f) {
        File files[] = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
        f.delete();
    }


    public void delete() {
        deleteFolder(root);
    }

    public File getRoot() {
        return root;
    }

    /**
     * Picks the largest unit, up to GB, that does not exceed the value: 1572864 bytes gives 1.5
     * MB, and anything under 1024 prints as whole bytes.
     */
    public static String formatBytes(long bytes) {
        DecimalFormat twoplaces = new DecimalFormat("#.##");
        String size = "";
        if (bytes >= 1024) {
            if (bytes >= (1024 * 1024)) {
                if (bytes >= (1024 * 1024 * 1024)) {
                    size = twoplaces.format(bytes / (double) (1024 * 1024 * 1024)) + " GB";
                } else {
                    size = twoplaces.format(bytes / (double) (1024 * 1024)) + " MB";
                }
            } else {
                size = twoplaces.format(bytes / 1024) + " KB";
            }
        } else {
            size = (bytes) + " bytes";
        }
        return size;
    }
}
