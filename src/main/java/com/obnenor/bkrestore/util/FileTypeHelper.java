/*
 * Guesses a file's type by reading a few bytes at a known offset and comparing them to a fixed
 * signature. Each reading check opens its own stream, reads what it needs and closes it. Any
 * exception, such as a missing file, yields false or UNKNOWN. A file too short for the read leaves
 * the rest of the buffer zero-filled, so the comparison fails.
 */
package com.obnenor.bkrestore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Formatter;

public class FileTypeHelper {

    public enum ADB_BACKUP_TYPE {
        UNENCRYPTED_BACKUP,
        ENCRYPTED_BACKUP,
        UNKNOWN;
    }

    public static boolean isTar(File f) {
        try {
            // The POSIX ustar magic sits at byte 257 of the first tar header, so five bytes are
            // read from there.
            byte[] buff = new byte[5];
            InputStream is = new FileInputStream(f);
            is.skip(257);
            is.read(buff);
            is.close();
            return new String(buff).equalsIgnoreCase("ustar");
        } catch (Exception e) {

            return false;
        }

    }

    public static ADB_BACKUP_TYPE isADBBackup(File f) {
        try {
            ADB_BACKUP_TYPE type = ADB_BACKUP_TYPE.UNKNOWN;
            byte[] buffer = new byte[15];
            InputStream is = new FileInputStream(f);
            is.read(buffer);
            String headers = new String(buffer);
            // adb backup files open with the 15-byte line ANDROID BACKUP plus a newline; anything
            // else stays UNKNOWN.
            if (headers.equalsIgnoreCase("ANDROID BACKUP\n")) {
                // Skips four bytes, which are the version and compression lines when each is one
                // digit plus a newline, then reads seven. AES-256 there marks encryption; any
                // other value counts as unencrypted.
                is.skip(4);
                byte[] buf2 = new byte[7];
                is.read(buf2);
                String result = new String(buf2);
                if (result.equalsIgnoreCase("AES-256")) {
                    type = ADB_BACKUP_TYPE.ENCRYPTED_BACKUP;
                } else {
                    type = ADB_BACKUP_TYPE.UNENCRYPTED_BACKUP;

                }
            }
            is.close();
            return type;
        } catch (Exception e) {
            e.printStackTrace();
            return ADB_BACKUP_TYPE.UNKNOWN;
        }
    }

    public static boolean isAndroidRamdisk(File f) {
        try {
            InputStream is = new FileInputStream(f);
            byte[] buff = new byte[8];
            is.read(buff);
            is.close();
            // Android boot images begin with the eight-byte magic ANDROID!.
            return new String(buff).equalsIgnoreCase("ANDROID!");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isCompressedTar(File f) {
        try {

            InputStream is = new FileInputStream(f);
            byte[] buff = new byte[2];
            is.read(buff);
            StringBuilder b = new StringBuilder();
            Formatter formatter = new Formatter(b);

            for (int i = 0; i < 2; i++) {
                // Each byte is hex-formatted for a string comparison, and a negative byte prints
                // as its unsigned two digits, so 0x8b becomes 8b. Gzip streams start with 1f 8b.
                formatter.format("%02x", buff[i]);
            }
            is.close();
            return b.toString().equalsIgnoreCase("1f8b");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isYaffs(File f) {
        return false;
    }

    public boolean isPNG(File f) {
        try {

            InputStream is = new FileInputStream(f);
            byte[] buff = new byte[4];
            is.read(buff);
            StringBuilder b = new StringBuilder();
            Formatter formatter = new Formatter(b);

            for (int i = 0; i < 4; i++) {
                formatter.format("%02x", buff[i]);
            }
            is.close();
            // PNG files start with the bytes 89 50 4E 47.
            return b.toString().equalsIgnoreCase("89504e47");
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isJPG(File f) {
        try {

            InputStream is = new FileInputStream(f);
            byte[] buff = new byte[4];
            is.read(buff);
            StringBuilder b = new StringBuilder();
            Formatter formatter = new Formatter(b);

            for (int i = 0; i < 4; i++) {
                formatter.format("%02x", buff[i]);
            }
            is.close();
            // Only the first three bytes matter: JPEG data begins with FF D8 FF, whatever the
            // fourth byte is.
            return b.toString().toLowerCase().startsWith("ffd8ff");
        } catch (Exception e) {
            return false;
        }
    }

}
